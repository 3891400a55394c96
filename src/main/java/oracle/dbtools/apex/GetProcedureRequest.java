package oracle.dbtools.apex;

import java.sql.Connection;
import java.util.Objects;

/**
 * The key of a procedure in the procedure cache of {@link OWAProcedures}: the schema the name is
 * resolved in, the name as requested and the PL/SQL version. The connection only serves to load a
 * missing entry and takes no part in equality.
 */
public class GetProcedureRequest {

	public GetProcedureRequest(Connection conn, String jdbcSchema, String procedureName, String plsqlVersion) {
		this.conn = conn;
		this.jdbcSchema = jdbcSchema;
		this.procedureName = procedureName;
		this.plsqlVersion = plsqlVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GetProcedureRequest)) {
			return false;
		}
		GetProcedureRequest other = (GetProcedureRequest) obj;
		return Objects.equals(jdbcSchema, other.jdbcSchema) && Objects.equals(procedureName, other.procedureName)
				&& Objects.equals(plsqlVersion, other.plsqlVersion);
	}

	@Override
	public int hashCode() {
		// This hashes the same three fields that equals compares. The two must change together, or
		// cache lookups miss.
		return Objects.hash(jdbcSchema, procedureName, plsqlVersion);
	}

	@Override
	public String toString() {
		// plsqlVersion is left out, so two distinct keys can print alike.
		return jdbcSchema + ":" + procedureName;
	}

	final Connection conn;
	final String jdbcSchema;
	final String procedureName;
	final String plsqlVersion;
}
