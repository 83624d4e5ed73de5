/*
 * A named component and whether it is on, as listed by AdministrationService's status methods.
 */
package com.garletia.agent.domain.switcher;

public class Component {

  private final String name;
  private final boolean enabled;

  public Component(String name, boolean enabled) {
    this.name = name;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
