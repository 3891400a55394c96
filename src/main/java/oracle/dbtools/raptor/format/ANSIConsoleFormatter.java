/*
 * Turns query result rows into strings and prints them in pages through a shared IListPrinter.
 * Calls are expected in the order start, then for each row startRow, printColumn for each column
 * and endRow, then end. start resets the buffers and records column names and numeric flags.
 * endRow prints a page once enough rows are buffered. end prints the remaining rows and passes the
 * last row's values into the script context's column map. Numbers may follow a pattern taken from
 * the sql.format.full property; LOBs become text or uppercase hex, and cursors show as "Cursor".
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.SetPause;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.IListPrinter;
import oracle.dbtools.raptor.utils.ListPrinter;
import oracle.dbtools.raptor.utils.NLSUtils;
import oracle.dbtools.util.Logger;
import oracle.sql.NUMBER;

public class ANSIConsoleFormatter extends ResultsFormatter implements
		IContextAwareFormatter {

	public static final String TYPE = "ansiconsole";
	/**
	 * Buffered rows for the current page; printDataList puts colNames in front as the header and
	 * then clears the buffer.
	 */
	private List<List<?>> data = new ArrayList<List<?>>();
	/**
	 * startRow moves the current row here, so end can still find the last finished row.
	 */
	private ArrayList<String> lastRow = null;
	private ArrayList<String> currRow = null;
	private ArrayList<String> colNames;
	/**
	 * One flag per column, true when the SQL type code is 2 (java.sql.Types.NUMERIC).
	 */
	private ArrayList<Boolean> numberCol = new ArrayList<Boolean>();
	// true if data is printed
	boolean hasData = false;
	/**
	 * Static, so setContext and setListPrinter change the printer for every instance of this
	 * formatter.
	 */
	private static IListPrinter _listPrinter = new ListPrinter();
	private int _totalRows = 0;

	public ANSIConsoleFormatter() {
		super(TYPE, null, ".log");
	}

	@Override
	public void setContext(ScriptRunnerContext ctx) {
		_listPrinter.setScriptContext(ctx);
	}

	@Override
	public void setTableName(String tName) {
	}

	@Override
	public boolean allowsLobs() {
		return true;
	}

	@Override
	public void start() throws IOException {
		data.clear();
		lastRow = null;
		hasData = false;
		_totalRows = 0;
		colNames = new ArrayList();
		for (int i = 0; i < getColumnCount(); i++) {
			colNames.add(getColumnName(i));
			// use sql type
			numberCol.add(getDataType(i) == 2);
		}
		if (getPageSize() != 0) {// only add it if pagesize is going to be used
			getScriptContext().write("\n");
		}
	}

	@Override
	public void startRow() throws IOException {
		lastRow = currRow;
		currRow = new ArrayList<String>();
	}

	@Override
	public void printColumn(Object col, int viewIndex, int modelIndex)
			throws IOException {
		hasData = true;
		// The Oracle NUMBER becomes a BigDecimal so the Number branch below can format it; if
		// conversion fails, the original object is kept.
		if (col != null && col instanceof NUMBER) {
			try {
				col = ((NUMBER) col).bigDecimalValue();
			} catch (SQLException e) {
			}
		}
		String val = null;
		String[] formatterOptions = (String[]) getScriptContext().getProperty(
				"sql.format.full");
		String numFormat = null;
		// Options from index 3 onward, except those starting with "-config", are joined into the
		// number pattern; {a, b, c, "999.99"} gives "999.99". Null entries are skipped.
		if (formatterOptions != null && formatterOptions.length > 3) {
			String opts[] = new String[formatterOptions.length - 3];
			System.arraycopy(formatterOptions, 3, opts, 0,
					formatterOptions.length - 3);

			if (opts != null)
				for (String s : opts) {
					if (s != null && !s.startsWith("-config")) {
						numFormat = ((numFormat != null) ? numFormat
								: "") + s;
					}
				}
		}
		if (col instanceof Number) {
			if (numFormat != null) {
				// "default" groups thousands and keeps many fraction digits, so 1234567.5 prints
				// as 1,234,567.5 with the default locale's separators.
				if (numFormat.equalsIgnoreCase("default")) {
					DecimalFormat formatter = (DecimalFormat) NumberFormat
							.getInstance();
					formatter
							.applyPattern("###,###.###########################################################################");
					val = formatter.format((Number) col);
				} else {
					try {
						DecimalFormat formatter = (DecimalFormat) NumberFormat
								.getInstance();
						formatter.applyPattern(numFormat);
						val = formatter.format((Number) col);
					} catch (Exception e) {
						// A pattern that DecimalFormat rejects puts this text in the cell instead
						// of the value.
						val = "INVALID FORMAT";
					}
				}
			}
			// With no pattern, the value is formatted through NLSUtils.
			if (val == null || numFormat == null) {
				val = NLSUtils.format(getConnection(), col);
			}
			currRow.add(val);
		} else if (col instanceof Clob) {
			Integer size = null;
			if (getScriptContext() != null) {
				size = (Integer) getScriptContext().getProperty(
						"script.runner.setlong");
			}
			// The script.runner.setlong value, when present, limits how much of the CLOB is turned
			// into text.
			if (size != null) {
				val = DataTypesUtil.stringValue(col, getConnection(),
						size.intValue());
			} else {
				val = DataTypesUtil.stringValue(col, getConnection());
			}
			currRow.add(val);
		} else if (col instanceof Blob) {
			Integer size = null;
			if (getScriptContext() != null) {
				size = (Integer) getScriptContext().getProperty(
						"script.runner.setlong");
			}
			Blob bb = (Blob) col;
			String ss = null;
			if (bb != null) {
				byte[] bdata = null;
				try {
					// Blob positions start at 1. Without a limit, the whole length is read; the
					// bytes are shown as uppercase hex. After an SQLException, ss stays null.
					int printSize = (size != null ? size.intValue() : (int) bb
							.length());
					bdata = bb.getBytes(1, printSize);
					if (bdata == null) {
						ss = "";
					} else {
						ss = new String(ScriptUtils.bytesToHex(bdata))
								.toUpperCase();
					}
				} catch (SQLException e) {

					Logger.warn(this.getClass(), e);
				}
			}
			if (size != null) {
				val = DataTypesUtil.stringValue(ss, getConnection(),
						size.intValue());
			} else {
				val = DataTypesUtil.stringValue(ss, getConnection());
			}
			currRow.add(val);
		} else if (col instanceof ResultSet) {
			currRow.add("Cursor");
		} else {
			col = ScriptUtils.isNullToNull(col, _type);
			currRow.add(NLSUtils.format(getConnection(), col));
		}

	}

	@Override
	public void endRow() throws IOException {
		data.add(data.size(), currRow);
		int pagesize = getPageSize();
		// With page size 0 the check always holds, so each row is printed as soon as it ends, with
		// its own header.
		if (data.size() >= pagesize) {
			getOutputStream().flush();
			SetPause.directWriteOut(getScriptContext(), new OutputStreamWriter(
					getOutputStream()));
			printDataList(pagesize, "");
		}

	}

	@Override
	public void end() throws IOException {
		int pagesize = getPageSize();
		if (data != null && !data.isEmpty()) {
			getOutputStream().flush();
			SetPause.directWriteOut(getScriptContext(), new OutputStreamWriter(
					getOutputStream()));
		}

		// The mute flag is set only for this final print. The finally block restores the old
		// value, or removes the flag if it was absent.
		Boolean before = (Boolean) getScriptContext().getProperty(
				"ILISTPRINTER_MUTE_NEWLINE");
		try {
			getScriptContext().putProperty(
					"ILISTPRINTER_MUTE_NEWLINE", Boolean.TRUE);
			// This runs even with no buffered rows; printDataList then passes only the header row.
			printDataList(pagesize, "");
		} finally {
			// purposely, defaulting the mute so that it's no longer muted unless
			// deliberately set.
			if (before == null) {
				getScriptContext().removeProperty(
						"ILISTPRINTER_MUTE_NEWLINE");
			} else {
				getScriptContext().putProperty(
						"ILISTPRINTER_MUTE_NEWLINE", before);
			}
		}
		// The current row is used if it holds values; otherwise the row before it is used.
		ArrayList<String> lastData = null;
		if (currRow != null && !currRow.isEmpty()) {
			lastData = currRow;
		} else {
			lastData = lastRow;
		}
		if (getScriptContext() != null
				&& getScriptContext().getColumnMap() != null
				&& !getScriptContext().getColumnMap().isEmpty()
				&& colNames != null) {
			// Both arrays get a leading empty entry, so column i sits at index i+1.
			ArrayList<String> colNamesPlus1 = new ArrayList<String>();
			colNamesPlus1.add("");
			for (String colName : colNames) {
				colNamesPlus1.add(colName);
			}
			// With no rows, only names are sent. With rows, values are sent only when the last row
			// has as many cells as there are columns.
			if (hasData == false) {
				getScriptContext().updateColumn(
						colNamesPlus1.toArray(new String[colNamesPlus1.size()]),
						null, null);
			} else {
				if (lastData != null && getScriptContext() != null
						&& colNames.size() == lastData.size()) {
					ArrayList<String> lastDataPlus1 = new ArrayList<String>();
					lastDataPlus1.add("");
					for (String value : lastData) {
						lastDataPlus1.add(value);
					}
					getScriptContext().updateColumn(
							colNamesPlus1.toArray(new String[colNamesPlus1
									.size()]),
							lastDataPlus1.toArray(new String[lastDataPlus1
									.size()]), null);
				}
			}

		}

	}

	private void printDataList(int pagesize, String nullDisplay)
			throws IOException {
		// The count is taken before the header row is inserted, so it counts data rows only.
		_totalRows += data.size();

		data.add(0, colNames);
		_listPrinter.print(getOutputStream(), getConnection(), data, pagesize,
				nullDisplay, numberCol);
		data.clear();
	}

	/**
	 * A missing property (null unboxing) or a null context throws inside the try, and the page
	 * size falls back to 0.
	 */
	private int getPageSize() {
		int pagesize = 0;
		try {
			pagesize = (Integer) getScriptContext().getProperty(
					"script.runner.setpagesize");
		} catch (Exception e) {
			// do nothing
		}
		return pagesize;
	}

	/**
	 * Joins the list with the delimiter: ["a","b"] with "," gives "a,b"; a null or empty list
	 * gives "".
	 */
	public static String join(List<String> s, String delimiter) {
		if (s == null || s.isEmpty())
			return "";
		Iterator<String> iter = s.iterator();
		StringBuilder builder = new StringBuilder(iter.next());
		while (iter.hasNext()) {
			builder.append(delimiter).append(iter.next());
		}
		return builder.toString();
	}

	public static void setListPrinter(IListPrinter listprinter) {
		_listPrinter = listprinter;
	}

	@Override
	public boolean isInternalOnly() {
		return true;
	}

	@Override
	public Boolean isCandidateForSpoolMax() {
		return true;
	}
}
