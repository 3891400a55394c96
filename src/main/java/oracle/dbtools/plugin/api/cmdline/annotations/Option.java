package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * An option of a {@link Command}, given on the command line as
 * {@code --name value}, or as {@code --name} alone for a flag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface Option {
  /**
   * The option name, without the leading dashes.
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
   * Whether the option takes a value. An option without a value is a flag that
   * is {@code true} when given and {@code false} otherwise.
   *
   * @return {@code true} if the option takes a value
   */
  public boolean hasArgument() default true;

  /**
   * The type the value is converted to.
   *
   * @return the value type
   */
  public Class<?> type() default String.class;
}
