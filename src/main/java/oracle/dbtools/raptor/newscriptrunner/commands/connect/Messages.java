package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of CONNECT, read from the bundle
 * oracle.dbtools.raptor.newscriptrunner.commands.connect.Messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.connect.Messages"; //$NON-NLS-1$

	/** The keys of the texts. */
	public enum Key {
		NO_CONNECTION_TO_SAVE, AMBIGUOUS_CONNECT_REQUEST, UNRECOGNIZED_CONNECT_REQUEST, OPTION_OVERRIDE,
		CONNECTION_WARNINGS, CONNECTED_TO, NO_CURRENT_CONNECTION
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
			// A missing key or bundle gives, for example, !NO_CURRENT_CONNECTION!, so the text
			// still names the key.
			return '!' + key.name() + '!';
		}
	}
}
