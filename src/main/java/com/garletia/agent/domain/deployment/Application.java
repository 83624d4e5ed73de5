/*
 * Immutable view of one deployed application: its name, its domain and its state, which
 * ApplicationService maps from the runtime's state string onto ArtifactState.
 */
package com.garletia.agent.domain.deployment;

public class Application {

  private final String name;
  private final String domain;
  private final ArtifactState state;

  public Application(String name, String domain, ArtifactState state) {
    this.name = name;
    this.domain = domain;
    this.state = state;
  }

  public String getName() {
    return name;
  }

  public String getDomain() {
    return domain;
  }

  public ArtifactState getState() {
    return state;
  }
}
