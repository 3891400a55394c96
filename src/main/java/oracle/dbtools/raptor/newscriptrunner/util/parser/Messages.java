package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the command parser, read from the bundle
 * oracle.dbtools.raptor.newscriptrunner.util.parser.Messages in the locale asked for.
 */
public class Messages {
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.util.parser.Messages"; //$NON-NLS-1$

	/** The keys of the texts. */
	public enum Key {
		UNRECOGNIZED_COMMAND, BASE_COMMAND, MISSING_OPTION_VALUE, UNRECOGNIZED_OPTION, UNEXPECTED_TOKEN,
		ZERO_LENGTH_OPTION, REQUIRED_OPTION, REQUIRED_PARAMETER, MISSING_TOKEN, FORMAT_ERROR, SYNTAX_ERROR,
		UNCLOSED_QUOTE, INVALID_BOOLEAN, INVALID_NUMBER, USAGE, OPTIONS, PARAMETERS
	}

	private Messages() {
	}

	/**
	 * A missing key gives its name between exclamation marks.
	 */
	public static String getString(Key key, Locale locale) {
		try {
			// A null locale means the default locale.
			return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale).getString(key.name());
		} catch (MissingResourceException e) {
			// A missing bundle or key shows as, for example, "!USAGE!".
			return '!' + key.name() + '!';
		}
	}
}
