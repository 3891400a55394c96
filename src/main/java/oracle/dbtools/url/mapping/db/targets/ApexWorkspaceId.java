/*
 * Pairs a data source identifier with a workspace number so that both act together as one
 * SchemaIdentifier: id() gives the number, and schema() gives the schema name read from the
 * identifier. Equality and hashing use both values.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaIdentifier;

/**
 * The APEX workspace of a schema: the schema and the workspace's numeric identifier.
 */
public final class ApexWorkspaceId implements SchemaIdentifier {

	public ApexWorkspaceId(DataSourceIdentifier schema, BigInteger workspaceId) {
		this.schema = schema;
		this.workspaceId = workspaceId;
	}

	@Override
	public BigInteger id() {
		return workspaceId;
	}

	@Override
	public String schema() {
		// Only the schema name is exposed, but the whole identifier still counts in equals, so the
		// same schema name on two data sources stays distinct.
		return schema.schema();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ApexWorkspaceId)) {
			return false;
		}
		ApexWorkspaceId other = (ApexWorkspaceId) obj;
		return Objects.equals(schema, other.schema) && Objects.equals(workspaceId, other.workspaceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schema, workspaceId);
	}

	@Override
	public String toString() {
		return "ApexWorkspaceId [" + schema + ", " + workspaceId + "]";
	}

	private final DataSourceIdentifier schema;
	private final BigInteger workspaceId;
}
