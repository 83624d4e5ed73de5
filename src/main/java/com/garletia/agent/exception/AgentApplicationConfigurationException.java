/*
 * Checked error when a flow is changed on an application that is not started.
 */
package com.garletia.agent.exception;

public class AgentApplicationConfigurationException extends Exception {

  public AgentApplicationConfigurationException(String message) {
    super(message);
  }
}
