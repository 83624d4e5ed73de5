/*
 * Checked error when the cluster file cannot be read, written or deleted.
 */
package com.garletia.agent;

public class AgentClusteringException extends Exception {

  public AgentClusteringException(String message) {
    super(message);
  }
}
