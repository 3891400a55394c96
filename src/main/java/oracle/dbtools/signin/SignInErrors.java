/*
 * Looks up sign-in error texts in the oracle.dbtools.signin.SignInErrors resource bundle. A single
 * instance loads the bundle for the default locale when the class initializes, and the static
 * getString, format and getInteger methods delegate to that instance. from builds
 * TranslatableMessage objects that carry a message key and its arguments.
 */
package oracle.dbtools.signin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/** 
 * Application message bundle get helper. 
 */ 
public class SignInErrors { 

	/**
	 * Bundle keys for codes 27001 through 27004, each with a message, cause and action entry.
	 */
	public static final String ORDS_27001_MESSAGE = "ORDS_27001_MESSAGE";
	public static final String ORDS_27004_ACTION = "ORDS_27004_ACTION";
	public static final String ORDS_27002_MESSAGE = "ORDS_27002_MESSAGE";
	public static final String ORDS_27002_ACTION = "ORDS_27002_ACTION";
	public static final String ORDS_27003_ACTION = "ORDS_27003_ACTION";
	public static final String ORDS_27003_MESSAGE = "ORDS_27003_MESSAGE";
	public static final String ORDS_27004_CAUSE = "ORDS_27004_CAUSE";
	public static final String ORDS_27003_CAUSE = "ORDS_27003_CAUSE";
	public static final String ORDS_27001_CAUSE = "ORDS_27001_CAUSE";
	public static final String ORDS_27002_CAUSE = "ORDS_27002_CAUSE";
	public static final String ORDS_27001_ACTION = "ORDS_27001_ACTION";
	public static final String ORDS_27004_MESSAGE = "ORDS_27004_MESSAGE";
	
  private static final String BUNDLE_NAME = "oracle.dbtools.signin.SignInErrors"; 

  /**
   * Created eagerly, so the default-locale bundle is fixed when the class loads; a later change to
   * the default locale does not affect it.
   */
  private static final SignInErrors INSTANCE = new SignInErrors();
  private final ResourceBundle m_bundle;
  
  private SignInErrors(){ 
    this.m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), SignInErrors.class.getClassLoader()); 
  } 
  
  public static TranslatableMessage from(final String messageId) {
    return from(messageId, new Object[0]);
  }
  public static TranslatableMessage from(final String messageId, final Object... arguments) {
    return new TranslatableMessage(SignInErrors.class, messageId, "", arguments);
  }
  
  protected String getStringImpl(final String key) { 
    try { 
      return m_bundle.getString(key); 
    } 
    catch (MissingResourceException e) { 
      // A missing key comes back wrapped in exclamation marks instead of throwing, for example
      // "!ORDS_27001_MESSAGE!".
      return '!' + key + '!'; 
    } 
  } 
  
  
  public static String getString(final String key) { 
    return INSTANCE.getStringImpl(key); 
  } 
  
  public static String get(final String key) { 
    return getString(key); 
  } 

  protected String formatImpl(final String key, final Object... arguments) { 
    try { 
      // The bundle text is used as a MessageFormat pattern. For example, the pattern "Token {0}
      // rejected" with argument "abc" gives "Token abc rejected". A missing key returns "!key!"
      // without formatting.
      return MessageFormat.format(m_bundle.getString(key), arguments); 
    } 
    catch (MissingResourceException e) { 
      return '!' + key + '!'; 
    } 
  } 

  
  public static String format(final String key, final Object... arguments) { 
    return INSTANCE.formatImpl(key, arguments); 
  } 
  
  public final Integer getIntegerImpl(final String key) { 
    // Allow integers to be specified as single letters
    final String s = getStringImpl(key); 
    // A single-letter value yields its character code, so "A" gives 65. Any other value goes
    // through Integer.valueOf, which throws NumberFormatException for non-numeric text, including
    // the "!key!" returned for a missing key.
    if (s.length() == 1 && Character.isLetter(s.charAt(0))) 
      return new Integer(s.charAt(0)); 

    return Integer.valueOf(s); 
  } 
  
  public static Integer getInteger(final String key) { 
    return INSTANCE.getIntegerImpl(key); 
  } 

  public static ResourceBundle getBundle(final Locale locale) { 
    // A null locale falls back to the default locale. Unlike getBundle(), this performs a new
    // lookup rather than returning the instance's bundle.
    return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, SignInErrors.class.getClassLoader()); 
  } 

  public static ResourceBundle getBundle() { 
    return INSTANCE.m_bundle; 
  } 

}
