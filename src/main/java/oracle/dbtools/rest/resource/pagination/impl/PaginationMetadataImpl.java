/*
 * A value object pairing a page limit with a pagination strategy. Equality and hashing use both
 * fields, so equal settings compare equal in maps and sets.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * <em>Immutable</em> {@link PaginationMetadata}.
 */
public class PaginationMetadataImpl implements PaginationMetadata {

	public PaginationMetadataImpl(long limit, PaginationStrategy type) {
		this.limit = limit;
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PaginationMetadataImpl)) {
			return false;
		}
		PaginationMetadataImpl other = (PaginationMetadataImpl) obj;
		return limit == other.limit && type == other.type;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares; a null strategy hashes as 0. For
		// example, limit 25 with no strategy gives 31 * 25 = 775.
		return 31 * Long.hashCode(limit) + (type == null ? 0 : type.hashCode());
	}

	@Override
	public long limit() {
		return limit;
	}

	@Override
	public String toString() {
		return "PaginationMetadataImpl [limit=" + limit + ", type=" + type + "]";
	}

	@Override
	public PaginationStrategy type() {
		return type;
	}

	private final long limit;
	private final PaginationStrategy type;
}
