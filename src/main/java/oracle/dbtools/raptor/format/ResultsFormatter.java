package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The base of result formatters. {@link #print(ResultSet, int)} hands the result to the
 * formatter: {@link #start()}, then for each row {@link #startRow()}, {@link #printColumn} for
 * each column and {@link #endRow()}, then {@link #end()}. The export options are kept for the
 * formatters that use them.
 */
public abstract class ResultsFormatter implements IResultFormatter {

	/**
	 * The name of the format, for example "ansiconsole".
	 */
	protected final String _type;

	private final String mimeType;
	private final String ext;
	private ScriptRunnerContext scriptContext;
	private Connection connection;
	private OutputStream outputStream;
	private Writer outWriter;
	private final List<String> columnNames = new ArrayList<String>();
	private final List<Integer> columnTypes = new ArrayList<Integer>();

	/**
	 * Export defaults: header on, comma delimiter, double quotes on both sides, UTF-8.
	 */
	private boolean header = true;
	private String delimiter = ",";
	private String enclosureLeft = "\"";
	private String enclosureRight = "\"";
	private boolean separateDataFile;
	private String encode = "UTF-8";
	private boolean deployCloud;
	/**
	 * Defaults to the platform line separator.
	 */
	private String lineTerminator = System.lineSeparator();
	private String tableName;
	private String queryName;
	private boolean querySaved;
	private String dataName;
	private boolean commit;
	private int commitRows;

	protected ResultsFormatter(String type, String mimeType, String ext) {
		this._type = type;
		this.mimeType = mimeType;
		this.ext = ext;
	}

	public abstract void start() throws IOException;

	public abstract void startRow() throws IOException;

	public abstract void printColumn(Object col, int viewIndex, int modelIndex) throws IOException;

	public abstract void endRow() throws IOException;

	public abstract void end() throws IOException;

	/**
	 * Writes the result, at most maxRows rows (all rows for a negative number).
	 *
	 * @return the number of rows written
	 */
	public int print(ResultSet rs, int maxRows) throws SQLException, IOException {
		// Names and types are reloaded for each result, so one formatter can print several results
		// in turn.
		ResultSetMetaData metaData = rs.getMetaData();
		columnNames.clear();
		columnTypes.clear();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// The label is used, so a column alias becomes the name.
			columnNames.add(metaData.getColumnLabel(i));
			columnTypes.add(metaData.getColumnType(i));
		}
		start();
		int rows = 0;
		// The limit is checked before next(), so no row past it is fetched. maxRows 0 prints no
		// rows, but start() and end() still run.
		while ((maxRows < 0 || rows < maxRows) && rs.next()) {
			startRow();
			for (int i = 0; i < columnNames.size(); i++) {
				// Formatters without LOB support get every value as text.
				Object value = allowsLobs() ? rs.getObject(i + 1) : rs.getString(i + 1);
				// wasNull is asked after the get, as JDBC requires. The view and model index are
				// the same here.
				printColumn(rs.wasNull() ? null : value, i, i);
			}
			endRow();
			rows++;
		}
		// An exception from the result set or the formatter skips end().
		end();
		return rows;
	}

	@Override
	public String getType() {
		return _type;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String getExt() {
		return ext;
	}

	public int getColumnCount() {
		return columnNames.size();
	}

	/**
	 * The name of the column, counting from 0.
	 */
	public String getColumnName(int index) {
		return columnNames.get(index);
	}

	/**
	 * The SQL type (java.sql.Types) of the column, counting from 0.
	 */
	public int getDataType(int index) {
		return columnTypes.get(index);
	}

	public ScriptRunnerContext getScriptContext() {
		return scriptContext;
	}

	public void setScriptContext(ScriptRunnerContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public Writer getOutWriter() {
		return outWriter;
	}

	public void setOutWriter(Writer outWriter) {
		this.outWriter = outWriter;
	}

	/**
	 * True for a formatter that takes LOB values as they are; others get each value as text.
	 */
	public boolean allowsLobs() {
		return false;
	}

	/**
	 * True for a format the script runner uses itself but that is not offered for export.
	 */
	public boolean isInternalOnly() {
		return false;
	}

	/**
	 * True when the row limit of spooled output applies to this format.
	 */
	public Boolean isCandidateForSpoolMax() {
		return Boolean.FALSE;
	}

	/**
	 * Prepares an export: the options are set after this.
	 */
	public void startExport() {
		// Only the header flag is reset. The other options keep their last values.
		header = true;
	}

	public void isHeader(boolean header) {
		this.header = header;
	}

	public boolean isHeader() {
		return header;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getEnclosureLeft() {
		return enclosureLeft;
	}

	public String getEnclosureRight() {
		return enclosureRight;
	}

	public String getEncode() {
		return encode;
	}

	public String getLineTerminator() {
		return lineTerminator;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setEnclosureLeft(String enclosureLeft) {
		this.enclosureLeft = enclosureLeft;
	}

	public void setEnclosureRight(String enclosureRight) {
		this.enclosureRight = enclosureRight;
	}

	public void isSeparateDataFile(boolean separateDataFile) {
		this.separateDataFile = separateDataFile;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public void isDeployCloud(boolean deployCloud) {
		this.deployCloud = deployCloud;
	}

	public void setLineTerminator(String lineTerminator) {
		this.lineTerminator = lineTerminator;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * True for a format that can name the query it comes from.
	 */
	public boolean isQuerySupported() {
		return false;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	public void isQuerySaved(boolean querySaved) {
		this.querySaved = querySaved;
	}

	/**
	 * True for a format that names its data set.
	 */
	public boolean isDataNameSupported() {
		return false;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * True for a format that writes statements which can commit, such as inserts.
	 */
	public boolean isCommitSupported() {
		return false;
	}

	public void isCommit(boolean commit) {
		this.commit = commit;
	}

	public void setCommitRows(int commitRows) {
		this.commitRows = commitRows;
	}

	/**
	 * 0 when the options fit together; otherwise a number naming the problem.
	 */
	public int validateOptions() {
		// 1 means there is nowhere to write, because neither a stream nor a writer is set.
		if (outputStream == null && outWriter == null) {
			return 1;
		}
		return 0;
	}
}
