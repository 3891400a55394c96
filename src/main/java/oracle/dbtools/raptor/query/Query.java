package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.utils.Version;

/**
 * A stored query: its SQL text, its bind variables and the lowest database version it runs on.
 */
public class Query {
	private String sql;
	/**
	 * Starts empty; setBinds replaces it with the caller's list itself.
	 */
	private List<Bind> binds = new ArrayList<Bind>();
	private Version minversion;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * The live list, not a copy, so changes through it change the query.
	 */
	public List<Bind> getBinds() {
		return binds;
	}

	public void setBinds(List<Bind> binds) {
		this.binds = binds;
	}

	public Version getMinversion() {
		return minversion;
	}

	public void setMinversion(Version minversion) {
		this.minversion = minversion;
	}
}
