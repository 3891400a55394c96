package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Describes a {@link oracle.dbtools.plugin.api.cmdline.CommandProvider
 * command}: its name, description, options and positional arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Command {
  /**
   * The name the command is invoked by.
   *
   * @return the command name
   */
  public String name();

  /**
   * The description shown in the help.
   *
   * @return the description
   */
  public TranslatableText description();

  /**
   * The options of the command, given as {@code --name [value]}.
   *
   * @return the options
   */
  public Option[] options() default {};

  /**
   * The positional arguments of the command, in order. Only the last may be an
   * array, which takes all remaining arguments.
   *
   * @return the arguments
   */
  public Argument[] arguments() default {};

  /**
   * Whether the command parses its own arguments, in which case it receives
   * them unparsed.
   *
   * @return {@code true} if the command processes its own arguments
   */
  public boolean processArgs() default false;

  /**
   * Whether the command is listed in the help.
   *
   * @return {@code true} if the command is documented
   */
  public boolean documented() default true;
}
