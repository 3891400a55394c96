package oracle.dbtools.url.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletRequest;

import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * A fixed set of {@link DatabaseTenantMapping}s, searched in the order of their
 * {@link DatabaseTenantMapping#COMPARATOR mappings}, more specific first.
 */
public final class DatabaseTenantMappings {

	public static final class Builder {
		/**
		 * Keeps mappings in the order added; the order that counts is set only in build.
		 */
		private final List<DatabaseTenantMapping> mappings = new ArrayList<>();

		private Builder() {
		}

		public Builder add(DatabaseTenantMapping mapping) {
			mappings.add(mapping);
			return this;
		}

		public DatabaseTenantMappings build() {
			List<DatabaseTenantMapping> sorted = new ArrayList<>(mappings);
			// A copy is sorted, so mappings added after build do not change a built set. List.sort
			// is stable, so mappings the comparator ties keep the order they were added in.
			sorted.sort(DatabaseTenantMapping.COMPARATOR);
			return new DatabaseTenantMappings(Collections.unmodifiableList(sorted));
		}
	}

	private DatabaseTenantMappings(List<DatabaseTenantMapping> mappings) {
		this.mappings = mappings;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @param request the request
	 * @return the first mapping whose request mapper matches the request
	 */
	public Optional<DatabaseTenantMapping> map(ServletRequest request) {
		// The first match wins, so the comparator order decides between overlapping mappings.
		for (DatabaseTenantMapping mapping : mappings) {
			RequestMapper mapper = mapper(mapping);
			if (mapper != null && mapper.matches(request)) {
				return Optional.of(mapping);
			}
		}
		return Optional.empty();
	}

	/**
	 * Only mappings of a whole host, with no base path, serve every request of a tenant; the others
	 * are found for each request.
	 * 
	 * @param id the tenant
	 * @return the first mapping of the tenant's host
	 */
	public Optional<DatabaseTenantMapping> map(TenantMappingIdentifier id) {
		String host = TenantMappingIdentifier.host(id);
		if (host == null) {
			// An identifier with no host can match no host mapping.
			return Optional.empty();
		}
		for (DatabaseTenantMapping mapping : mappings) {
			RequestMapper mapper = mapper(mapping);
			// Request mapper hosts are held lower-cased, so the host is lower-cased before the
			// lookup.
			if (mapper != null && mapper.isHostMapping() && !mapper.isBasePathMapping() && mapper.hosts().contains(host.toLowerCase())) {
				return Optional.of(mapping);
			}
		}
		return Optional.empty();
	}

	private static RequestMapper mapper(DatabaseTenantMapping mapping) {
		// A mapping with no database mapping, or one with no mapper, never matches.
		return mapping.databaseMapping() == null ? null : mapping.databaseMapping().mapper();
	}

	private final List<DatabaseTenantMapping> mappings;
}
