/*
 * Holds six flags saying which parts of a script's results are written, each defaulting to true. A
 * Builder starts either from those defaults or from a copy of another ResponseFormat, changes some
 * flags and snapshots them in build(), so one builder can yield several formats.
 */
package oracle.dbtools.rest.script.model;

/**
 * <em>Immutable</em> {@link ResponseFormat}; by default every part is written.
 */
public class ResponseFormatImpl implements ResponseFormat {

	private ResponseFormatImpl(Builder builder) {
		this.binds = builder.binds;
		this.response = builder.response;
		this.result = builder.result;
		this.resultSetMetaData = builder.resultSetMetaData;
		this.statementInformation = builder.statementInformation;
		this.statementText = builder.statementText;
	}

	@Override
	public boolean getBinds() {
		return binds;
	}

	@Override
	public boolean getResponse() {
		return response;
	}

	@Override
	public boolean getResult() {
		return result;
	}

	@Override
	public boolean getResultSetMetaData() {
		return resultSetMetaData;
	}

	@Override
	public boolean getStatementInformation() {
		return statementInformation;
	}

	@Override
	public boolean getStatementText() {
		return statementText;
	}

	public static class Builder {

		/**
		 * Starts with every flag true.
		 */
		public Builder() {
		}

		/**
		 * @param existing the format whose settings the builder starts with
		 */
		public Builder(ResponseFormat existing) {
			this.binds = existing.getBinds();
			this.response = existing.getResponse();
			this.result = existing.getResult();
			this.resultSetMetaData = existing.getResultSetMetaData();
			this.statementInformation = existing.getStatementInformation();
			this.statementText = existing.getStatementText();
		}

		/**
		 * Each call makes a new instance from the builder's flags at that moment, so later setter
		 * calls do not change formats already built.
		 */
		public ResponseFormat build() {
			return new ResponseFormatImpl(this);
		}

		public Builder setBinds(boolean binds) {
			this.binds = binds;
			return this;
		}

		public Builder setResult(boolean result) {
			this.result = result;
			return this;
		}

		public Builder setResultSetMetaData(boolean resultSetMetaData) {
			this.resultSetMetaData = resultSetMetaData;
			return this;
		}

		public Builder setStatementInformation(boolean statementInformation) {
			this.statementInformation = statementInformation;
			return this;
		}

		public Builder setStatementText(boolean statementText) {
			this.statementText = statementText;
			return this;
		}

		/**
		 * With every flag starting true, new Builder().build() writes every part of the results.
		 */
		private boolean binds = true;
		private boolean response = true;
		private boolean result = true;
		private boolean resultSetMetaData = true;
		private boolean statementInformation = true;
		private boolean statementText = true;
	}

	private final boolean binds;
	private final boolean response;
	private final boolean result;
	private final boolean resultSetMetaData;
	private final boolean statementInformation;
	private final boolean statementText;
}
