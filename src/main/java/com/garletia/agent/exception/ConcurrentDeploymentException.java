/*
 * Raised when another operation already holds the application's or domain's lock.
 */
package com.garletia.agent.exception;

public class ConcurrentDeploymentException extends AgentDeploymentException {

  public ConcurrentDeploymentException(String message) {
    super(message);
  }
}
