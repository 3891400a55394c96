package oracle.dbtools.apex.security;

import java.util.regex.Pattern;

/**
 * Checks the names of database objects before they reach any SQL.
 */
final class DatabaseIdentifiers {

	private DatabaseIdentifiers() {
	}

	/**
	 * @param name a name such as {@code proc}, {@code pkg.proc}, {@code schema.pkg.proc} or
	 *             {@code "Schema".proc}
	 * @return true when the name is one to three identifiers separated by dots, each a letter
	 *         followed by letters, digits, {@code _}, {@code $} or {@code #}, or any text without
	 *         double quotes inside double quotes
	 */
	static boolean isValidQualifiedIdentifier(String name) {
		return name != null && QUALIFIED_IDENTIFIER.matcher(name).matches();
	}

	private static final String IDENTIFIER = "(?:[\\p{L}][\\p{L}\\p{N}_$#]*|\"[^\"\\u0000]+\")";
	private static final Pattern QUALIFIED_IDENTIFIER = Pattern.compile(IDENTIFIER + "(?:\\." + IDENTIFIER + "){0,2}");
}
