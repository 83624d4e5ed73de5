package com.garletia.agent.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that AdministrationService sets from agent.properties, or else from value, at the start.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configurable {

  /**
   * STATIC fields are set only at the start, DYNAMIC ones may also change at run time.
   */
  Type type();

  /**
   * The default, as text.
   */
  String value();
}
