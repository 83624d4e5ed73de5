/*
 * Agent status bean reporting whether the host runtime has started, with one property.
 */
package com.garletia.agent.domain.administration;

public class AgentInfo {

  private boolean muleStarted;

  public boolean isMuleStarted() {
    return muleStarted;
  }

  public void setMuleStarted(boolean muleStarted) {
    this.muleStarted = muleStarted;
  }
}
