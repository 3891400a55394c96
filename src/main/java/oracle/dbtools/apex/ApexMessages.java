package oracle.dbtools.apex;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Static access to the ApexMessages resource bundle; the string constants below are keys into that
 * bundle.
 */
public class ApexMessages {

	public static final String ModApex_5 = "ModApex.5";
	public static final String ModApex_4 = "ModApex.4";
	public static final String ModApex_3 = "ModApex.3";
	public static final String ModApex_2 = "ModApex.2";
	public static final String SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION = "SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION";
	public static final String ModApex_6 = "ModApex.6";
	public static final String PROCEDURE_PREPROCESS_DESCRIPTION = "PROCEDURE_PREPROCESS_DESCRIPTION";
	public static final String ModApex_1 = "ModApex.1";
	public static final String ModApex_0 = "ModApex.0";
	public static final String VALIDATION_FUNCTION_DESCRIPTION = "VALIDATION_FUNCTION_DESCRIPTION";
	public static final String ICAP_PORT_DESCRIPTION = "ICAP_PORT_DESCRIPTION";
	public static final String MAX_ENTRIES_DESCRIPTION = "MAX_ENTRIES_DESCRIPTION";
	public static final String SECURITY_MAXENTRIES_DESCRIPTION = "SECURITY_MAXENTRIES_DESCRIPTION";
	public static final String ICAP_SERVER_DESCRIPTION = "ICAP_SERVER_DESCRIPTION";
	public static final String PROCEDURE_POSTPROCESS_DESCRIPTION = "PROCEDURE_POSTPROCESS_DESCRIPTION";
	public static final String SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION = "SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION";
	public static final String ICAP_SECURE_PORT_DESCRIPTION = "ICAP_SECURE_PORT_DESCRIPTION";
	public static final String MISC_DEFAULTPAGE_DESCRIPTION = "MISC_DEFAULTPAGE_DESCRIPTION";
	public static final String VALIDATION_FUNCTION_TYPE_DESCRIPTION = "VALIDATION_FUNCTION_TYPE_DESCRIPTION";
	public static final String SECURITY_EXCLUSIONLIST_DESCRIPTION = "SECURITY_EXCLUSIONLIST_DESCRIPTION";
	public static final String SECURITY_INCLUSIONLIST_DESCRIPTION = "SECURITY_INCLUSIONLIST_DESCRIPTION";

	private static final String BUNDLE_NAME = "oracle.dbtools.apex.ApexMessages"; //$NON-NLS-1$

	// All calls pass through the INSTANCE which backs the non static
	// methods in ApexMessages.
	private static final ApexMessages INSTANCE = new ApexMessages();

	private final ResourceBundle m_bundle;

	private ApexMessages() {
		// The bundle is resolved once, when the class initialises, for whatever the default locale
		// is at that moment. Later changes to the default locale do not affect getString or
		// format.
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ApexMessages.class.getClassLoader());
	}


	/** Create an instance of a Translatable Message with a localized message */
	public static TranslatableMessage from(String messageId) {
		// An empty array makes this call the varargs overload with no arguments.
		return from(messageId, new Object[0]);
	}

	/** Create an instance of a Translatable Message with a localized message */
	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(ApexMessages.class, messageId, "", arguments);
	}

	protected String getStringImpl(String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives the key wrapped in exclamation marks instead of an exception, so
			// an untranslated entry shows in the output; for example, a missing key "ModApex.9"
			// appears as "!ModApex.9!".
			return '!' + key + '!';
		}
	}

	/** Return a localized message string.
	 *
	 * @param key The key used to reference the message.
	 * @return A localized string
	 */
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/** Return a localized message string.
	 *
	 * @param key The key used to reference the message.
	 * @return A localized string
	 */
	public static String get(String key) {
		return getString(key);
	}

	protected String formatImpl(String key, Object... arguments) {
		try {
			// Only a missing key is caught here; a malformed pattern still throws from
			// MessageFormat. Because MessageFormat treats single quotes as escapes, a literal
			// apostrophe must be written as two in the bundle.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/** Format a localized message string with arguments.
	 *
	 * @param key The key used to reference the message.
	 * @param arguments The arguments to insert in the message as per MessageFormat
	 * @return A localized string
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public final Integer getIntegerImpl(String key) {
		String s = getStringImpl(key);
		// A single letter is returned as its character code, not parsed: "A" gives 65. Any other
		// value goes through Integer.valueOf, which throws NumberFormatException for non-numeric
		// text, including the "!key!" marker returned for a missing key.
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
			return new Integer(s.charAt(0));
		} else {
			return Integer.valueOf(s);
		}
	}

	/** Return a localized message string as an Integer.
	 *
	 * @param key The key used to reference the message.
	 * @return A localized integer (or an integer computed from a single character value)
	 */
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	/** Return the bundle for a specific locale. Allow getting the proper bundle for a string when the Locale of the
	 * string usage is known differently than the current thread's default.
	 *
	 * @param locale The Locale to get the Bundle for
	 * @return The language bundle for the requested locale
	 */
	public static ResourceBundle getBundle(Locale locale) {
		// A null locale falls back to the current default locale. This looks the bundle up on
		// every call rather than reusing the one held by INSTANCE.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, ApexMessages.class.getClassLoader());
	}

	/** Return the default bundle string provider for the current thread's locale */
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
