package oracle.dbtools.jdbc.tns;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * The entries of a tnsnames.ora file, by net service name in any case, in file order.
 */
public class TNSNames {

	private final Map<String, TNSEntry> entries = new LinkedHashMap<String, TNSEntry>();

	private TNSNames() {
	}

	/**
	 * Reads a tnsnames.ora file (see {@link TNSHelper#parseTnsFile(java.io.Reader)}).
	 */
	public static TNSNames read(InputStream in) throws IOException {
		TNSNames names = new TNSNames();
		for (TCPTNSEntry entry : TNSHelper.parseTnsFile(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			// The key is the upper-cased name, which makes lookups ignore case; the entry keeps
			// the name as the file writes it.
			String key = entry.getName().toUpperCase();
			// When the file repeats a name in any case, the first entry wins: "db" then "DB" keeps
			// the "db" descriptor.
			if (!names.entries.containsKey(key)) {
				names.entries.put(key, new TNSEntry(entry.getName(), entry.getDescriptor()));
			}
		}
		return names;
	}

	/**
	 * The entry of the name, in any case, or null.
	 */
	public TNSEntry getTNSEntry(String name) {
		// A null name gives null, not an exception.
		return name == null ? null : entries.get(name.toUpperCase());
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * The net service names, as the file writes them.
	 */
	public List<String> nsNames() {
		// A new list on each call, in file order.
		List<String> names = new ArrayList<String>();
		for (TNSEntry entry : entries.values()) {
			names.add(entry.getName());
		}
		return Collections.unmodifiableList(names);
	}
}
