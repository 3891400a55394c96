package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A text looked up by its identifier in the message bundle named after a
 * class, in the locale of the reader.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface TranslatableText {
  /**
   * The class whose fully qualified name is the name of the message bundle.
   *
   * @return the bundle class
   */
  public Class<?> type();

  /**
   * The key of the text in the bundle.
   *
   * @return the key
   */
  public String id();

  /**
   * The arguments substituted into the text ({@link java.text.MessageFormat}
   * syntax).
   *
   * @return the arguments
   */
  public String[] arguments() default {};
}
