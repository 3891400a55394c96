/*
 * Pairs a parsed command with a statement count, both fixed once built. The builder takes the
 * command when it is created and the count as an option. The count stays 0 when stmtCount is never
 * called, and the getters return what the builder held.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * <em>Immutable</em> {@link SQLCmd}.
 */
public class SQLCmdImpl implements SQLCmd {

	private SQLCmdImpl(Builder builder) {
		this.sqlCommand = builder.sqlCommand;
		this.stmtCount = builder.stmtCount;
	}

	@Override
	public ISQLCommand getSQLCommand() {
		return sqlCommand;
	}

	@Override
	public int getStmtCount() {
		return stmtCount;
	}

	@Override
	public String toString() {
		return "SQLCmdImpl [stmtCount=" + stmtCount + ", sqlCommand=" + sqlCommand + "]";
	}

	public static class Builder {

		public Builder(ISQLCommand sqlCommand) {
			this.sqlCommand = sqlCommand;
		}

		public SQLCmd build() {
			return new SQLCmdImpl(this);
		}

		public Builder stmtCount(int stmtCount) {
			this.stmtCount = stmtCount;
			return this;
		}

		private final ISQLCommand sqlCommand;
		/**
		 * Left at 0 unless stmtCount is called; build copies the number, so later changes to the
		 * builder do not reach a command already built.
		 */
		private int stmtCount;
	}

	private final ISQLCommand sqlCommand;
	private final int stmtCount;
}
