package oracle.dbtools.parser.plsql;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.arbori.util.Service;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.RuleTuple;

/**
 * Earley parser of SQL, PL/SQL and SQL*Plus statements, over the grammar in sql.grammar beside
 * this class. Reserved words are never taken as identifiers.
 */
public class SqlEarley extends Earley {
	public static final String grammarFile = "sql.grammar";

	/**
	 * Words that cannot name a column, table or variable.
	 */
	private static final String[] reservedWords = { "ALL", "ALTER", "AND", "ANY", "AS", "BEGIN", "BETWEEN", "BY", "CASE",
			"CHECK", "CLOSE", "CONNECT", "CONSTRAINT", "CREATE", "CROSS", "CURSOR", "DECLARE", "DEFAULT", "DELETE",
			"DISTINCT", "DROP", "ELSE", "ELSIF", "END", "EXCEPT", "EXCEPTION", "EXISTS", "EXIT", "FETCH", "FOR", "FOREIGN",
			"FROM", "FULL", "FUNCTION", "GOTO", "GROUP", "HAVING", "IF", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS",
			"JOIN", "LEFT", "LIKE", "LOOP", "MERGE", "MINUS", "NATURAL", "NOT", "NULL", "ON", "OPEN", "OR", "ORDER",
			"OUTER", "PACKAGE", "PRAGMA", "PRIMARY", "PRIOR", "PROCEDURE", "RAISE", "REFERENCES", "RETURN", "RETURNING",
			"RIGHT", "SELECT", "SET", "START", "TABLE", "THEN", "TRUNCATE", "UNION", "UNIQUE", "UPDATE", "USING",
			"VALUES", "VIEW", "WHEN", "WHERE", "WHILE", "WITH" };

	private final Set<Integer> reserved = new HashSet<Integer>();

	private static SqlEarley instance = null;

	/**
	 * The shared parser, made on first use.
	 */
	public static synchronized SqlEarley getInstance() {
		if (instance == null) {
			try {
				instance = new SqlEarley();
			} catch (IOException e) {
				// getInstance declares no checked exception, so a grammar that cannot be read
				// surfaces as an AssertionError. instance then stays null, and the next call tries
				// again.
				throw new AssertionError(e);
			}
		}
		return instance;
	}

	/**
	 * The parser for incomplete input, as typed in an editor. An Earley parser recognizes every
	 * prefix of a statement on its own, so this is the shared parser.
	 */
	public static SqlEarley partialRecognizer() {
		return getInstance();
	}

	public SqlEarley() throws IOException {
		super(getRules());
		setTopSymbols("sql_statements");
		for (String w : reservedWords) {
			// Keywords appear in the grammar as quoted symbols. A word the grammar never uses
			// gives a negative index and is skipped.
			int s = getSymbol("'" + w + "'");
			if (0 <= s) {
				reserved.add(s);
			}
		}
	}

	public static Set<RuleTuple> getRules() throws IOException {
		return Grammar.rules(Service.readFile(SqlEarley.class, grammarFile));
	}

	@Override
	protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
		// A token whose own symbol is reserved may never stand for an identifier. Every other case
		// falls through to the base rule.
		if (symbol == identifier && suspect != null && reserved.contains(suspect)) {
			return false;
		}
		return super.isIdentifier(y, src, symbol, suspect);
	}
}
