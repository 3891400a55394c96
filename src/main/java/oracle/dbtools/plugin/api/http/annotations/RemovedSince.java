package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the version of its API from which on a RESTful resource, or one of
 * its HTTP methods, is no longer served. Only meaningful on resources that
 * {@link BelongsTo belong to} an API.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
public @interface RemovedSince {
  /**
   * The API version number, for example {@code 24.1.0}.
   *
   * @return the version number
   */
  public String value();
}
