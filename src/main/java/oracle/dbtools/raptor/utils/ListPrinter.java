/*
 * Formats the whole table into one buffer, writes it in one call encoded with the context's
 * encoding (UTF-8 without a context), then flushes. Row 0 is always the header row. Without a
 * context, headings are on, the separator is one space, and the given null text applies.
 */
package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows as a table of columns as wide as their widest value: the column names, a line of
 * dashes under each, then the values, separated by COLSEP. Numbers are aligned right. The table
 * ends with an empty line, unless ILISTPRINTER_MUTE_NEWLINE is set; HEADING OFF leaves out the
 * names and dashes.
 */
public class ListPrinter implements IListPrinter {

	private ScriptRunnerContext ctx;

	@Override
	public void setScriptContext(ScriptRunnerContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void print(OutputStream out, Connection conn, List<List<?>> data, int pagesize, String nullDisplay,
			List<Boolean> numberCol) throws IOException {
		if (data.isEmpty()) {
			return;
		}
		// A page size of 0 leaves out headings just as HEADING OFF does.
		boolean heading = pagesize != 0 && (ctx == null || !"OFF".equals(ctx.getProperty(ScriptRunnerContext.SETHEADING)));
		String colsep = ctx != null && ctx.getProperty(ScriptRunnerContext.SETCOLSEP) != null
				? ctx.getProperty(ScriptRunnerContext.SETCOLSEP).toString() : " ";
		String nullText = nullDisplay;
		// The null text passed in wins; SET NULL applies only when it is null or empty, and an
		// empty string is the last default.
		if ((nullText == null || nullText.isEmpty()) && ctx != null && ctx.getProperty(ScriptRunnerContext.SETNULL) != null) {
			nullText = ctx.getProperty(ScriptRunnerContext.SETNULL).toString();
		}
		if (nullText == null) {
			nullText = "";
		}
		List<?> header = data.get(0);
		int columns = header.size();
		int[] widths = new int[columns];
		// Without headings the header row is skipped, so a long column name cannot widen a column
		// whose values are shorter.
		for (int row = heading ? 0 : 1; row < data.size(); row++) {
			List<?> values = data.get(row);
			// Missing cells of a short row do not count toward the width; cells beyond the
			// header's count are ignored here and in line.
			for (int col = 0; col < columns && col < values.size(); col++) {
				widths[col] = Math.max(widths[col], text(values.get(col), nullText).length());
			}
		}
		StringBuilder sb = new StringBuilder();
		if (heading) {
			line(sb, header, widths, numberCol, colsep, nullText);
			for (int col = 0; col < columns; col++) {
				if (col > 0) {
					sb.append(colsep);
				}
				for (int i = 0; i < widths[col]; i++) {
					sb.append('-');
				}
			}
			sb.append('\n');
		}
		for (int row = 1; row < data.size(); row++) {
			line(sb, data.get(row), widths, numberCol, colsep, nullText);
		}
		// Only Boolean.TRUE mutes; any other value, such as the string "true", does not.
		boolean mute = ctx != null && Boolean.TRUE.equals(ctx.getProperty(ScriptRunnerContext.ILISTPRINTER_MUTE_NEWLINE));
		if (!mute) {
			sb.append('\n');
		}
		String encoding = ctx != null ? ctx.getEncoding() : "UTF-8";
		out.write(sb.toString().getBytes(encoding));
		out.flush();
	}

	private static String text(Object value, String nullText) {
		return value == null ? nullText : value.toString();
	}

	private static void line(StringBuilder sb, List<?> values, int[] widths, List<Boolean> numberCol, String colsep, String nullText) {
		StringBuilder line = new StringBuilder();
		for (int col = 0; col < widths.length; col++) {
			if (col > 0) {
				line.append(colsep);
			}
			String text = col < values.size() ? text(values.get(col), nullText) : "";
			boolean right = numberCol != null && col < numberCol.size() && Boolean.TRUE.equals(numberCol.get(col));
			int pad = widths[col] - text.length();
			if (right) {
				for (int i = 0; i < pad; i++) {
					line.append(' ');
				}
				line.append(text);
			} else {
				line.append(text);
				for (int i = 0; i < pad; i++) {
					line.append(' ');
				}
			}
		}
		int end = line.length();
		// Trailing blanks are cut from every line, so padding after a left-aligned last column
		// never shows.
		while (end > 0 && line.charAt(end - 1) == ' ') {
			end--;
		}
		sb.append(line, 0, end).append('\n');
	}
}
