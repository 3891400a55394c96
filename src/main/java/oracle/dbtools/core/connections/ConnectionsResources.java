package oracle.dbtools.core.connections;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the connection store, read from the bundle
 * oracle.dbtools.core.connections.ConnectionsResources.
 */
public final class ConnectionsResources {
	private static final String BUNDLE_NAME = "oracle.dbtools.core.connections.ConnectionsResources"; //$NON-NLS-1$

	private ConnectionsResources() {
	}

	/**
	 * A missing key gives the key between exclamation marks.
	 */
	public static String getString(String key) {
		try {
			// The bundle is looked up for the default locale on every call; a missing bundle also
			// throws MissingResourceException and gives the marked key.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
