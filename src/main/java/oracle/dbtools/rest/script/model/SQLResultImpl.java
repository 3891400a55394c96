/*
 * Holds what one statement gave, filled in through Builder and fixed at build. The constructor
 * derives the state: a resultState that was set wins, otherwise a throwable means FAILED and no
 * throwable means SUCCESSFUL. close releases the result set and then the statement that owns it,
 * so a caller that builds a result with an owner hands that statement to the result to close.
 */
package oracle.dbtools.rest.script.model;

import java.sql.ResultSet;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * <em>Immutable</em> {@link SQLResult}.
 */
public class SQLResultImpl implements SQLResult {

	/**
	 * Whether the statement ran: a result with a throwable is FAILED unless set otherwise.
	 */
	public enum ResultState {
		FAILED, SUCCESSFUL
	}

	private SQLResultImpl(Builder builder) {
		this.callResults = builder.callResults;
		this.dmlResults = builder.dmlResults;
		this.paginationState = builder.paginationState;
		this.resultOwner = builder.resultOwner;
		this.resultSet = builder.resultSet;
		this.throwable = builder.throwable;
		// With no resultState set, a throwable gives FAILED and a null throwable gives SUCCESSFUL;
		// a resultState of SUCCESSFUL set alongside a throwable stays SUCCESSFUL, because a state
		// that was set is never overridden.
		this.resultState = builder.resultState != null ? builder.resultState
				: (builder.throwable != null ? ResultState.FAILED : ResultState.SUCCESSFUL);
	}

	@Override
	public void close() {
		// the rows are closed before the statement that owns them
		Closeables.close(resultSet, resultOwner);
	}

	@Override
	public BindableCallResults getCallResult() {
		return callResults;
	}

	@Override
	public PaginationState getPaginationState() {
		return paginationState;
	}

	@Override
	public ResultSet getResultSet() {
		return resultSet;
	}

	@Override
	public Throwable getThrowable() {
		return throwable;
	}

	public static class Builder {

		/**
		 * Each call makes a new result from the builder's current fields. Results built from one
		 * builder hold the same result set and owner, so closing one of them closes what the
		 * others hold.
		 */
		public SQLResult build() {
			return new SQLResultImpl(this);
		}

		public Builder callResults(BindableCallResults callResults) {
			this.callResults = callResults;
			return this;
		}

		public Builder dmlResults(int[] dmlResults) {
			this.dmlResults = dmlResults;
			return this;
		}

		public Builder paginationState(PaginationState paginationState) {
			this.paginationState = paginationState;
			return this;
		}

		/**
		 * @param resultOwner the statement the results come from, closed with the result
		 */
		public Builder resultOwner(AutoCloseable resultOwner) {
			this.resultOwner = resultOwner;
			return this;
		}

		public Builder resultSet(ResultSet resultSet) {
			this.resultSet = resultSet;
			return this;
		}

		public Builder resultState(ResultState resultState) {
			this.resultState = resultState;
			return this;
		}

		public Builder throwable(Throwable throwable) {
			this.throwable = throwable;
			return this;
		}

		private BindableCallResults callResults;
		private int[] dmlResults;
		private PaginationState paginationState;
		private AutoCloseable resultOwner;
		private ResultSet resultSet;
		/**
		 * Null unless set, which lets the constructor derive the state from the throwable.
		 */
		private ResultState resultState;
		private Throwable throwable;
	}

	private final BindableCallResults callResults;
	private final int[] dmlResults;
	private final PaginationState paginationState;
	private final AutoCloseable resultOwner;
	private final ResultSet resultSet;
	private final ResultState resultState;
	private final Throwable throwable;
}
