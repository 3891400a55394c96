package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The names an item may be typed as, upper case. A name written with an apostrophe, such as
 * "conn'ect", may be shortened down to the part before the apostrophe: CONN, CONNE, CONNEC and
 * CONNECT. Abbreviations are added as given.
 */
public class Synonyms implements Supplier<Set<String>> {

	private final Set<String> names;

	Synonyms(String declaredName, String... abbreviations) {
		// Insertion order is kept and duplicates collapse, so an abbreviation equal to a generated
		// name is stored once.
		Set<String> set = new LinkedHashSet<String>();
		// Locale.US keeps the case mapping the same under any default locale, such as one with a
		// dotless i.
		String upper = declaredName.toUpperCase(Locale.US);
		int apostrophe = upper.indexOf('\'');
		if (apostrophe < 0) {
			set.add(upper);
		} else {
			String full = upper.replace("'", "");
			// "conn'ect" has its apostrophe at 4 and full name "CONNECT" of length 7, so lengths 4
			// to 7 give CONN through CONNECT.
			for (int length = apostrophe; length <= full.length(); length++) {
				set.add(full.substring(0, length));
			}
		}
		if (abbreviations != null) {
			for (String abbreviation : abbreviations) {
				set.add(abbreviation.toUpperCase(Locale.US));
			}
		}
		names = Collections.unmodifiableSet(set);
	}

	/**
	 * The full name of a declared name: "conn'ect" gives "CONNECT".
	 */
	static String fullName(String declaredName) {
		return declaredName.replace("'", "").toUpperCase(Locale.US);
	}

	/**
	 * The usage form of a declared name: "conn'ect" gives "CONN[ECT]".
	 */
	static String usageName(String declaredName) {
		String upper = declaredName.toUpperCase(Locale.US);
		int apostrophe = upper.indexOf('\'');
		return apostrophe < 0 ? upper : upper.substring(0, apostrophe) + '[' + upper.substring(apostrophe + 1) + ']';
	}

	@Override
	public Set<String> get() {
		return names;
	}

	/**
	 * True when one of the names starts with the text, in any case.
	 */
	public boolean startsWith(String text) {
		// Matches a prefix of any name, so "co" is true for CONN'ECT even though CO is not itself
		// a synonym.
		String upper = text.toUpperCase(Locale.US);
		for (String name : names) {
			if (name.startsWith(upper)) {
				return true;
			}
		}
		return false;
	}
}
