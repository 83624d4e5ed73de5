/*
 * Carries the runtime's IllegalStateException message when a shutdown is refused.
 */
package com.garletia.agent.exception;

public class RuntimeShutdownException extends Exception {

  public RuntimeShutdownException(String message) {
    super(message);
  }
}
