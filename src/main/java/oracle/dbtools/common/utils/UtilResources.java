package oracle.dbtools.common.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the utilities, read from the bundle oracle.dbtools.common.utils.UtilResources.
 */
public class UtilResources {
	private static final String BUNDLE_NAME = "oracle.dbtools.common.utils.UtilResources"; //$NON-NLS-1$

	/**
	 * Loaded when the class is first used. A missing bundle then fails class initialisation.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private UtilResources() {
	}

	/**
	 * A missing key gives the key between exclamation marks.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		// MessageFormat rules apply, so a single quote in the text must be doubled to appear.
		return MessageFormat.format(getString(key), arguments);
	}
}
