/*
 * A requested runtime action, carrying only whether to restart or shut down.
 */
package com.garletia.agent.domain.action;

public class ServerAction {

  public enum ActionType {
    RESTART, SHUTDOWN
  }

  private ActionType actionType;

  public ActionType getActionType() {
    return actionType;
  }
}
