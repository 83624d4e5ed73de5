/*
 * Checked error when an agent upgrade zip cannot be read or installed.
 */
package com.garletia.agent;

public class AgentInstallerException extends Exception {

  public AgentInstallerException(String message) {
    super(message);
  }
}
