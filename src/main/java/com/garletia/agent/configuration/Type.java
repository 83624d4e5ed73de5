/*
 * Checked by AdministrationService: setting a STATIC field at run time is refused.
 */
package com.garletia.agent.configuration;

public enum Type {
  STATIC, DYNAMIC
}
