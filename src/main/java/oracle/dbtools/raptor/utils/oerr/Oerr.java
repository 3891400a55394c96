package oracle.dbtools.raptor.utils.oerr;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Explains database errors: the cause and action of the first error code in a message, such as
 * ORA-00942, read from the bundle oracle.dbtools.raptor.utils.oerr.Oerr.
 */
public class Oerr {

	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utils.oerr.Oerr"; //$NON-NLS-1$

	/**
	 * Word boundaries keep codes from matching inside longer tokens. Only uppercase prefixes of 2
	 * to 5 letters match.
	 */
	private static final Pattern CODE = Pattern.compile("\\b([A-Z]{2,5})-(\\d{1,5})\\b");

	/**
	 * The explanation of the first error code in the message.
	 *
	 * @throws OerrException when the message has no code or the code is not known
	 */
	public String oerr(String message) throws OerrException {
		if (message == null) {
			throw new OerrException("no message");
		}
		Matcher m = CODE.matcher(message);
		if (!m.find()) {
			throw new OerrException("no error code in " + message);
		}
		// Numbers are padded to five digits, so "ORA-942" and "ORA-00942" both become the key
		// ORA-00942. At most 5 digits, so parseInt cannot overflow.
		String key = m.group(1).toUpperCase(Locale.US) + '-' + String.format("%05d", Integer.parseInt(m.group(2)));
		try {
			// The bundle is fetched on each call, using the default locale.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			throw new OerrException("no explanation of " + key);
		}
	}
}
