/*
 * Looks up localized message text for the HTTP layer from one resource bundle. The bundle is
 * loaded once, with the default locale, when the class initializes, and a single private instance
 * holds it. The string constants are keys into that bundle. The static get, getString, format and
 * getInteger methods delegate to instance methods, which turn a missing key into a marked
 * placeholder instead of an exception. from only wraps a key in a TranslatableMessage without
 * looking it up.
 */
package oracle.dbtools.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class HttpMessages {
  public static final String COOKIE_NAME_FILTER_LIST_DESCRIPTION = "COOKIE_NAME_FILTER_LIST_DESCRIPTION";
  public static final String FORWARD_ERROR_TITLE = "FORWARD_ERROR_TITLE";
	public static final String DatabaseLimitExceeded = "DatabaseLimitExceeded";
	public static final String AmbiguousPathTemplate = "AmbiguousPathTemplate";
	public static final String URISyntaxException = "URISyntaxException";
	public static final String JSONPayload_3 = "JSONPayload.3";
	public static final String JSONPayload_2 = "JSONPayload.2";
	public static final String JSONPayload_1 = "JSONPayload.1";
	public static final String JSONPayload_0 = "JSONPayload.0";
	public static final String ERROR_RESPONSEFORMAT_DESCRIPTION = "ERROR_RESPONSEFORMAT_DESCRIPTION";
	public static final String ERROR_EXTERNALPATH_DESCRIPTION = "ERROR_EXTERNALPATH_DESCRIPTION";
	public static final String SECURITY_VERIFYSSL_DESCRIPTION = "SECURITY_VERIFYSSL_DESCRIPTION";
	public static final String PathSyntaxError = "PathSyntaxError";
	public static final String ValidationFailed = "ValidationFailed";
	public static final String TRACE_HEADER_DESCRIPTION = "TRACE_HEADER_DESCRIPTION";
	public static final String HTTPS_HEADER_CHECK_DESCRIPTION = "HTTPS_HEADER_CHECK_DESCRIPTION";
	public static final String CORSAccessDenied = "CORSAccessDenied";
	public static final String ACLFilterNotPassed = "ACLFilterNotPassed";
	public static final String CSRFError = "CSRFError";
	public static final String DispatcherHookException = "DispatcherHookException";
	public static final String InsecureTransport = "InsecureTransport";
	public static final String DisabledService = "DisabledService";
	public static final String InvalidContentType = "InvalidContentType";
	public static final String PRINT_DEBUG_DESCRIPTION = "PRINT_DEBUG_DESCRIPTION";
	public static final String InvalidContent = "InvalidContent";
	public static final String ResourceNotFound = "ResourceNotFound";
	public static final String InvalidCursorError = "InvalidCursorError";
	public static final String MaxSessionsExceeded = "MaxSessionsExceeded";
	public static final String ForwardedRequests_InvalidLocation = "ForwardedRequests.InvalidLocation";
	public static final String FORWARD_ERROR_DESCRIPTION = "FORWARD_ERROR_DESCRIPTION";
	public static final String ContentInfected = "ContentInfected";
	public static final String DatabaseSessionClosed = "DatabaseSessionClosed";
	public static final String CSRFTokenError = "CSRFTokenError";
	public static final String IllegalContentType = "IllegalContentType";
	public static final String MissingContentType = "MissingContentType";
	public static final String UnexpectedError = "UnexpectedError";
	public static final String COOKIE_VALUE_FILTER_LIST_DESCRIPTION = "COOKIE_VALUE_FILTER_LIST_DESCRIPTION";
	public static final String IllegalCharacters = "IllegalCharacters";
    private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpMessages";
    private final ResourceBundle m_bundle;
    /**
     * Declared after BUNDLE_NAME, a compile-time constant, so the constructor sees its value. If
     * the bundle cannot be found, getBundle throws MissingResourceException and class
     * initialization fails.
     */
    private static final HttpMessages INSTANCE = new HttpMessages();

    private HttpMessages() {
    	m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), HttpMessages.class.getClassLoader());
    }
    
    public static TranslatableMessage from(final String messageId) {
      return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(final String messageId, final Object... arguments) {
      // Only wraps this class, the key and the arguments; no text is looked up here, so an unknown
      // key is not detected at this point.
      return new TranslatableMessage(HttpMessages.class, messageId, "", arguments);
    }

  protected String getStringImpl(String key) 
    {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key between exclamation marks, so Foo becomes !Foo!, and
            // the gap shows up in output instead of throwing.
            return '!'+key+'!';
        }
    }
    
    public static String getString(String key) 
    {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) 
    {
        return getString(key);
    }

    protected String formatImpl(String key, Object ... arguments) 
    {
        try {
            // The bundle text is used as a MessageFormat pattern: text {0} failed with argument x
            // gives x failed. Only a missing key is caught; a malformed pattern still throws
            // IllegalArgumentException.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!'+key+'!';
        }
    }
  
    public static String format(String key, Object ... arguments) 
    {
        return INSTANCE.formatImpl(key, arguments);
    }

    
    /**
     * Returns the resource with the specified key as an Integer. A single letter
     * resource yields that letter's character code, anything else is parsed as a number.
     * @param key
     * @return the integer value of the resource
     */
  public final Integer getIntegerImpl(String key) 
    {
        // Goes through getStringImpl, so a missing key arrives as !key!. That is neither a single
        // letter nor a number, so Integer.valueOf throws NumberFormatException. Text A yields 65,
        // its character code, and text 42 yields 42.
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        } else {
            return Integer.valueOf( s );
        }
    }
    
  public static Integer getInteger(String key) 
    {
      return INSTANCE.getIntegerImpl(key);
    }

  public static ResourceBundle getBundle(Locale locale) {
      // Performs a fresh lookup for the given locale, with null meaning the current default,
      // instead of returning the bundle loaded at class initialization.
      return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, HttpMessages.class.getClassLoader()); 
  }
  
  public static ResourceBundle getBundle() {
      // Returns the shared bundle, fixed to whatever default locale was in effect when the class
      // initialized.
      return INSTANCE.m_bundle; 
  }
}
