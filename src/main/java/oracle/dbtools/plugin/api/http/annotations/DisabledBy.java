package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the boolean configuration settings that disable a RESTful resource.
 * The resource is not served when any of the settings is {@code true}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface DisabledBy {
  /**
   * The names of the configuration settings.
   *
   * @return the setting names
   */
  public String[] value();
}
