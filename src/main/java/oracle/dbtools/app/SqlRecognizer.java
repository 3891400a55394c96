package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * What a SQL or PL/SQL text refers to, read off its parse tree: the select list items, the text
 * of the parts of a given kind and the database objects it names.
 */
public class SqlRecognizer {
	private final Parsed target;

	public SqlRecognizer(String input) {
		// The cast only selects the constructor overload.
		target = new Parsed(input, Lexer.parse(input), SqlEarley.getInstance(), (String[]) null);
	}

	/**
	 * The text of a node as written in the input.
	 */
	private String text(ParseNode n) {
		// n.to is exclusive and the node must span at least one token. The substring runs from the
		// first token's start to the last token's end, so spaces and comments between tokens stay
		// as written.
		List<LexerToken> src = target.getSrc();
		return target.getInput().substring(src.get(n.from).begin, src.get(n.to - 1).end);
	}

	/**
	 * Tables, views and program units the text names (in FROM clauses, as DML targets and as
	 * called functions and procedures), by token position, as written: "scott.emp", "pkg.proc".
	 */
	public Map<Integer, String> getObjectReferences() {
		Map<Integer, String> ret = new TreeMap<Integer, String>();
		for (ParseNode n : target.getRoot().descendants()) {
			// Empty nodes span no token, and text() cannot read them.
			if (n.from == n.to) {
				continue;
			}
			ParseNode parent = n.parent();
			boolean table = n.contains("table_name");
			boolean unit = n.contains("func_name") && parent != null
					&& (parent.contains("function_call") || parent.contains("call_stmt"));
			if (table || unit) {
				// Keyed by the first token, so when two matching nodes start at the same token,
				// only the one visited last is kept.
				ret.put(n.from, text(n));
			}
		}
		return ret;
	}

	/**
	 * The items of the select list of the (first) outermost query, as written.
	 */
	public static List<String> getColumns(String query) {
		SqlRecognizer r = new SqlRecognizer(query);
		List<String> ret = new ArrayList<String>();
		for (ParseNode n : r.target.getRoot().descendants()) {
			if (n.contains("select_list")) {
				r.items(n, ret);
				// Only the first select list reached in the walk is read; items() descends into
				// that list's own nested lists.
				break;
			}
		}
		return ret;
	}

	private void items(ParseNode list, List<String> ret) {
		List<ParseNode> kids = list.children();
		// The list is left-recursive, list ',' item: "a, b, c" is ((a, b), c), which yields [a, b,
		// c] in order.
		if (kids.size() == 3 && kids.get(0).contains("select_list")) {
			items(kids.get(0), ret);
			ret.add(text(kids.get(2)));
			return;
		}
		ret.add(text(list));
	}

	/**
	 * The text of every part recognized as the grammar symbol, such as "from_clause", in order of
	 * position.
	 */
	public static List<String> getList(String query, String symbol) {
		SqlRecognizer r = new SqlRecognizer(query);
		List<String> ret = new ArrayList<String>();
		for (ParseNode n : r.target.getRoot().descendants()) {
			// Skips empty nodes, which text() cannot read.
			if (n.from < n.to && n.contains(symbol)) {
				ret.add(r.text(n));
			}
		}
		return ret;
	}
}
