package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Help pages by path, such as "CONNECT" or "CONNECT/ORACLE"; paths are matched in any case, with
 * or without a trailing '/'.
 */
public class HelpPages {

	private final Map<String, String> pages;

	HelpPages(Map<String, String> pages) {
		// Keys must already be upper case with '/' between words, as the assembler stores them.
		this.pages = new TreeMap<String, String>(pages);
	}

	public Optional<String> get(String path) {
		if (path == null) {
			return Optional.empty();
		}
		// For example, " connect oracle/ " becomes "CONNECT ORACLE" and then "CONNECT/ORACLE".
		// Each space becomes one '/', so words must be one space apart.
		String key = path.trim().toUpperCase(Locale.US);
		while (key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		}
		return Optional.ofNullable(pages.get(key.replace(' ', '/')));
	}
}
