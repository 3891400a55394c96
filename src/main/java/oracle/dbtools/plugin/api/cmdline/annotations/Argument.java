package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A positional argument of a {@link Command}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface Argument {
  /**
   * The argument name.
   *
   * @return the name
   */
  public String name();

  /**
   * The description shown in the help.
   *
   * @return the description
   */
  public TranslatableText description();

  /**
   * The type the value is converted to. An array type takes all remaining
   * arguments.
   *
   * @return the value type
   */
  public Class<?> type() default String.class;
}
