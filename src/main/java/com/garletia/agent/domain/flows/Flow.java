/*
 * Immutable flow name and state pair; the state is the runtime's text, not an enum.
 */
package com.garletia.agent.domain.flows;

public class Flow {

  private final String name;
  private final String state;

  public Flow(String name, String state) {
    this.name = name;
    this.state = state;
  }

  public String getName() {
    return name;
  }

  public String getState() {
    return state;
  }
}
