/*
 * Checked error for deployment operations; ConcurrentDeploymentException is its subtype.
 */
package com.garletia.agent.exception;

public class AgentDeploymentException extends Exception {

  public AgentDeploymentException(String message) {
    super(message);
  }
}
