/*
 * Looks up localised REST service messages by key in the
 * `oracle.dbtools.rest.RestServicesMessages` resource bundle. A single eagerly built instance
 * loads the bundle for the default locale when the class is initialised. The static methods
 * delegate to that instance for plain strings, formatted strings and integers. A missing key gives
 * `!key!` instead of an exception, while `from` wraps a key and its arguments in a
 * `TranslatableMessage` for resolution elsewhere.
 */
package oracle.dbtools.rest;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The key constants below must match entries in the properties bundle, or lookups of them return
 * the `!key!` placeholder.
 */
public class RestServicesMessages {
  public static final String DESCRIP_REST_PREHOOK = "DESCRIP_REST_PREHOOK";
  public static final String DESCRIP_PUBLIC_PROPERTIES_URL = "DESCRIP_PUBLIC_PROPERTIES_URL";
  public static final String DESCRIP_OWA_TRACE_SQL = "DESCRIP_OWA_TRACE_SQL";
  public static final String INVALID_REQUEST_PARAMETER_VALUE = "INVALID_REQUEST_PARAMETER_VALUE";
  public static final String DESCRIP_MAX_ITEMS_PER_PAGE = "DESCRIP_MAX_ITEMS_PER_PAGE";
  public static final String EmptyPayload = "EmptyPayload";
  public static final String INVALID_ETAG_HEADER_FORMAT = "INVALID_ETAG_HEADER_FORMAT";
  public static final String InvalidFormatException = "InvalidFormatException";
  /**
   * Holds the same literal that the bundle lookups below spell out again, so a rename has to
   * update all three places.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.rest.RestServicesMessages";
  /**
   * `INSTANCE` is created during class initialisation, so the bundle below is loaded before any
   * static method runs. If the bundle is absent, `ResourceBundle.getBundle` throws
   * `MissingResourceException` and class initialisation fails.
   */
  private static final RestServicesMessages INSTANCE = new RestServicesMessages();
  /**
   * The bundle is loaded once with the locale in effect at class initialisation. A later change of
   * the default locale does not affect the `get`, `format` or `getInteger` methods.
   */
  private final ResourceBundle m_bundle = ResourceBundle.getBundle("oracle.dbtools.rest.RestServicesMessages", Locale.getDefault(), RestServicesMessages.class.getClassLoader());

  private RestServicesMessages() {
  }

  /**
   * Passes an empty argument array, so the message is built with no substitutions.
   */
  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(RestServicesMessages.class, messageId, "", arguments);
  }

  /**
   * A missing key yields the key wrapped in exclamation marks, for example `Foo` gives `!Foo!`.
   * This lets callers show something without catching an exception.
   */
  protected String getStringImpl(String key) {
    try {
      return this.m_bundle.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key) {
    return getString(key);
  }

  /**
   * Substitutes arguments through `MessageFormat`. For example, the pattern `Value {0} invalid`
   * with argument `5` gives `Value 5 invalid`. Only a missing key is caught: a malformed pattern
   * still throws `IllegalArgumentException` from `MessageFormat`.
   */
  protected String formatImpl(String key, Object... arguments) {
    try {
      return MessageFormat.format(this.m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Reads the string for the key and, if it is a single letter, returns that letter's character
   * code, so `A` gives 65. Anything else is parsed as a decimal number. A missing key produces
   * `!key!`, which `Integer.valueOf` rejects with `NumberFormatException`.
   */
  public final Integer getIntegerImpl(String key) {
    String s = this.getStringImpl(key);
    // a single letter yields its character code
    return s.length() == 1 && Character.isLetter(s.charAt(0)) ? new Integer(s.charAt(0)) : Integer.valueOf(s);
  }

  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }

  /**
   * Does a fresh lookup for the given locale on each call, using the default locale when `null` is
   * passed, instead of returning the cached bundle.
   */
  public static ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle("oracle.dbtools.rest.RestServicesMessages", locale == null ? Locale.getDefault() : locale, RestServicesMessages.class.getClassLoader());
  }

  /**
   * Returns the bundle cached at class initialisation for the default locale of that moment.
   */
  public static ResourceBundle getBundle() {
    return INSTANCE.m_bundle;
  }
}
