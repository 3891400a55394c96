package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assigns a RESTful resource to a versioned API. The paths of the resource's
 * {@link PathTemplate templates} are then served below the API's versioned
 * base path, for each version of the API that the resource exists in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface BelongsTo {
  /**
   * The name of the API that the resource belongs to.
   *
   * @return the API name
   */
  public String value();

  /**
   * The name of the document that describes the resource within the API's
   * metadata catalog. Empty when the resource is not described.
   *
   * @return the describing document's name, or empty
   */
  public String describedBy() default "";
}
