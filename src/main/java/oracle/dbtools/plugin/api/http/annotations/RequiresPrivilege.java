package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the privilege a user must hold to access a RESTful resource, or one of
 * its HTTP methods. A name without a dot is qualified with the package name of
 * the annotated element. Declared on a package it applies to every resource in
 * the package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface RequiresPrivilege {
  /**
   * The privilege name.
   *
   * @return the privilege name
   */
  public String value();
}
