package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the cross origin resource sharing policy of a RESTful resource, or
 * of one of its HTTP methods. Declared on a package it applies to every
 * resource in the package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface CORS {
  /**
   * The sharing policy, {@link CrossOriginSharingPolicy#ALLOW} by default.
   *
   * @return the sharing policy
   */
  public CrossOriginSharingPolicy value() default CrossOriginSharingPolicy.ALLOW;

  /**
   * The origins allowed to share the resource. Empty means any origin.
   *
   * @return the allowed origins
   */
  public String[] allowedOrigins() default {};
}
