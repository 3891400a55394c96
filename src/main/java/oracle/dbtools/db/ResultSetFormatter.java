package oracle.dbtools.db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.raptor.format.ResultsFormatter;

/**
 * Writes query results through a result formatter, within the limits set for the whole program:
 * at most so many rows of a result, and so many lines of a long value.
 */
public class ResultSetFormatter {

	/**
	 * Integer.MAX_VALUE means no row limit. The field is volatile, so a limit set on one thread is
	 * seen by formatting on other threads.
	 */
	private static volatile int maxRows = Integer.MAX_VALUE;

	private static volatile int maxLines = Integer.MAX_VALUE;

	private ResultSetFormatter() {
	}

	public static void setMaxRows(int rows) {
		maxRows = rows;
	}

	public static void setMaxLines(int lines) {
		maxLines = lines;
	}

	/**
	 * Writes the result through the formatter, at most the maximum number of rows.
	 *
	 * @return the number of rows written
	 */
	public static int format(ResultsFormatter formatter, ResultSet rs) throws SQLException, IOException {
		// When there is no limit, the formatter is given -1 instead of Integer.MAX_VALUE.
		return formatter.print(rs, maxRows == Integer.MAX_VALUE ? -1 : maxRows);
	}
}
