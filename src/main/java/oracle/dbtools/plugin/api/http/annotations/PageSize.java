package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the number of items per page of a paginated RESTful resource, or of
 * one of its HTTP methods. Declared on a package it applies to every resource
 * in the package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface PageSize {
  /**
   * The number of items per page.
   *
   * @return the page size
   */
  public int value();
}
