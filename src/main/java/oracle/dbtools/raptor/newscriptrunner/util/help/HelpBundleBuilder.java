package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

/**
 * Builds a {@link HelpContainer} over a resource bundle; a bundle that cannot be found gives a
 * container without texts.
 */
public class HelpBundleBuilder {

	private final String bundleName;
	/**
	 * Taken from the default locale when the builder is made, unless locale() replaces it.
	 */
	private Locale locale = Locale.getDefault();

	public HelpBundleBuilder(String bundleName) {
		this.bundleName = bundleName;
	}

	public HelpBundleBuilder locale(Locale locale) {
		this.locale = locale;
		return this;
	}

	public HelpContainer build() {
		ResourceBundle bundle;
		try {
			// The bundle is looked up once per build, not once per key.
			bundle = ResourceBundle.getBundle(bundleName, locale);
		} catch (MissingResourceException e) {
			bundle = null;
		}
		final ResourceBundle texts = bundle;
		return key -> {
			// A null key is tested first because ResourceBundle.containsKey throws on null.
			if (texts == null || key == null || !texts.containsKey(key)) {
				return Optional.empty();
			}
			return Optional.of(texts.getString(key));
		};
	}
}
