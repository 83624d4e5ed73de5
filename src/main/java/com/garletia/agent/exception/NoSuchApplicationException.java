/*
 * Checked error when a name matches no deployed application.
 */
package com.garletia.agent.exception;

public class NoSuchApplicationException extends Exception {

  public NoSuchApplicationException(String message) {
    super(message);
  }
}
