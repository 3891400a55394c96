/*
 * Lists the supported UI languages and picks one for a request, from an ords_lang parameter or
 * else the Accept-Language headers. It also wraps a Resources source so lookups try the chosen
 * language's directory before the English one. Matching compares each preferred locale against
 * every constant in declaration order, and EN is the answer whenever nothing matches.
 */
package oracle.dbtools.common.locale;

import static oracle.dbtools.common.util.Iterables.iterable;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.plugin.api.i18n.Translatable;

public enum Localization {
	DE("de"),
	EN("en"),
	ES("es"),
	FR("fr"),
	IT("it"),
	JA("ja"),
	KO("ko"),
	PT("pt"),
	ZH_CN("zh", "CN"),
	ZH_TW("zh", "TW");
	private final Locale locale;
	
	/**
	 * get looks in the language-specific view first and consults the fallback only when that
	 * returns null.
	 */
	private static final class LocalizedResources implements Resources {
		private final Resources fallback;
		private final Resources specific;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("LocalizedResources [specific=");
			builder.append(specific);
			builder.append(", fallback=");
			builder.append(fallback);
			builder.append("]");
			return builder.toString();
		}

		private LocalizedResources(Resources fallback, Resources specific) {
			this.fallback = fallback;
			this.specific = specific;
		}

		@Override
		public Resource get(Object key) {
			// Converts the key with toString, so a null key throws NullPointerException here.
			return get(key.toString());
		}

		@Override
		public Resource get(String path) {
			Resource resource = specific.get(path);
			if (resource == null) {
				resource = fallback.get(path);
			}
			return resource;
		}
	}

	private Localization(String language) {
		this.locale = new Locale(language);
	}
	
	private Localization(String language, String country) {
		this.locale = new Locale(language, country);
	}
	
	public Locale locale() {
		return locale;
	}

	/**
	 * Both views read from the same resources but under different base directories, such as "fr/"
	 * for FR and "en/" for the fallback; for EN the two views are identical.
	 */
	public Resources resources(Resources resources) {
		Localization defaultL8n = defaultLocalization();
		Resources fallback = ResourcesContainer.builder(resources).base(defaultL8n.base()).build();
		Resources specific = ResourcesContainer.builder(resources).base(this.base()).build();
		return new LocalizedResources(fallback, specific);
	}
	
	/**
	 * ZH_TW gives "zh_TW/" and DE gives "de/".
	 */
	private String base() {
		StringBuilder b = new StringBuilder();
		b.append(locale.getLanguage().toLowerCase());
		String country = locale.getCountry();
		if(!nullOrEmpty(country))
			b.append('_').append(country.toUpperCase());
		b.append('/');
		return b.toString();
	}
	
	public static Localization defaultLocalization() {
		return Localization.EN;
	}
	
	public static Localization choose(HttpServletRequest request) {
		// A non-empty ords_lang parameter takes precedence over the request's Accept-Language
		// headers.
		String lang = request.getParameter("ords_lang");
		LocalePreference preference;
		if(nullOrEmpty(lang))
			preference = LocalePreferences.INSTANCE.preference(request);
		else
			preference = LocalePreferences.INSTANCE.preference(lang);
		return Localization.choose(preference);
	}
	
	/**
	 * Preferred locales are scanned in order, and the first one matching any constant decides; an
	 * empty list yields EN.
	 */
	public static Localization choose(Iterable<Locale> locales) {
		Localization chosen = defaultLocalization();
		search:
		for(Locale locale : locales) {
			for(Localization localization : Localization.values()) {
				if(matches(localization, locale)) {
					chosen = localization;
					break search;
				}
			}
		}	
		return chosen;
	}
	
	public String localize(Translatable text) {
		if(text == null)
			return null;
		else
			return text.toString(iterable(locale));
	}
	
	/**
	 * An empty expected value never matches, so a locale without a country never matches on
	 * country.
	 */
	private static boolean matches(String expected, String actual) {
		// fussy - this is equality, no aliasing
		return !nullOrEmpty(expected) && expected.equals(actual);
	}
	
	/**
	 * A country match alone is enough; otherwise language decides, except for the two Chinese
	 * constants, which need the country. For example "zh-HK" matches neither ZH_CN nor ZH_TW, and
	 * neither does plain "zh", so choose moves on to the next preferred locale.
	 */
	private static boolean matches(Localization localization, Locale locale) {
		boolean matches = false;
		String country = locale.getCountry();
		String language = locale.getLanguage();
		String localizationCountry = localization.locale.getCountry();
		String localizationLanguage = localization.locale.getLanguage();
		boolean matchesCountry = matches(country, localizationCountry);
		boolean matchesLanguage = matches(language, localizationLanguage);
		if(matchesCountry && matchesLanguage)
			matches = true;
		else {
			matches = matchesCountry;
			if(!matches) {
				if(Localization.ZH_CN.locale().getLanguage().equals(localizationLanguage)) {
					matches = false;
				} else {
					// lax - the country does not match, fall back to the language
					matches = matchesLanguage;
				}
			}
		}
		return matches;
	}

}
