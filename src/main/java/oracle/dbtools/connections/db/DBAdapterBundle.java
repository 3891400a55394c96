/*
 * Looks up a text by key in the bundle for the default locale and fills its placeholders with
 * MessageFormat.
 */
package oracle.dbtools.connections.db;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the database providers, read from the bundle
 * oracle.dbtools.connections.db.DBAdapterBundle.
 */
final class DBAdapterBundle {
	private static final String BUNDLE_NAME = "oracle.dbtools.connections.db.DBAdapterBundle"; //$NON-NLS-1$

	private DBAdapterBundle() {
	}

	static String format(String key, Object... arguments) {
		String text;
		try {
			text = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// A missing key or bundle yields the key between exclamation marks, such as !x!, which
			// is then formatted like any text.
			text = '!' + key + '!';
		}
		return MessageFormat.format(text, arguments);
	}
}
