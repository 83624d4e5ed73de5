/*
 * Carries the runtime's IllegalStateException message when a restart is refused.
 */
package com.garletia.agent.exception;

public class RuntimeRestartException extends Exception {

  public RuntimeRestartException(String message) {
    super(message);
  }
}
