package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a RESTful resource, or one of its HTTP methods, for the API
 * documentation. Declared on a package it applies to every resource in the
 * package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface Documentation {
  /**
   * The documentation text.
   *
   * @return the documentation
   */
  public String value();
}
