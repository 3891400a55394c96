/*
 * Holds a fixed chain of API versions built in the constructor, each one linked to the entry added
 * before it. Each DEPRECATED entry after the first is also set as the next link of its
 * predecessor. Entries are kept in a TreeSet, so latest() is the last element by APIVersion's
 * ordering and versions() returns a copy from last to first. Once the chain is complete, a map
 * from version-number string to entry serves version().
 */
package oracle.dbtools.rest.versioning;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;

public class APIVersionsImpl implements APIVersions {
	@Override

	public APIVersion latest() {
		// Takes the last element of the set; the constructor always adds at least one entry, so
		// the set is never empty here.
		return versions.last();
	}

	@Override

	public APIVersion version(final CharSequence versionNumber) {
		if (null == versionNumber) {
			return null;
		}

        final String text = versionNumber.toString();

		// The lookup is an exact match on the string form, so a number that was never added
		// returns null.
		return versionLookup.get(text);
	}

	@Override

	public Set<APIVersion> versions() {

		final Set<APIVersion> copyVersions = new LinkedHashSet<APIVersion>();

		// The copy keeps descending order in a LinkedHashSet, so callers get the highest version
		// first and cannot change the stored set.
		copyVersions.addAll(versions.descendingSet());

		return copyVersions;
	}

	private void addVersion(String versionNumber, APIVersionLifecycle lifecycle, Instant terminationDate) {
		// The predecessor is whatever is currently last, so versions must be added in ascending
		// order for the chain to follow the set's ordering.
		APIVersion previous = (versions.isEmpty()) ? null : versions.last();
		if (lifecycle == APIVersionLifecycle.ACTIVE) {
			// An ACTIVE entry is stored with only its previous link set.
			versions.add(APIVersion.valueOf(versionNumber).modify().previous(previous).build());
		}
		if (lifecycle == APIVersionLifecycle.DEPRECATED) {
			final APIVersion newVersion = APIVersion.valueOf(versionNumber).modify().lifecycle(lifecycle)
					.terminationDate(terminationDate).previous(previous).build();
			versions.add(newVersion);
			if (null != previous) {
				final APIVersion modifiedPrevious = previous.modify().next(newVersion).build();
				// The stored predecessor is replaced by a rebuilt copy that carries the next link,
				// so the set holds the linked form.
				versions.remove(previous);
				versions.add(modifiedPrevious);
			}
		}

	}
	
	public APIVersionsImpl() {
		addVersion("19.1.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2021-06-01T00:00:00.00Z"));
		addVersion("19.2.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2021-09-01T00:00:00.00Z"));
		addVersion("19.3.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2021-12-01T00:00:00.00Z"));
		addVersion("19.4.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2022-03-01T00:00:00.00Z"));

		addVersion("20.1.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2022-06-01T00:00:00.00Z"));
		addVersion("20.2.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2022-09-01T00:00:00.00Z"));
		addVersion("20.3.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2022-12-01T00:00:00.00Z"));
		addVersion("20.4.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2023-03-01T00:00:00.00Z"));

		addVersion("21.1.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2023-06-01T00:00:00.00Z"));
		addVersion("21.2.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2023-09-01T00:00:00.00Z"));
		addVersion("21.3.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2023-12-01T00:00:00.00Z"));
		addVersion("21.4.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2024-03-01T00:00:00.00Z"));

		addVersion("22.1.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2024-06-01T00:00:00.00Z"));
		addVersion("22.2.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2024-09-01T00:00:00.00Z"));
		addVersion("22.3.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2024-12-01T00:00:00.00Z"));
		addVersion("22.4.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2025-03-01T00:00:00.00Z"));
		
		addVersion("23.1.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2025-06-01T00:00:00.00Z"));
		addVersion("23.2.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2025-09-01T00:00:00.00Z"));
		addVersion("23.3.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2025-12-01T00:00:00.00Z"));
		addVersion("23.4.0",APIVersionLifecycle.DEPRECATED,Instant.parse("2026-03-01T00:00:00.00Z"));

		addVersion("24.1.0",APIVersionLifecycle.ACTIVE,null);
		
		// The map is filled only after every addVersion call, so it holds the rebuilt entries that
		// carry next links, not copies that were later replaced.
		versionLookup = new HashMap<String,APIVersion>();
		
		for (APIVersion version: versions) {
			versionLookup.put(version.versionNumber(),version);
		}
	}

	/**
	 * Declared after the constructor, but Java runs field initializers before the constructor
	 * body, so the set exists when addVersion first runs.
	 */
	private final TreeSet<APIVersion> versions = new TreeSet<APIVersion>();
	private final Map<String,APIVersion> versionLookup;

}
