/*
 * Looks up message text by key in a resource bundle for the default locale. The bundle is loaded
 * once, by a single private instance created when the class loads, and every static accessor
 * delegates to that instance. A key absent from the bundle yields the key wrapped in exclamation
 * marks rather than an exception. The class also builds translatable message references tied to
 * this class, and can load the same bundle for another locale on request.
 */
package oracle.dbtools.json;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/*
 * JSON messages
 * 
 */

public class JSONMessages {
    
  public final static String OutputGeojsonDescription = "OutputGeojsonDescription";

  // translation file JSONMessages.properties must be in package directory oracle/dbtools/json
  private static final String BUNDLE_NAME =
           "oracle.dbtools.json.JSONMessages";  // $NON-NLS-1$
  /**
   * Static accessors go through this one instance, so the default-locale bundle is resolved only
   * once.
   */
  private static final JSONMessages INSTANCE = new JSONMessages();
  private final ResourceBundle m_bundle =
           ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                                    JSONMessages.class.getClassLoader());


  private JSONMessages() { }

  public static TranslatableMessage from(String messageId) {
    return from(messageId, new Object[0]);
  }

  public static TranslatableMessage from(String messageId, Object... arguments) {
    // The message is not resolved here; the reference carries this class, the key and the
    // arguments for a later lookup.
    return new TranslatableMessage(JSONMessages.class, messageId, "", arguments);
  }

  protected String getStringImpl(String key) {
    try {
      return m_bundle.getString(key);
    } catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }
  
  public static String get(String key) {
    return getString(key);
  }

  /**
   * The bundle text is used as a MessageFormat pattern, so arguments fill placeholders in order. A
   * missing key returns the bare marker, and the arguments are dropped.
   */
  protected String formatImpl(String key, Object... arguments) {
    try {
      return MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
     return "!" + key + "!";
    }
  }

  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  public final Integer getIntegerImpl(String key) {
    String s = getStringImpl(key);
      // A single letter maps to its character code, so "A" gives 65. Any other text must parse as
      // a decimal integer; the "!key!" marker for a missing key does not, and Integer.valueOf
      // throws.
      if (s.length() == 1 && Character.isLetter(s.charAt(0)))
        return new Integer((int) s.charAt(0));
      return Integer.valueOf(s);
  }
    
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }
  
  public static ResourceBundle getBundle(Locale locale) {
       // A null locale falls back to the default locale.
       return ResourceBundle.getBundle(BUNDLE_NAME, locale!=null?locale:Locale.getDefault(),
                                    JSONMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {
       return INSTANCE.m_bundle;
  }


}
