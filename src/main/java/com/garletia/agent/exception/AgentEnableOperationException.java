/*
 * Checked error when a component cannot be switched, such as turning a service off.
 */
package com.garletia.agent.exception;

public class AgentEnableOperationException extends Exception {

  public AgentEnableOperationException(String message) {
    super(message);
  }
}
