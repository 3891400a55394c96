package oracle.dbtools.instanceapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message lookup and formatting done with <code>MessageFormat</code>.
 * Note you must use indexed arguments.
 */
public class InstanceAPIMessages {
    /**
     * Bundle key for the description of the enable setting.
     */
    public static final String INSTANCE_API_PROPERTY = "INSTANCE_API_PROPERTY";
  private static final String BUNDLE_NAME =
    "oracle.dbtools.instanceapi.InstanceAPIMessages"
    ;
  /**
   * The bundle is loaded once with the default locale in effect at class load; use
   * getBundle(Locale) for another locale.
   */
  private static final InstanceAPIMessages INSTANCE =
    new InstanceAPIMessages()
    ;
  private final ResourceBundle m_bundle;

  private InstanceAPIMessages() {
    // Loading through this class's own class loader finds the bundle next to the class.
    m_bundle =
      ResourceBundle.getBundle(BUNDLE_NAME,
        Locale.getDefault(),
        InstanceAPIMessages.class.getClassLoader())
    ;
  }

  /**
   * Use JavaBeans conventions to look up translations for <code>messageId</code>
   * that has no arguments.
   *
   * @param messageId the compile-time checkable message id
   *
   * @return a message object suitable for translation.
   */
  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  /**
   * Use JavaBean conventions to look up translations for <code>messageId</code>
   * and it's substitution <code>arguments</code>.
   *
   * @param messageId the compile-time checkable message id
   * @param arguments the optional substitution arguments
   *
   * @return a message object suitable for translation.
   */
  public static TranslatableMessage from(String messageId, Object... arguments) {
    return new TranslatableMessage(InstanceAPIMessages.class, messageId, "", arguments);
  }

  protected String getStringImpl(String key) {
    String value;
    try {
      value = m_bundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key yields "!key!" rather than an exception, so an absent translation shows up
      // in the output.
      value = '!' + key + '!';
    }
    return value;
  }

  /**
   * Look up the value of a message key.
   *
   * @return the key's assigned value.
   * @param key the compile-time checkable key to select a bundle entry
   */
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }
  
  public static String get(String key){
    return getString(key);
  }
  
  protected String formatImpl(String key, Object... arguments) {
    String value;
    try {
      // MessageFormat takes indexed placeholders such as {0}, and a literal apostrophe in the
      // pattern must be doubled.
      value = MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      value = '!' + key + '!';
    }
    return value;
  }

  /**
   * Look up a message and format it.
   *
   * @return the formatted message.
   * @param arguments the list of formatting arguments
   * @param key the compile-time checkable key to select a bundle entry
   */
  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  public final Integer getIntegerImpl(String key) {
    String s = getStringImpl(key);
    // A single-letter value returns its character code, e.g. "A" gives 65. Anything else is parsed
    // as a decimal and throws NumberFormatException if it is not numeric, including the "!key!"
    // marker.
    if ((s.length() == 1) && Character.isLetter(s.charAt(0))) {
      return new Integer(s.charAt(0));
    } else {
      return Integer.valueOf(s);
    }
  }

  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }

  /**
   * Internal use only - used for translation of bundle.
   *
   * @return The resource bundle for <code>locale</code>.
   * @param locale The locale to look up resources.
   *               Note if this is <code>null</code>, the default locale is used.
   */
  public static ResourceBundle getBundle(Locale locale) {
    return
      ResourceBundle.getBundle(BUNDLE_NAME,
        locale == null ? Locale.getDefault() : locale,
        InstanceAPIMessages.class.getClassLoader())
      ;
  }

  /**
   * Do not use unless you are desperate.
   *
   * @return the internal resource bundle.
   */
  public static ResourceBundle getBundle() {
    return INSTANCE.m_bundle;
  }
}
