package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stands in for the Capacitor runtime: names a plugin for the web page and lists its permission aliases. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Required here, unlike Capacitor, where an empty name falls back to the class name.
   */
  String name();

  Permission[] permissions() default {};
}
