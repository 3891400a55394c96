/*
 * Carries the settings for exporting a script's results, set through a Builder whose build()
 * copies all sixteen values into final fields. The builder's defaults describe comma-delimited CSV
 * in UTF-8 with a header row, values enclosed in double quotes and lines ended by a newline, while
 * the other flags start false and the names start null. Nothing is validated, so any combination,
 * including null delimiters or encodings, is passed on as given.
 */
package oracle.dbtools.rest.script.model;

/**
 * How the results of a script are exported: the format and its options.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class ExportDetails {

	/**
	 * Private, so instances come only from Builder.build(); values are read at that call, and
	 * later changes to the builder do not affect a built instance.
	 */
	private ExportDetails(Builder builder) {
		this.compressed = builder.compressed;
		this.dataName = builder.dataName;
		this.delimiter = builder.delimiter;
		this.deployCloud = builder.deployCloud;
		this.encoding = builder.encoding;
		this.format = builder.format;
		this.header = builder.header;
		this.insertCommit = builder.insertCommit;
		this.leftEnclosure = builder.leftEnclosure;
		this.lineTerminator = builder.lineTerminator;
		this.queryName = builder.queryName;
		this.querySaved = builder.querySaved;
		this.rightEnclosure = builder.rightEnclosure;
		this.rowInterval = builder.rowInterval;
		this.separateDataFile = builder.separateDataFile;
		this.tableName = builder.tableName;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String dataName() {
		return dataName;
	}

	public String delimiter() {
		return delimiter;
	}

	public String encoding() {
		return encoding;
	}

	/**
	 * @return the name of the format, such as "csv"
	 */
	public String format() {
		return format;
	}

	/**
	 * True unless the builder was told otherwise, so a header row is the default.
	 */
	public boolean header() {
		return header;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isDeployCloud() {
		return deployCloud;
	}

	public boolean isInsertCommit() {
		return insertCommit;
	}

	public boolean isQuerySaved() {
		return querySaved;
	}

	/**
	 * The left and right enclosures are kept apart so they may differ; both default to a double
	 * quote.
	 */
	public String leftEnclosure() {
		return leftEnclosure;
	}

	public String lineTerminator() {
		return lineTerminator;
	}

	public String queryName() {
		return queryName;
	}

	public String rightEnclosure() {
		return rightEnclosure;
	}

	/**
	 * @return the number of rows after which a commit is written, null when not given
	 */
	public Integer rowInterval() {
		// Boxed so that no interval, null, stays distinct from an interval of 0.
		return rowInterval;
	}

	public boolean separateDataFile() {
		return separateDataFile;
	}

	public String tableName() {
		return tableName;
	}

	public static class Builder {

		/**
		 * A builder can be reused; each call gives a new instance with the builder's current
		 * values.
		 */
		public ExportDetails build() {
			return new ExportDetails(this);
		}

		public Builder compressed(boolean compressed) {
			this.compressed = compressed;
			return this;
		}

		public Builder dataName(String dataName) {
			this.dataName = dataName;
			return this;
		}

		public Builder delimiter(String delimiter) {
			this.delimiter = delimiter;
			return this;
		}

		public Builder deployCloud(boolean deployCloud) {
			this.deployCloud = deployCloud;
			return this;
		}

		public Builder encoding(String encoding) {
			this.encoding = encoding;
			return this;
		}

		public Builder format(String format) {
			this.format = format;
			return this;
		}

		public Builder header(boolean header) {
			this.header = header;
			return this;
		}

		public Builder insertCommit(boolean insertCommit) {
			this.insertCommit = insertCommit;
			return this;
		}

		public Builder leftEnclosure(String leftEnclosure) {
			this.leftEnclosure = leftEnclosure;
			return this;
		}

		public Builder lineTerminator(String lineTerminator) {
			this.lineTerminator = lineTerminator;
			return this;
		}

		public Builder queryName(String queryName) {
			this.queryName = queryName;
			return this;
		}

		public Builder querySaved(boolean querySaved) {
			this.querySaved = querySaved;
			return this;
		}

		public Builder rightEnclosure(String rightEnclosure) {
			this.rightEnclosure = rightEnclosure;
			return this;
		}

		/**
		 * Accepts null, which clears an interval given earlier.
		 */
		public Builder rowInterval(Integer rowInterval) {
			this.rowInterval = rowInterval;
			return this;
		}

		public Builder separateDataFile(boolean separateDataFile) {
			this.separateDataFile = separateDataFile;
			return this;
		}

		public Builder tableName(String tableName) {
			this.tableName = tableName;
			return this;
		}

		/**
		 * Field initialisers below are the defaults every export starts from; a setter replaces
		 * one default without touching the others.
		 */
		private boolean compressed;
		private String dataName;
		private String delimiter = ",";
		private boolean deployCloud;
		private String encoding = "UTF-8";
		private String format = "csv";
		private boolean header = true;
		private boolean insertCommit;
		private String leftEnclosure = "\"";
		private String lineTerminator = "\n";
		private String queryName;
		private boolean querySaved;
		private String rightEnclosure = "\"";
		/**
		 * Left null unless set, where a primitive int would default to 0.
		 */
		private Integer rowInterval;
		private boolean separateDataFile;
		/**
		 * Names such as the table name have no default and build as null when never set.
		 */
		private String tableName;
	}

	private final boolean compressed;
	private final String dataName;
	private final String delimiter;
	private final boolean deployCloud;
	private final String encoding;
	private final String format;
	private final boolean header;
	private final boolean insertCommit;
	private final String leftEnclosure;
	private final String lineTerminator;
	private final String queryName;
	private final boolean querySaved;
	private final String rightEnclosure;
	private final Integer rowInterval;
	private final boolean separateDataFile;
	private final String tableName;
}
