package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the version of its API in which a RESTful resource, or one of its
 * HTTP methods, was introduced. Only meaningful on resources that
 * {@link BelongsTo belong to} an API.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
public @interface IntroducedSince {
  /**
   * The API version number, for example {@code 19.2.0}.
   *
   * @return the version number
   */
  public String value();
}
