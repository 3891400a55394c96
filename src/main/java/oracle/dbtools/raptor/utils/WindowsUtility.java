/*
 * Lists subkeys and reads string values of the Windows registry by running the reg command and
 * parsing its text output. Both public methods build a root-qualified key path with root, hand it
 * to reg, which starts the process and collects every output line, and then pick out the lines
 * that name a subkey or the requested value. Nothing is cached, so each call starts one new
 * process.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Windows registry, through the reg command of Windows.
 */
public class WindowsUtility {

	/** The root key HKEY_CURRENT_USER. */
	private static final int HKEY_CURRENT_USER = 0x80000001;

	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private WindowsUtility() {
	}

	/**
	 * Any value other than the current-user constant maps to HKLM.
	 */
	private static String root(int hkey) {
		return hkey == HKEY_CURRENT_USER ? "HKCU" : "HKLM";
	}

	/**
	 * The names of the subkeys of the key; empty when it has none or cannot be read.
	 */
	public static List<String> readStringSubKeys(int hkey, String key) throws IOException {
		List<String> subKeys = new ArrayList<String>();
		// Lines are compared in upper case, so the prefix is upper-cased once here.
		String prefix = (root(hkey) + "\\" + key + "\\").toUpperCase();
		for (String line : reg("query", root(hkey) + "\\" + key)) {
			String trimmed = line.trim();
			String upper = trimmed.toUpperCase();
			// A line counts as a key only if it begins with a root name; the queried key's own
			// header line is excluded because the text after its first backslash equals key. For
			// key Software\ORACLE, the line HKEY_LOCAL_MACHINE\Software\ORACLE\KEY_X yields KEY_X.
			if ((upper.startsWith("HKEY_LOCAL_MACHINE\\") || upper.startsWith("HKEY_CURRENT_USER\\") || upper.startsWith(prefix))
					&& !trimmed.substring(trimmed.indexOf('\\') + 1).equalsIgnoreCase(key)) {
				int slash = trimmed.lastIndexOf('\\');
				subKeys.add(trimmed.substring(slash + 1));
			}
		}
		return subKeys;
	}

	/**
	 * The string value of the key, or null when there is none.
	 */
	public static String readString(int hkey, String key, String valueName) throws IOException {
		for (String line : reg("query", root(hkey) + "\\" + key, "/v", valueName)) {
			String trimmed = line.trim();
			// The trailing space keeps a value such as ORACLE_HOME_NAME from matching ORACLE_HOME.
			if (trimmed.toUpperCase().startsWith(valueName.toUpperCase() + " ")) {
				// A value line has the form name, type, data, separated by runs of spaces or tabs;
				// the limit of 3 keeps spaces inside the data. For example, ORACLE_HOME    REG_SZ
				// C:\app gives C:\app.
				String[] parts = trimmed.split("\\s{2,}|\\t", 3);
				if (parts.length == 3) {
					return parts[2].trim();
				}
			}
		}
		return null;
	}

	private static List<String> reg(String... arguments) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		for (String argument : arguments) {
			command.add(argument);
		}
		// Error output is merged into standard output, so one reader drains both streams.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		}
		// Waiting comes after reading all output. The exit status is not examined, so callers see
		// only the lines.
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns the lines already read.
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
