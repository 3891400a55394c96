package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version number such as "22.1" or "4.1.0". Parts that are not numbers count as 0, and
 * missing trailing parts compare as 0, so "22.1" equals "22.1.0".
 */
public class Version implements Comparable<Version> {

	private final String text;

	private final int[] parts;

	public Version(String version) {
		// Null and blank text give no parts, which compare equal to "0".
		this.text = version == null ? "" : version.trim();
		List<Integer> numbers = new ArrayList<Integer>();
		// Dots, underscores and hyphens all separate parts. Empty parts, as in "1..2", are
		// dropped.
		for (String part : text.split("[._-]")) {
			if (part.isEmpty()) {
				continue;
			}
			// Keeps the leading digits: "3rc1" gives 3 and "beta" gives 0. More digits than an int
			// holds throw NumberFormatException.
			String digits = part.replaceAll("^(\\d*).*$", "$1");
			numbers.add(digits.isEmpty() ? 0 : Integer.parseInt(digits));
		}
		parts = new int[numbers.size()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = numbers.get(i);
		}
	}

	/**
	 * The numeric parts in order, for example {4, 1, 0} for "4.1.0".
	 */
	public int[] toIntArray() {
		// Returns a copy, so callers can't change this version.
		return parts.clone();
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < length; i++) {
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < other.parts.length ? other.parts[i] : 0;
			if (mine != theirs) {
				return mine < theirs ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		int length = parts.length;
		// Trailing zeros are dropped so that "22.1" and "22.1.0", which are equal, hash alike.
		while (length > 0 && parts[length - 1] == 0) {
			length--;
		}
		int hash = 1;
		for (int i = 0; i < length; i++) {
			hash = 31 * hash + parts[i];
		}
		return hash;
	}

	/**
	 * The numeric parts joined by dots, for example "22.1.0" for "22.1.0-beta".
	 */
	public String toCanonicalString() {
		StringBuilder b = new StringBuilder();
		for (int part : parts) {
			if (b.length() > 0) {
				b.append('.');
			}
			b.append(part);
		}
		return b.toString();
	}

	@Override
	public String toString() {
		// Returns the trimmed text as given, not the canonical form.
		return text;
	}
}
