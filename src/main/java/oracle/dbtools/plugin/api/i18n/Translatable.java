package oracle.dbtools.plugin.api.i18n;

import java.util.Collections;
import java.util.Locale;

/**
 * A text that can be rendered in the language a reader prefers.
 */
public interface Translatable {
  /**
   * Renders the text in the first of the locales that it is available in, or
   * in its default language.
   *
   * @param locales the locales, most preferred first
   *
   * @return the text
   */
  public String toString(Iterable<Locale> locales);

  /**
   * Renders the text in a locale, or in its default language if it is not
   * available in the locale.
   *
   * @param locale the locale
   *
   * @return the text
   */
  public default String toString(Locale locale) {
    // The one locale is wrapped in a list so the preference lookup is reused; no other locale is
    // tried before the default language.
    return toString(Collections.singletonList(locale));
  }
}
