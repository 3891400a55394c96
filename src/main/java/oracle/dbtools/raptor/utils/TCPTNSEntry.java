package oracle.dbtools.raptor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An entry of tnsnames.ora: its net service name and connect descriptor, and the host, port,
 * service name and SID of the descriptor's first address.
 */
public class TCPTNSEntry {

	private final String name;
	private final String descriptor;

	public TCPTNSEntry(String name, String descriptor) {
		this.name = name;
		// A null descriptor becomes "", so getJDBCUrl and the value getters return null.
		this.descriptor = descriptor == null ? "" : descriptor.trim();
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getHostname() {
		return value("HOST");
	}

	public String getPortno() {
		return value("PORT");
	}

	public String getServicename() {
		return value("SERVICE_NAME");
	}

	public String getSid() {
		return value("SID");
	}

	/**
	 * The thin-driver URL of the descriptor.
	 */
	public String getJDBCUrl() {
		// All whitespace is removed, so a multi-line descriptor becomes a one-line URL, as in
		// "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=...".
		return descriptor.isEmpty() ? null : "jdbc:oracle:thin:@" + descriptor.replaceAll("\\s+", "");
	}

	/**
	 * The first value of the key in the descriptor, in any case, or null.
	 */
	private String value(String key) {
		// The key is placed in the pattern unescaped, so it must be a plain word. "(HOST = db1 )"
		// gives "db1".
		Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]*)\\s*\\)").matcher(descriptor);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public String toString() {
		return name;
	}
}
