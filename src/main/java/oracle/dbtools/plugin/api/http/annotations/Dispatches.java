package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the URI templates that a RESTful resource (a servlet provided
 * through the dependency injection framework) is dispatched for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Dispatches {
  /**
   * The templates the resource is dispatched for.
   *
   * @return the templates
   */
  public PathTemplate[] value();
}
