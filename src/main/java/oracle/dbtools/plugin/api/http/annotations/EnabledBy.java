package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the boolean configuration settings that enable a RESTful resource.
 * The resource is served only when the settings are {@code true}, all of them
 * or any one of them as the {@link #condition() condition} says.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface EnabledBy {
  /**
   * The names of the configuration settings.
   *
   * @return the setting names
   */
  public String[] value();

  /**
   * How the settings combine, {@link Condition#AND} by default.
   *
   * @return the condition
   */
  public Condition condition() default Condition.AND;

  /**
   * How several enabling settings combine.
   */
  public enum Condition {
    /**
     * Enabled when every setting is {@code true}.
     */
    AND,
    /**
     * Enabled when at least one setting is {@code true}.
     */
    OR
  }
}
