/*
 * Domain known only by its name; equality and hash code use the name alone, so domains work as set
 * or map keys, and two null-named domains are equal.
 */
package com.garletia.agent.domain.deployment;

import java.util.Objects;

/**
 * Two domains are equal when their names are.
 */
public class Domain {

  private final String name;

  public Domain(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Domain && Objects.equals(name, ((Domain) other).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
