package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the media types of request bodies that a RESTful resource, or one
 * of its HTTP methods, accepts. Declared on a package it applies to every
 * resource in the package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface Accepts {
  /**
   * The accepted media types, for example {@code application/json}.
   *
   * @return the accepted media types
   */
  public String[] value();
}
