package oracle.dbtools.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the dbtools utilities, read from the bundle oracle.dbtools.util.Messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "oracle.dbtools.util.Messages"; //$NON-NLS-1$

	/**
	 * Loaded once, at class initialization, with the default locale at that moment. Later changes
	 * to the default locale are not seen, and a missing bundle fails the class initialization.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
			Messages.class.getClassLoader());

	private Messages() {
	}

	/**
	 * A missing key gives the key between exclamation marks, for example "!Foo!".
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Same as getString(key).
	 */
	public static String get(final String key) {
		return getString(key);
	}

	public static String format(final String key, final Object... arguments) {
		// The text is a MessageFormat pattern, so an apostrophe quotes: "'{0}'" is printed
		// literally. A missing key formats "!key!".
		return MessageFormat.format(getString(key), arguments);
	}
}
