package oracle.dbtools.lsp.commands;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A command shown above a statement of a document: "Run" executes the statement on the
 * document's connection; for a CONNECT command it opens and associates the connection. The
 * client sends it back as "`Run` `[from,to)` ``" with the statement's token span.
 */
public class CodeLens implements Jsonable {
	public static final String RUN = "Run";
	/**
	 * Rows a query shows at most.
	 */
	public static int maxRows = 50;

	public final ParseNode node;
	public final String name;
	private final BackgroundParser parser;

	public CodeLens(String name, ParseNode node, BackgroundParser parser) {
		this.name = name;
		this.node = node;
		this.parser = parser;
	}

	/**
	 * The token span, half-open, as the command argument carries it and find compares it: tokens 3
	 * to 9 give "[3,10)".
	 */
	private String span() {
		return "[" + node.from + "," + node.to + ")";
	}

	/**
	 * The lens with the name whose span argument is arg1, as "[3,10)".
	 *
	 * @throws IllegalArgumentException when there is none
	 */
	public static CodeLens find(CodeLens[] lenses, String name, String arg1, String arg2) {
		for (CodeLens l : lenses) {
			// Name and span must both match; arg2 is never compared and only shows in the error
			// message.
			if (l.name.equals(name) && l.span().equals(arg1)) {
				return l;
			}
		}
		throw new IllegalArgumentException("No code lens " + name + " " + arg1 + " " + arg2);
	}

	/**
	 * The i-th lens in document order.
	 */
	public static CodeLens rangedCommandAt(CodeLens[] lenses, int i) {
		// There is no bounds check: an i outside the array throws ArrayIndexOutOfBoundsException.
		return lenses[i];
	}

	public Range getRange() {
		return parser.nodeRange(node);
	}

	/**
	 * The statement's text, without the ';' or '/' ending a SQL statement.
	 */
	public String statement() {
		// node.to is exclusive, so the text ends at the end of token node.to - 1. The node must
		// hold at least one token.
		String text = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end).trim();
		// Every trailing ';' and '/' is stripped, so "select 1 from dual;\n/" becomes "select 1
		// from dual". A PL/SQL unit keeps them, because its final ';' belongs to the block.
		if (!node.contains("plsql_unit")) {
			while (text.endsWith(";") || text.endsWith("/")) {
				text = text.substring(0, text.length() - 1).trim();
			}
		}
		return text;
	}

	/**
	 * Runs the statement; returns the rows of a query, the count of changed rows, or the error.
	 */
	public String executeCommand() {
		String sql = statement();
		// The connection is opened in the server before it is associated, because
		// associateConnection accepts only a string the server already holds.
		if (node.contains("connect")) {
			String connStr = OracleDictionary.parseConnectCommand(sql);
			parser.languageServer.openConnection(connStr);
			parser.getRegistry().associateConnection(connStr);
			Object conn = parser.languageServer.getConnection(connStr);
			// A failed open is stored as its SQLException, so that message is returned instead of
			// "Connected".
			return conn instanceof SQLException ? ((SQLException) conn).getMessage() : "Connected";
		}
		Object conn = parser.getRegistry().getConnection();
		if (!(conn instanceof Connection)) {
			return "Not connected";
		}
		parser.languageServer.logStatement(sql);
		try (Statement stmt = ((Connection) conn).createStatement()) {
			// false means the statement produced no result set, so only its update count is
			// reported.
			if (!stmt.execute(sql)) {
				return stmt.getUpdateCount() + " rows affected";
			}
			StringBuilder sb = new StringBuilder();
			try (ResultSet rs = stmt.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				// The header holds the column labels, tab-separated, then a newline.
				for (int c = 1; c <= md.getColumnCount(); c++) {
					sb.append(c == 1 ? "" : "\t").append(md.getColumnLabel(c));
				}
				sb.append('\n');
				int rows = 0;
				// rows++ is tested only after rs.next() succeeds, so at most maxRows rows are
				// printed. A null value appears as "null".
				while (rs.next() && rows++ < maxRows) {
					for (int c = 1; c <= md.getColumnCount(); c++) {
						sb.append(c == 1 ? "" : "\t").append(rs.getString(c));
					}
					sb.append('\n');
				}
			}
			return sb.toString();
		} catch (SQLException e) {
			// SQL errors come back as the result text and are not thrown.
			return e.getMessage();
		}
	}

	@Override
	public String toJson() {
		// The argument reads "`Run` `[3,10)` ``", the form whose span find matches.
		return "{\"range\":" + getRange().toJson() + ",\"command\":{\"title\":\"" + name
				+ "\",\"command\":\"arbori.oneLinerCommand\",\"arguments\":[\"" + Util.sugarcoatText("`" + name + "` `" + span() + "` ``")
				+ "\"]}}";
	}
}
