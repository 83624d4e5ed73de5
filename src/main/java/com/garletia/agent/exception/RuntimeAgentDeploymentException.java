/*
 * Unchecked counterpart of AgentDeploymentException; callers need not declare it.
 */
package com.garletia.agent.exception;

public class RuntimeAgentDeploymentException extends RuntimeException {

  public RuntimeAgentDeploymentException(String message) {
    super(message);
  }
}
