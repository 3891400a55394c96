/*
 * Turns a list of script lines into ISQLCommand objects, one per call to next(), using a cursor
 * made of lineNo and column that each reader advances past the text it consumed. next() skips
 * blank, comment and REMARK lines, then picks a reader by the lowercased first word:
 * sqlplusCommandOfType, execute, plsqlBlock or sqlStatement. Each reader applies its own end rule
 * and builds its command through fill. SQL and PL/SQL results pass through remember, so a later
 * lone '/' yields a copy of the last one. The mysql flag, set only through the protected
 * constructor, adds '#' comments, DELIMITER lines and backslash escapes, and sends every command
 * to sqlStatement.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtResultType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * Splits a SQL*Plus script into its commands, as SQL*Plus reads it:
 * <ul>
 * <li>a SQL statement ends at a ';' outside quotes and comments, at a line holding only '/', or
 * at the end of the script; DESC[RIBE] also at the end of its line;</li>
 * <li>a PL/SQL block (BEGIN, DECLARE, or CREATE of a procedure, function, package, trigger, type,
 * library or Java source) ends at a line holding only '/', or at the end of the script;</li>
 * <li>a SQL*Plus command, such as SET or CONNECT, ends at the end of its line, a line ending in
 * " -" going on to the next;</li>
 * <li>a '/' alone on a line runs the last statement again;</li>
 * <li>comments, REMARK lines and blank lines between commands are skipped.</li>
 * </ul>
 * A line whose first word is none of these is an unknown command of one line.
 */
public class ScriptParser implements IScriptParser {

	/** SQL*Plus commands: full name, shortest abbreviation, subtype. */
	private static final Object[][] SQLPLUS_COMMANDS = {
			{ "set", 3, StmtSubType.G_S_SET },
			{ "show", 3, StmtSubType.G_S_SHOW },
			{ "prompt", 3, StmtSubType.G_S_PROMPT },
			{ "define", 3, StmtSubType.G_S_DEFINE },
			{ "undefine", 5, StmtSubType.G_S_UNDEFINE },
			{ "whenever", 8, StmtSubType.G_S_WHENEVER },
			{ "exit", 4, StmtSubType.G_S_EXIT },
			{ "quit", 4, StmtSubType.G_S_EXIT },
			{ "connect", 4, StmtSubType.G_S_CONNECT },
			{ "ddl", 3, StmtSubType.G_S_DDL },
			{ "start", 3, StmtSubType.G_S_START },
			{ "spool", 3, StmtSubType.G_S_SPOOL },
			{ "alias", 5, StmtSubType.G_S_ALIAS } };

	/**
	 * Object kinds that, after CREATE and any modifiers, make the statement a PL/SQL block ended
	 * by '/'.
	 */
	private static final String[] PLSQL_OBJECTS = { "procedure", "function", "package", "trigger", "type", "library", "java" };

	/**
	 * Words skipped between CREATE and the object kind, so that "create or replace editionable
	 * package" is still seen as a package.
	 */
	private static final String[] CREATE_MODIFIERS = { "or", "replace", "editionable", "noneditionable", "editioning",
			"and", "resolve", "compile", "noforce", "force", "if", "not", "exists" };

	/**
	 * Script lines without their line terminators; the parser reads them but never changes them.
	 */
	private final List<String> lines;

	/**
	 * When true, '#' starts a comment, DELIMITER lines change the terminator, a backslash escapes
	 * inside '...', q-quotes and '/' lines are not recognised, and every command is read as a SQL
	 * statement.
	 */
	private final boolean mysql;

	/**
	 * Index of the line next() reads from, counting from 0; equal to lines.size() once the script
	 * is used up.
	 */
	private int lineNo = 0;

	/**
	 * Offset in the current line where reading resumes; it is non-zero after a statement ended at
	 * a delimiter mid-line or a block comment closed mid-line, and nextLine resets it.
	 */
	private int column = 0;

	/**
	 * Statement terminator; only a mysql DELIMITER line changes it, and it may be several
	 * characters long, such as "//".
	 */
	private String delimiter = ";";

	/**
	 * Last SQL or PL/SQL command returned, the one a lone '/' repeats; null until one is read.
	 */
	private ISQLCommand lastExecutable;

	public ScriptParser(String script) {
		// A null script parses as an empty one and yields no commands.
		this(readLines(new StringReader(script == null ? "" : script)), false);
	}

	/**
	 * Reads the script as UTF-8; a null stream is an empty script.
	 */
	public ScriptParser(InputStream in) throws IOException {
		this(in == null ? new ArrayList<String>() : readLinesChecked(new InputStreamReader(in, StandardCharsets.UTF_8)), false);
	}

	public ScriptParser(Reader reader) throws IOException {
		this(readLinesChecked(reader), false);
	}

	/**
	 * Subclasses use this to turn on mysql mode; the list is kept as given rather than copied
	 * here.
	 */
	protected ScriptParser(List<String> lines, boolean mysql) {
		this.lines = lines;
		this.mysql = mysql;
	}

	/**
	 * Lets the String constructor declare no IOException: any that arises is rethrown unchecked.
	 */
	private static List<String> readLines(Reader reader) {
		try {
			return readLinesChecked(reader);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * BufferedReader.readLine strips \n, \r\n and \r, and the try-with-resources closes the given
	 * reader as well.
	 */
	protected static List<String> readLinesChecked(Reader reader) throws IOException {
		List<String> result = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(reader)) {
			String line;
			while ((line = in.readLine()) != null) {
				result.add(line);
			}
		}
		return result;
	}

	@Override
	public ISQLCommand next() {
		while (lineNo < lines.size()) {
			// Math.min keeps substring in range when column points past the end of a line.
			String rest = lines.get(lineNo).substring(Math.min(column, lines.get(lineNo).length()));
			String trimmed = rest.trim();
			// A line that starts with "--" (or with '#' in mysql mode) is dropped whole, whatever
			// follows on it.
			if (trimmed.isEmpty() || trimmed.startsWith("--") || mysql && trimmed.startsWith("#")) {
				nextLine();
				continue;
			}
			if (trimmed.startsWith("/*")) {
				skipBlockComment();
				continue;
			}
			String word = firstWord(trimmed);
			if (mysql) {
				// The match is case-insensitive because firstWord lowercases; "DELIMITER //" sets
				// "//" as the terminator, and a bare DELIMITER restores ";".
				if (word.equals("delimiter")) {
					String[] words = trimmed.split("\\s+");
					delimiter = words.length > 1 ? words[1] : ";";
					nextLine();
					continue;
				}
				return remember(sqlStatement(word));
			}
			// Only these two spellings are skipped; any other abbreviation of REMARK falls through
			// as an unknown command.
			if (word.equals("rem") || word.equals("remark")) {
				nextLine();
				continue;
			}
			if (trimmed.equals("/")) {
				// The start is taken before advancing, so the copy reports the '/' line itself;
				// with nothing remembered yet, the slash is ignored.
				int start = lineNo;
				nextLine();
				if (lastExecutable != null) {
					return copy(lastExecutable, start);
				}
				continue;
			}
			// "@file" is read as START; like all SQL*Plus commands it is not remembered, so a
			// later '/' does not rerun it.
			if (trimmed.startsWith("@")) {
				return sqlplusCommand(StmtSubType.G_S_START);
			}
			StmtSubType sqlplus = sqlplusSubType(word, trimmed);
			if (sqlplus != null) {
				if (word.startsWith("exec")) {
					return remember(execute());
				}
				return sqlplusCommand(sqlplus);
			}
			// Accepts exec, execu, execut and execute, because the word must be a prefix of
			// "execute" and at least four letters long; "executes" is rejected.
			if (word.startsWith("exec") && "execute".startsWith(word) && word.length() >= 4) {
				return remember(execute());
			}
			// PL/SQL is checked before plain SQL, so "create procedure" goes to plsqlBlock while
			// "create table" goes on to sqlStatement.
			if (isPlsqlStart(trimmed, word)) {
				return remember(plsqlBlock(word));
			}
			if (sqlSubType(word, trimmed) != null) {
				return remember(sqlStatement(word));
			}
			// Anything unrecognised is read as one line (plus " -" continuations) and is not
			// remembered.
			return sqlplusCommandOfType(StmtType.G_C_UNKNOWN, StmtSubType.G_S_UNKNOWN);
		}
		return null;
	}

	/**
	 * Only G_C_SQL and G_C_PLSQL commands replace lastExecutable; EXECUTE counts, because
	 * execute() returns G_C_PLSQL.
	 */
	private ISQLCommand remember(ISQLCommand cmd) {
		if (cmd != null && (cmd.getStmtType() == StmtType.G_C_SQL || cmd.getStmtType() == StmtType.G_C_PLSQL)) {
			lastExecutable = cmd;
		}
		return cmd;
	}

	private void nextLine() {
		lineNo++;
		column = 0;
	}

	private void skipBlockComment() {
		String line = lines.get(lineNo);
		int from = line.indexOf("/*", column) + 2;
		while (lineNo < lines.size()) {
			int end = lines.get(lineNo).indexOf("*/", from);
			if (end >= 0) {
				column = end + 2;
				if (lines.get(lineNo).substring(column).trim().isEmpty()) {
					nextLine();
				}
				return;
			}
			// An unclosed comment uses up the rest of the script.
			nextLine();
			from = 0;
		}
	}

	private static String firstWord(String text) {
		int end = 0;
		while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '$' || text.charAt(end) == '#')) {
			end++;
		}
		// When the text starts with no word character, that single character is returned, e.g.
		// "(select" gives "(". Locale.US keeps lowercasing independent of the default locale.
		return end == 0 ? text.substring(0, 1).toLowerCase(Locale.US) : text.substring(0, end).toLowerCase(Locale.US);
	}

	private static StmtSubType sqlplusSubType(String word, String trimmed) {
		if (word.equals("set")) {
			// The appended space keeps firstWord from reading an empty string; "set role all"
			// gives "role".
			String second = trimmed.length() > 3 ? firstWord(trimmed.substring(3).trim() + " ") : "";
			// SET TRANSACTION, SET ROLE and SET CONSTRAINT(S) are SQL, so null sends them on to
			// sqlSubType.
			if (second.equals("transaction") || second.equals("role") || second.startsWith("constraint")) {
				return null;
			}
		}
		for (Object[] command : SQLPLUS_COMMANDS) {
			String name = (String) command[0];
			// A word matches when it is a prefix of the full name and at least the minimum length:
			// "conn" gives CONNECT, "con" matches nothing, and "undef" gives UNDEFINE. The first
			// match in table order wins.
			if (word.length() >= (Integer) command[1] && name.startsWith(word)) {
				return (StmtSubType) command[2];
			}
		}
		return null;
	}

	private static boolean isPlsqlStart(String trimmed, String word) {
		if (word.equals("begin") || word.equals("declare")) {
			return true;
		}
		if (!word.equals("create")) {
			return false;
		}
		// Only the first line is split, on whitespace and '('. If CREATE OR REPLACE stands alone
		// on its line, the loop runs out and false is returned.
		String[] words = trimmed.toLowerCase(Locale.US).split("[\\s(]+");
		for (int i = 1; i < words.length; i++) {
			if (isOneOf(words[i], CREATE_MODIFIERS)) {
				continue;
			}
			// The first word that is not a modifier decides the result.
			return isOneOf(words[i], PLSQL_OBJECTS) || words[i].equals("source") && i + 1 < words.length && words[i + 1].equals("java");
		}
		return false;
	}

	private static boolean isOneOf(String word, String[] words) {
		for (String candidate : words) {
			if (candidate.equals(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The subtype and result of a SQL statement by its first words, or null when it is none.
	 */
	private static Object[] sqlSubType(String word, String trimmed) {
		// Only the first word is used; trimmed does not affect the result.
		switch (word) {
		case "select":
		case "(":
		case "values":
		case "show":
		case "desc":
		case "describe":
			return new Object[] { StmtSubType.G_S_SELECT, StmtResultType.G_R_QUERY };
		case "with":
			return new Object[] { StmtSubType.G_S_WITH, StmtResultType.G_R_QUERY };
		case "explain":
			return new Object[] { StmtSubType.G_S_EXPLAIN, StmtResultType.G_R_DDL };
		case "insert":
			return new Object[] { StmtSubType.G_S_INSERT, StmtResultType.G_R_DML };
		case "update":
			return new Object[] { StmtSubType.G_S_UPDATE, StmtResultType.G_R_DML };
		case "delete":
			return new Object[] { StmtSubType.G_S_DELETE, StmtResultType.G_R_DML };
		case "merge":
			return new Object[] { StmtSubType.G_S_MERGE, StmtResultType.G_R_DML };
		case "lock":
			return new Object[] { StmtSubType.G_S_LOCK, StmtResultType.G_R_DML };
		case "call":
			return new Object[] { StmtSubType.G_S_CALL, StmtResultType.G_R_PLSQL };
		case "create":
			return new Object[] { StmtSubType.G_S_CREATE, StmtResultType.G_R_DDL };
		case "alter":
			return new Object[] { StmtSubType.G_S_ALTER, StmtResultType.G_R_DDL };
		case "drop":
			return new Object[] { StmtSubType.G_S_DROP, StmtResultType.G_R_DDL };
		case "truncate":
			return new Object[] { StmtSubType.G_S_TRUNCATE, StmtResultType.G_R_DDL };
		case "rename":
			return new Object[] { StmtSubType.G_S_RENAME, StmtResultType.G_R_DDL };
		case "comment":
			return new Object[] { StmtSubType.G_S_COMMENT, StmtResultType.G_R_DDL };
		case "grant":
			return new Object[] { StmtSubType.G_S_GRANT, StmtResultType.G_R_DDL };
		case "revoke":
			return new Object[] { StmtSubType.G_S_REVOKE, StmtResultType.G_R_DDL };
		case "analyze":
		case "audit":
		case "noaudit":
		case "purge":
		case "flashback":
		case "use":
			return new Object[] { StmtSubType.G_S_ALTER, StmtResultType.G_R_DDL };
		case "commit":
			return new Object[] { StmtSubType.G_S_COMMIT, StmtResultType.G_R_TRANSACTION };
		case "rollback":
			return new Object[] { StmtSubType.G_S_ROLLBACK, StmtResultType.G_R_TRANSACTION };
		case "savepoint":
			return new Object[] { StmtSubType.G_S_SAVEPOINT, StmtResultType.G_R_TRANSACTION };
		// Outside mysql mode this is reached only for SET TRANSACTION, ROLE or CONSTRAINT(S),
		// because other SET lines are SQL*Plus commands.
		case "set":
			return new Object[] { StmtSubType.G_S_SET_TRANSACTION, StmtResultType.G_R_TRANSACTION };
		default:
			return null;
		}
	}

	/**
	 * A SQL*Plus command of one line, or more when a line ends in " -".
	 */
	private ISQLCommand sqlplusCommand(StmtSubType subType) {
		return sqlplusCommandOfType(StmtType.G_C_SQLPLUS, subType);
	}

	private ISQLCommand sqlplusCommandOfType(StmtType type, StmtSubType subType) {
		int start = lineNo;
		// Reading starts at column, so a command that follows a ';' on the same line is read from
		// there.
		StringBuilder text = new StringBuilder(lines.get(lineNo).substring(Math.min(column, lines.get(lineNo).length())).trim());
		nextLine();
		while ((text.toString().endsWith(" -") || text.toString().equals("-")) && lineNo < lines.size()) {
			text.setLength(text.length() - 1);
			text.append(lines.get(lineNo).trim());
			nextLine();
		}
		String sql = text.toString();
		// A trailing ';' is removed from sql but kept in the original text; PROMPT keeps it, since
		// there it is text to print.
		if (subType != StmtSubType.G_S_PROMPT && sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1).trim();
		}
		SQLCommand cmd = new SQLCommand(type, subType,
				type == StmtType.G_C_SQLPLUS ? StmtResultType.G_R_SQLPLUS : StmtResultType.G_R_UNKNOWN, true,
				Restricted.Level.NONE);
		return fill(cmd, sql, text.toString(), start, lineNo - 1);
	}

	/**
	 * EXEC[UTE] call: the call runs as the block BEGIN call; END;.
	 */
	private ISQLCommand execute() {
		int start = lineNo;
		ISQLCommand line = sqlplusCommandOfType(StmtType.G_C_PLSQL, StmtSubType.G_S_EXECUTE);
		String text = line.getSql();
		// Everything after the first space is the call: "exec p(1);" becomes "BEGIN p(1); END;",
		// because the line reader has already removed the ';'.
		int space = text.indexOf(' ');
		String call = space < 0 ? "" : text.substring(space + 1).trim();
		SQLCommand cmd = new SQLCommand(StmtType.G_C_PLSQL, StmtSubType.G_S_EXECUTE, StmtResultType.G_R_PLSQL, true,
				Restricted.Level.NONE);
		return fill(cmd, "BEGIN " + call + "; END;", line.getSQLOrig(), start, line.getEndLine());
	}

	/**
	 * A PL/SQL block, up to the line holding only '/'.
	 */
	private ISQLCommand plsqlBlock(String word) {
		int start = lineNo;
		StringBuilder text = new StringBuilder();
		// The first line is kept untrimmed from column; later lines are appended verbatim, blank
		// lines and semicolons included.
		text.append(lines.get(lineNo).substring(Math.min(column, lines.get(lineNo).length())));
		nextLine();
		int end = start;
		while (lineNo < lines.size()) {
			String line = lines.get(lineNo);
			// Quotes and comments are not tracked here, so any line holding only '/' ends the
			// block. The slash line is consumed but is not counted in end.
			if (line.trim().equals("/")) {
				nextLine();
				break;
			}
			text.append('\n').append(line);
			end = lineNo;
			nextLine();
		}
		String sql = stripTrailing(text.toString());
		StmtSubType subType = word.equals("begin") ? StmtSubType.G_S_BEGIN
				: word.equals("declare") ? StmtSubType.G_S_DECLARE : StmtSubType.G_S_CREATE_PLSQL;
		SQLCommand cmd = new SQLCommand(StmtType.G_C_PLSQL, subType,
				subType == StmtSubType.G_S_CREATE_PLSQL ? StmtResultType.G_R_DDL : StmtResultType.G_R_PLSQL, true,
				Restricted.Level.NONE);
		return fill(cmd, sql, sql, start, end);
	}

	/**
	 * A SQL statement, up to the statement delimiter outside quotes and comments, or a line
	 * holding only '/'; DESC[RIBE] up to the end of its line at most.
	 */
	private ISQLCommand sqlStatement(String word) {
		int start = lineNo;
		int end = lineNo;
		StringBuilder text = new StringBuilder();
		boolean first = true;
		boolean done = false;
		int state = 0; // 0 normal, 1 'quote', 2 "quote", 3 block comment, 4 q-quote
		char qClose = 0;
		while (!done && lineNo < lines.size()) {
			String line = lines.get(lineNo);
			// A '/' line ends the statement only when the statement has already begun on an
			// earlier line and no quote or comment is open.
			if (!first && state == 0 && line.trim().equals("/") && !mysql) {
				nextLine();
				break;
			}
			int i = first ? Math.min(column, line.length()) : 0;
			if (!first) {
				text.append('\n');
			}
			first = false;
			end = lineNo;
			while (i < line.length()) {
				char c = line.charAt(i);
				char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
				if (state == 0) {
					// The delimiter counts only in state 0, and it is not copied into the text.
					if (line.startsWith(delimiter, i)) {
						column = i + delimiter.length();
						// When the rest of the line is blank or a "--" comment, the cursor moves
						// on; otherwise "select 1 from dual; select 2 from dual" leaves column
						// after the ';' so that next() reads the second statement.
						if (line.substring(column).trim().isEmpty() || line.substring(column).trim().startsWith("--")) {
							nextLine();
						}
						done = true;
						break;
					}
					// The rest of the line is copied as a comment, so a ';' inside it does not end
					// the statement.
					if (c == '-' && next == '-' || mysql && c == '#') {
						text.append(line, i, line.length());
						i = line.length();
						continue;
					}
					if (c == '/' && next == '*') {
						state = 3;
						text.append("/*");
						i += 2;
						continue;
					}
					if (c == '\'') {
						char before = i > 0 ? Character.toLowerCase(line.charAt(i - 1)) : ' ';
						char beforeThat = i > 1 ? line.charAt(i - 2) : ' ';
						// A quote right after q or Q, where the q does not follow a letter or
						// digit, opens a q-quote; in "seq'" the 'e' prevents it.
						if (before == 'q' && !Character.isLetterOrDigit(beforeThat) && next != 0 && !mysql) {
							// Bracket openers close with their pair, as in q'[it's]', and any
							// other character closes with itself, as in q'#...#'.
							qClose = next == '[' ? ']' : next == '{' ? '}' : next == '(' ? ')' : next == '<' ? '>' : next;
							state = 4;
							// The opener is skipped together with the quote, so a self-closing
							// opener is not taken as its own closer.
							text.append(c).append(next);
							i += 2;
							continue;
						}
						state = 1;
					} else if (c == '"') {
						state = 2;
					}
				} else if (state == 1) {
					if (c == '\'') {
						// A doubled quote ('') is an escaped quote and keeps the string open.
						if (next == '\'') {
							text.append("''");
							i += 2;
							continue;
						}
						state = 0;
					} else if (c == '\\' && mysql && next != 0) {
						text.append(c).append(next);
						i += 2;
						continue;
					}
				} else if (state == 2) {
					if (c == '"') {
						state = 0;
					}
				} else if (state == 3) {
					if (c == '*' && next == '/') {
						state = 0;
						text.append("*/");
						i += 2;
						continue;
					}
				} else if (state == 4) {
					if (c == qClose && next == '\'') {
						state = 0;
						text.append(c).append(next);
						i += 2;
						continue;
					}
				}
				text.append(c);
				i++;
			}
			// Without a delimiter the statement goes on to the next line; DESC and DESCRIBE end
			// here outside mysql mode.
			if (!done) {
				nextLine();
				done = !mysql && (word.equals("desc") || word.equals("describe"));
			}
		}
		String sql = text.toString().trim();
		// The kind comes from the first word; words with no case below, reachable in mysql mode,
		// become G_S_UNKNOWN.
		Object[] kind = sqlSubType(word, sql.toLowerCase(Locale.US));
		if (kind == null) {
			kind = new Object[] { StmtSubType.G_S_UNKNOWN, StmtResultType.G_R_UNKNOWN };
		}
		SQLCommand cmd = new SQLCommand(StmtType.G_C_SQL, (StmtSubType) kind[0], (StmtResultType) kind[1], true,
				Restricted.Level.NONE);
		return fill(cmd, sql, sql, start, end);
	}

	private static String stripTrailing(String text) {
		int end = text.length();
		// Whitespace is judged by Character.isWhitespace at both ends; "\n begin\n end;\n "
		// becomes "begin\n end;".
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		int begin = 0;
		while (begin < end && Character.isWhitespace(text.charAt(begin))) {
			begin++;
		}
		return text.substring(begin, end);
	}

	private static ISQLCommand fill(SQLCommand cmd, String sql, String orig, int start, int end) {
		cmd.setSql(sql);
		cmd.setSQLOrig(orig);
		cmd.setModifiedSQL(sql);
		cmd.setStartLine(start);
		// The end line never comes before the start line.
		cmd.setEndLine(Math.max(start, end));
		return cmd;
	}

	private static ISQLCommand copy(ISQLCommand source, int line) {
		SQLCommand cmd = new SQLCommand(source.getStmtType(), source.getStmtSubType(), source.getResultsType(),
				source.getExecutable(), source.getRestrictedLevel());
		// The copy keeps the source's text, types, executable flag and restricted level, but both
		// its start and end lines are the '/' line.
		return fill(cmd, source.getSql(), source.getSQLOrig(), line, line);
	}
}
