/*
 * Turns the language, country and variant entries of a system property map into a locale, or the
 * default locale when no language is given.
 */
package oracle.dbtools.core.system;

import java.util.Locale;
import java.util.Map;

/**
 * The locale system properties name: user.language, user.country and user.variant.
 */
final class SystemLocale {

	private final Locale locale;

	private SystemLocale(Locale locale) {
		this.locale = locale;
	}

	static SystemLocale of(Map<String, String> systemProperties) {
		String language = systemProperties.get("user.language");
		if (language == null || language.isEmpty()) {
			return new SystemLocale(Locale.getDefault());
		}
		String country = systemProperties.get("user.country");
		String variant = systemProperties.get("user.variant");
		// A missing country or variant becomes empty, so a map with only user.language=de gives
		// the plain locale de.
		return new SystemLocale(new Locale(language, country == null ? "" : country, variant == null ? "" : variant));
	}

	Locale locale() {
		return locale;
	}
}
