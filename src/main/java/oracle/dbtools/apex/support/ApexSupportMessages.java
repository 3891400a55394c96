/*
 * Serves localized message text from one resource bundle, loaded once for the default locale by an
 * eagerly created instance that the static methods delegate to. A key that is not in the bundle
 * gives the key wrapped in exclamation marks instead of an exception. The `from` methods do not
 * look up text. They build a TranslatableMessage from this class, the message id and the
 * arguments, so the text can be resolved later.
 */
package oracle.dbtools.apex.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexSupportMessages
{
  public static final String DeveloperRolesDescription = "DeveloperRolesDescription";
  public static final String AdministratorRolesDescription = "AdministratorRolesDescription";
  public static final String UserRolesDescription = "UserRolesDescription";
  
  private static final String BUNDLE_NAME = "oracle.dbtools.apex.support.ApexSupportMessages";

  private final ResourceBundle m_bundle;

  private static final ApexSupportMessages INSTANCE = new ApexSupportMessages();

  private ApexSupportMessages()
  {
    // ResourceBundle.getBundle throws MissingResourceException when no bundle is found, so a
    // missing bundle fails the initialization of this class.
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ApexSupportMessages.class.getClassLoader());
  }

  public static TranslatableMessage from(final String messageId)
  {
    // Delegates with an empty argument array, so messages without placeholders go through the same
    // path as those with them.
    return from(messageId, new Object[0]);
  }

  public static TranslatableMessage from(final String messageId, final Object... arguments)
  {
    return new TranslatableMessage(ApexSupportMessages.class, messageId, "", arguments);
  }

  protected String getStringImpl(final String key)
  {
    try
    {
      return m_bundle.getString(key);
    }
    catch (final MissingResourceException e)
    {
      // A key that is not in the bundle comes back as its marked name, e.g. "Foo" gives "!Foo!",
      // so the gap shows in the output.
      return '!' + key + '!';
    }
  }

  public static String getString(final String key)
  {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(final String key)
  {
    return ApexSupportMessages.getString(key);
  }

  protected String formatImpl (final String key, final Object... arguments)
  {
    try
    {
      // The bundle entry is a MessageFormat pattern, e.g. "{0} roles" with argument "x" gives "x
      // roles". A missing key skips formatting and gives "!key!".
      return MessageFormat.format(m_bundle.getString(key), arguments);
    }
    catch (final MissingResourceException e)
    {
      return '!' + key + '!';
    }
  }

  public static String format (final String key, final Object... arguments)
  {
    return INSTANCE.formatImpl(key, arguments);
  }

  /*
   * Return an Integer from a resource bundle.
   *
   * If this resource string contains a single letter, return that character code as an integer.
   * Otherwise, attempts to convert the string to an Integer.
   */
  public final Integer getIntegerImpl(final String key)
  {
    final String s = getStringImpl(key);
    // A single letter gives its character code, e.g. "A" gives 65. Any other text goes to
    // Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
    // "!key!" marker of a missing key.
    if (s.length() == 1 && Character.isLetter(s.charAt(0)))
      return new Integer(s.charAt(0));
    else
      return Integer.valueOf(s);
  }

  public static Integer getInteger(final String key)
  {
    return INSTANCE.getIntegerImpl(key);
  }

  public static ResourceBundle getBundle(final Locale locale) {
    // A null locale falls back to the default locale. This loads a bundle for the requested locale
    // rather than returning the cached instance's bundle.
    return ResourceBundle.getBundle(
      BUNDLE_NAME,
      locale == null ? Locale.getDefault() : locale,
      ApexSupportMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {
    // Returns the shared bundle that was loaded at class initialization for the default locale.
    return INSTANCE.m_bundle;
  }
}
