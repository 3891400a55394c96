package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the transport a resource, or one of its HTTP methods, must be
 * accessed over. Declared on a package it applies to every resource in the
 * package that does not declare its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE })
@Documented
public @interface Transport {
  /**
   * The transport policy.
   *
   * @return the transport policy
   */
  public TransportPolicy value();
}
