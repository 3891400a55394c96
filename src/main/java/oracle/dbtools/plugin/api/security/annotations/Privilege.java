package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a privilege: a name that resources can require and the roles that
 * grant it. A user holding any of the roles holds the privilege.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
@Documented
public @interface Privilege {
  /**
   * The privilege name.
   *
   * @return the name
   */
  public String name();

  /**
   * The roles that grant the privilege. Empty means any authenticated user
   * holds it.
   *
   * @return the role names
   */
  public String[] roles() default {};
}
