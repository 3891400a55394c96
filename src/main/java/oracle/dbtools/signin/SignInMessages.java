/*
 * Looks up sign-in message text in a resource bundle named after this class, loaded once for the
 * default locale into a singleton. Static helpers delegate to that instance. A missing key is
 * returned as "!key!" instead of throwing, and from builds a TranslatableMessage keyed by one of
 * the constant ids, with empty fallback text.
 */
package oracle.dbtools.signin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Translatable messages.
 */
public class SignInMessages {

	public static final String INVALID_AUTH_CODE = "INVALID_AUTH_CODE";

	public static final String GENERATE_AUTH_CODE_DESCRIPTION = "GENERATE_AUTH_CODE_DESCRIPTION";

	/**
	 * The request was rejected because the sign on status cookie was not present
	 */
	public static final String MISSING_STATE_COOKIE = "MISSING_STATE_COOKIE";

	public static final String ORDS_BASE_URL = "ORDS_BASE_URL";

	public static final String PDB_ARGUMENT = "PDB_ARGUMENT";

	/**
	 * The request was rejected because the supplied redirect location is not permitted
	 */
	public static final String INVALID_REDIRECT = "INVALID_REDIRECT";

	/**
	 * The request was rejected because of an invalid CSRF token
	 */
	public static final String INVALID_CSRF_TOKEN = "INVALID_CSRF_TOKEN";

	public static final String TOKEN_AUTHENTICATORS_DESC = "TOKEN_AUTHENTICATORS_DESC";

	public static final String DB_USER_ARGUMENT = "DB_USER_ARGUMENT";

	public static final String REDIRECT_PATH_ARGUMENT = "REDIRECT_PATH_ARGUMENT";

	public static final String POOL_OPTION = "POOL_OPTION";

	public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";

	private static final String BUNDLE_NAME = "oracle.dbtools.signin.SignInMessages";

	private static final SignInMessages INSTANCE = new SignInMessages();

	/**
	 * Loaded while the class initializes; if the bundle itself cannot be found, initialization
	 * fails rather than falling back.
	 */
	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
			SignInMessages.class.getClassLoader());

	private SignInMessages() {
		// no instantiation
	}

	public static TranslatableMessage from(String messageId) {
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(SignInMessages.class, messageId, "", arguments);
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// Example: a missing key "FOO" yields "!FOO!".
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
	 * The bundle text is a MessageFormat pattern, so placeholders such as {0} take the arguments
	 * in order.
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

	/**
	 * A single letter is returned as its character code, so "A" gives 65. Any other text goes
	 * through Integer.valueOf, so non-numeric text, including the "!key!" missing-key form, throws
	 * NumberFormatException.
	 */
	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {	            
			return new Integer(s.charAt(0));
		} 
		return Integer.valueOf(s);
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Unlike getBundle(), this loads the bundle for the given locale, using the default locale
	 * when it is null.
	 */
	public static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale,
				SignInMessages.class.getClassLoader());
	}
	
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
