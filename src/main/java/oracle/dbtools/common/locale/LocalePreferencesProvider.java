/*
 * Turns Accept-Language header values, or a single language string, into an ordered
 * LocalePreference by parsing quality-weighted entries into Locale objects. It returns
 * LocalePreference.DEFAULT when there is nothing to parse. Separately, BestLocaleMatch picks, for
 * a root URI and a preference, the first locale-specific subdirectory that exists. BEST_MATCHES
 * wraps that transform in a static cache shared by every instance, which reset empties.
 */
package oracle.dbtools.common.locale;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.headers.QualityValue;
import oracle.dbtools.common.headers.QualityValuesParser;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformCache;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * LocalePreferencesProvider determines the locale preference matches for 
 * specific locale specific URIs.
 */
@Provides
public class LocalePreferencesProvider implements LocalePreferences {
	
	private static class LocaleFactory implements QualityValue.Factory<Locale> {
		@Override
		public Locale apply(String langRegion) {
			// For example "en-us" splits to ["en", "us"] and gives Locale("en", "US"), while "en"
			// or a three-part tag such as "zh-Hant-TW" keeps only the lower-cased language.
			String [] lr = langRegion.split("-");
			Locale locale = new Locale(lr[0].toLowerCase());
			
			if(lr.length == 2) {
				locale = new Locale(lr[0].toLowerCase(), lr[1].toUpperCase());
			}
			
			return locale;
		}
	}
	private final QualityValuesParser<Locale> parser = new QualityValuesParser<>(new LocaleFactory());
	
	@Inject
	LocalePreferencesProvider() {}
	
	@Override
	public LocalePreference preference(HttpServletRequest request) {
		if(request == null)
			return LocalePreference.DEFAULT;
		else {
		  Enumeration<String> values = request.getHeaders(ACCEPT_LANGUAGE);
		  // Every Accept-Language header line on the request is passed to the parser, not just the
		  // first.
		  return preference(Iterables.iterable(Iterators.iterator(values)));
		}
	}

	@Override
	public LocalePreference preference(String acceptLanguage) {
		if(nullOrEmpty(acceptLanguage))
			return LocalePreference.DEFAULT;
		else {
			return preference(Iterables.iterable(acceptLanguage));
		}
	}
	
	public void reset() {
		BEST_MATCHES.clear();
	}

	private LocalePreference preference(Iterable<String> headerValues) {
		// An empty or null parse result falls back to DEFAULT rather than producing an empty
		// preference.
		Iterable<Locale> prefs = parser.ordered(headerValues);
		if(nullOrEmpty(prefs))
			return LocalePreference.DEFAULT;
		else 
			return new LocalePreferenceImpl(prefs);
	}
		

	private enum Constraint { COUNTRY, LANGUAGE, VARIANT };
	
	/**
	 * For Locale("en", "US"), LANGUAGE gives "en/" and COUNTRY gives "en_US/". VARIANT adds "_"
	 * and the upper-cased variant only when one is set, and a missing country is simply skipped.
	 */
	private static String asPath(Locale locale, Constraint constraint) {
		StringBuilder b = new StringBuilder();
		b.append(locale.getLanguage().toLowerCase());
		String country = locale.getCountry().toUpperCase();
		if((constraint == Constraint.COUNTRY ||
				 constraint == Constraint.VARIANT)
				&& !nullOrEmpty(country))
			b.append('_').append(country);
		String variant = locale.getVariant().toUpperCase();
		if(constraint == Constraint.VARIANT && !nullOrEmpty(variant))
			b.append('_').append(variant);
		b.append('/');
		return b.toString();
	}
	
	private static URI bestMatch(URI root, Locale locale) {
		URI candidate = null;
		// Constraints are tried in declaration order, COUNTRY then LANGUAGE then VARIANT, and the
		// first resolved path that exists wins; null means none existed.
		for(Constraint constraint: Constraint.values()) {
			candidate = URIs.resolve(root, asPath(locale, constraint));
			if(URIs.exists(candidate)) {
				break;
			}
			candidate = null;
		}
		return candidate;
	}
	
	private static class BestLocaleMatch implements Transform<Pair<URI, LocalePreference>, URI> {
		@Override
		public URI apply(Pair<URI, LocalePreference> x) {
			URI root = x.first();
			LocalePreference pref = x.second();
			URI candidate = root;
			// returns a match on the first preferred locale 
			// that results in a direct match with the root
			for (Locale locale: pref) {
				candidate = bestMatch(root, locale);
				if(candidate != null) {
					break;
				}
			}
			// When no preferred locale has a directory, the English one is tried, and failing that
			// the root itself is returned.
			if(candidate == null) {
				// match on the default locale
				candidate = bestMatch(root, DEFAULT_LOCALE);
			}
			if(candidate == null) {
				// return exact root
				candidate = root;
			}
			return candidate;
		}
	}
	
	/**
	 * reset empties this cache, which is static and therefore shared by every provider instance.
	 */
	static final TransformCache<Pair<URI, LocalePreference>, URI> BEST_MATCHES = 
			new TransformCache<Pair<URI, LocalePreference>, URI>(new BestLocaleMatch(), false);
	
	static final Locale DEFAULT_LOCALE = new Locale("en");

	private static final String ACCEPT_LANGUAGE = "Accept-Language";
}
