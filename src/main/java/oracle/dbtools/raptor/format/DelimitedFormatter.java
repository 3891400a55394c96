package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Types;

/**
 * The delimited (csv) format: a line of column names when a header is asked for, then a line for
 * each row, its values separated by the delimiter. Text is put between the enclosures, an
 * enclosure within it doubled; numbers are written as they are and null as nothing.
 */
public class DelimitedFormatter extends ResultsFormatter {

	public static final String TYPE = "csv";

	public DelimitedFormatter() {
		super(TYPE, "text/csv", "csv");
	}

	@Override
	public void start() throws IOException {
		// A writer set by the caller wins. Otherwise the stream is wrapped in the export encoding.
		// The writer is flushed in end() but not closed.
		out = getOutWriter() != null ? getOutWriter() : new OutputStreamWriter(getOutputStream(), getEncode());
		if (isHeader()) {
			for (int i = 0; i < getColumnCount(); i++) {
				if (i > 0) {
					out.write(getDelimiter());
				}
				out.write(enclose(getColumnName(i)));
			}
			out.write(getLineTerminator());
		}
	}

	@Override
	public void startRow() throws IOException {
		// Reset for each row so that no delimiter comes before the first value.
		first = true;
	}

	@Override
	public void printColumn(Object col, int viewIndex, int modelIndex) throws IOException {
		if (!first) {
			out.write(getDelimiter());
		}
		first = false;
		// A null still gets its delimiter, which keeps columns aligned: a, null, b gives a,,b.
		if (col == null) {
			return;
		}
		// The SQL type is taken by model index. Numbers are written without enclosures.
		if (isNumber(getDataType(modelIndex))) {
			out.write(col.toString());
		} else {
			out.write(enclose(col.toString()));
		}
	}

	@Override
	public void endRow() throws IOException {
		out.write(getLineTerminator());
	}

	@Override
	public void end() throws IOException {
		out.flush();
	}

	private String enclose(String text) {
		String left = getEnclosureLeft() == null ? "" : getEnclosureLeft();
		String right = getEnclosureRight() == null ? "" : getEnclosureRight();
		// Doubling the right enclosure keeps it from ending the field, so a"b becomes "a""b". An
		// empty right enclosure leaves the text as it is.
		if (!right.isEmpty()) {
			text = text.replace(right, right + right);
		}
		return left + text + right;
	}

	private static boolean isNumber(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
		case Types.TINYINT:
			return true;
		default:
			return false;
		}
	}

	private boolean first;
	private Writer out;
}
