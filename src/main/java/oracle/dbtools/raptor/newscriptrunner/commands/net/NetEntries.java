package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The net entries of the session: names for the databases connected to, with their URLs.
 */
public class NetEntries {

	/**
	 * Static, so all contexts share the entries; names ignore case, and replacing keeps the first
	 * name's case.
	 */
	private static final Map<String, String> ENTRIES = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	private NetEntries() {
	}

	public static synchronized void put(String name, String url) {
		ENTRIES.put(name, url);
	}

	public static synchronized boolean contains(String name) {
		return ENTRIES.containsKey(name);
	}

	/**
	 * The names that start with the prefix, in any case, in order.
	 */
	public static synchronized List<String> getMatching(String prefix) {
		List<String> names = new ArrayList<String>();
		// A null prefix matches every name.
		String lower = prefix == null ? "" : prefix.toLowerCase(Locale.US);
		for (String name : ENTRIES.keySet()) {
			if (name.toLowerCase(Locale.US).startsWith(lower)) {
				names.add(name);
			}
		}
		// A new list, in the map's case-insensitive order.
		return names;
	}
}
