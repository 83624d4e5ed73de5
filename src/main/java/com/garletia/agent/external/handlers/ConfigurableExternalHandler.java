package com.garletia.agent.external.handlers;

import com.garletia.agent.exception.AgentEnableOperationException;

/**
 * A REST handler that the agent serves and that can be switched on and off. Each handler answers
 * 403 while its switch is off.
 */
public abstract class ConfigurableExternalHandler {

  protected final EnabledSwitch enabledSwitch = new EnabledSwitch();

  public abstract void enable(boolean state) throws AgentEnableOperationException;

  public abstract boolean isEnabled();

  public boolean isEnabledByDefault() {
    return true;
  }

  /**
   * The switch itself, set at the start without going through enable.
   */
  public EnabledSwitch getEnabledSwitch() {
    return enabledSwitch;
  }

  public static class EnabledSwitch {

    private volatile boolean enabled;

    public void switchTo(boolean state) {
      enabled = state;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }
}
