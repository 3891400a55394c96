package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the connectors, read from the bundle
 * oracle.dbtools.raptor.newscriptrunner.commands.connector.Messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.connector.Messages"; //$NON-NLS-1$

	/** The keys of the texts. */
	public enum Key {
		ERROR_AUTHENTICATION_TYPE_MISSING, ERROR_TOO_MANY_AUTHENTICATION_TYPES, INVALID_USERNAME, URL_UNAVAILABLE,
		NO_DRIVER, INVALID_PREFIX
	}

	private Messages() {
	}

	/**
	 * A missing key gives its name between exclamation marks.
	 */
	public static String getString(Key key) {
		try {
			// The bundle is looked up on every call.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key.name());
		} catch (MissingResourceException e) {
			// A missing key or bundle gives, for example, !NO_DRIVER!, so the text still names the
			// key.
			return '!' + key.name() + '!';
		}
	}
}
