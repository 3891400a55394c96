/*
 * Wraps a data source identifier so that two mapped targets are equal, and hash the same, exactly
 * when their identifiers are; its text is the identifier's own.
 */
package oracle.dbtools.url.mapping.db;

import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Identifies the database a request was mapped to by the identifier of its pool and schema.
 */
public final class DatabaseURLMappingIdentifier implements URLMappingTargetIdentifier {

	public DatabaseURLMappingIdentifier(DataSourceIdentifier id) {
		// A null identifier is refused here, so equals, hashCode and toString never meet one.
		this.id = Objects.requireNonNull(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DatabaseURLMappingIdentifier)) {
			return false;
		}
		return id.equals(((DatabaseURLMappingIdentifier) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}

	private final DataSourceIdentifier id;
}
