/*
 * Formats SQL and PL/SQL by parsing the text once only to learn which tokens are keywords, then
 * writing the full token stream back out with the whitespace tokens dropped and spacing and line
 * breaks rebuilt. A keyword is a one-token leaf whose last grammar symbol is a quoted terminal,
 * matched to the written tokens by begin offset. While writing, a stack records what opened each
 * indent level, and a few flags track the previous word, an UPDATE or MERGE in progress and a WHEN
 * still waiting for its THEN. Case changes come from the options map.
 */
package oracle.dbtools.app;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Lays out SQL and PL/SQL text: each clause and statement on a line of its own, nested
 * parentheses and blocks indented, keywords and names in the case the options ask for. Comments
 * are kept.
 * <p>
 * Options: "kwCase" and "idCase" ({@link Case}, default UPPER and NoCaseChange), "identSpaces"
 * (Integer, spaces per indent level, default 3).
 */
public class Format {
	public enum Case {
		UPPER, lower, InitCap, NoCaseChange
	}

	/**
	 * format casts "identSpaces" to Number and "kwCase"/"idCase" to Case, so values of other types
	 * fail there; a null case option leaves the text unchanged.
	 */
	public Map<String, Object> options = new HashMap<String, Object>();

	public Format() {
		options.put("kwCase", Case.UPPER);
		options.put("idCase", Case.NoCaseChange);
		options.put("identSpaces", 3);
	}

	/**
	 * Sets the given options; the others keep their values.
	 */
	public void setOptions(Map<String, Object> options) {
		// A key mapped to null replaces its default rather than keeping it.
		this.options.putAll(options);
	}

	/**
	 * Keywords that start a line.
	 */
	private static final Set<String> lineStarts = new HashSet<String>();
	static {
		// A word here breaks a line only when the parse marks it as a keyword and none of the
		// exceptions in format applies.
		for (String k : new String[] { "SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "UNION", "INTERSECT", "MINUS",
				"CONNECT", "START", "VALUES", "SET", "INTO", "RETURNING", "DECLARE", "BEGIN", "EXCEPTION", "END", "ELSE",
				"ELSIF", "WHEN", "AND", "OR", "JOIN", "LEFT", "RIGHT", "FULL", "INNER", "CROSS", "NATURAL", "USING" }) {
			lineStarts.add(k);
		}
	}

	public String format(String input) throws IOException {
		SqlEarley earley = SqlEarley.getInstance();
		// all is the stream written out, and its whitespace tokens are skipped in the loop; src is
		// the list the parse tree indexes, so keywords are carried across by character offset, not
		// by list index.
		List<LexerToken> all = Lexer.parse(input, true);
		List<LexerToken> src = Lexer.parse(input);
		Parsed target = new Parsed(input, src, earley, (String[]) null);
		Set<Integer> keywords = new HashSet<Integer>(); // begin offsets of keyword tokens
		for (ParseNode n : target.getRoot().descendants()) {
			// Keeps leaves spanning exactly one token whose last symbol name starts with a quote,
			// so a name that merely spells a keyword is not recased or broken on.
			if (n.isLeaf() && n.to == n.from + 1 && 0 < n.getSymbols().length
					&& earley.allSymbols[n.getSymbols()[n.getSymbols().length - 1]].startsWith("'")) {
				keywords.add(src.get(n.from).begin);
			}
		}
		// Spaces per level; with 3 and depth 2, a line is indented by 6.
		int step = ((Number) options.get("identSpaces")).intValue();
		StringBuilder out = new StringBuilder();
		// what each open indent level was opened by: "(", BEGIN, LOOP, THEN, CASE, DECLARE or IS
		Deque<String> open = new ArrayDeque<String>();
		// Starts true so the first token is indented at depth 0; no newline is written before it
		// because last is still null.
		boolean newLine = true;
		LexerToken last = null;
		String lastWord = "";
		boolean inDml = false;
		boolean lastIsKeyword = false;
		boolean sawWhen = false;
		for (LexerToken t : all) {
			if (t.type == Token.WS) {
				continue;
			}
			String word = t.content.toUpperCase();
			boolean isKeyword = t.type == Token.IDENTIFIER && keywords.contains(t.begin);
			// Keeps together INSERT INTO, LEFT/OUTER JOIN, EXIT WHEN, CASE WHEN and CREATE OR, and
			// anything right after END or "(". SET breaks only inside UPDATE or MERGE, so a SET
			// elsewhere stays on its line.
			boolean breakBefore = last != null && isKeyword && lineStarts.contains(word) && !"END".equals(lastWord)
					&& !("INTO".equals(word) && "INSERT".equals(lastWord)) && !("SET".equals(word) && !inDml)
					&& !"(".equals(lastWord) && !("JOIN".equals(word) && isJoinWord(lastWord))
					&& !("WHEN".equals(word) && ("EXIT".equals(lastWord) || "CASE".equals(lastWord)))
					&& !("OR".equals(word) && "CREATE".equals(lastWord));
			// EXIT WHEN and CONTINUE WHEN open no branch, so they neither close the previous WHEN
			// level nor set sawWhen.
			if (isKeyword && "WHEN".equals(word) && !"EXIT".equals(lastWord) && !"CONTINUE".equals(lastWord)) {
				// a WHEN closes the branch of the WHEN before it
				if ("WHEN".equals(open.peek())) {
					open.poll();
				}
				sawWhen = true;
			}
			// depth is taken before this token pushes anything; closing tokens pop first and
			// recompute it, so they line up with their opener.
			int depth = open.size();
			// Pops a pending WHEN branch and then the block itself. In "CASE WHEN a THEN 1 END"
			// the stack is [WHEN, CASE] before END, so both go and END is written at depth 0.
			if (isKeyword && "END".equals(word) && !"END".equals(lastWord)) {
				if ("WHEN".equals(open.peek())) {
					open.poll();
				}
				open.poll();
				depth = open.size();
			} else if (")".equals(word) && "(".equals(open.peek())) {
				open.poll();
				depth = open.size();
			} else if (isKeyword && "BEGIN".equals(word) && ("DECLARE".equals(open.peek()) || "IS".equals(open.peek()))) {
				open.poll();
				depth = open.size();
			} else if (isKeyword && "ELSE".equals(word) && "WHEN".equals(open.peek())) {
				open.poll();
				depth = open.size();
				open.push("WHEN");
			} else if (isKeyword && "ELSIF".equals(word) && "THEN".equals(open.peek())) {
				open.poll();
				depth = open.size();
			} else if (isKeyword && ("EXCEPTION".equals(word) || "ELSE".equals(word) || "ELSIF".equals(word))) {
				depth = Math.max(0, depth - 1);
			}
			if (breakBefore || (last != null && newLine)) {
				out.append('\n');
				newLine = true;
			}
			if (newLine) {
				for (int i = 0; i < depth * step; i++) {
					out.append(' ');
				}
			} else if (last != null && needsSpace(last, lastIsKeyword, t)) {
				out.append(' ');
			}
			out.append(recase(t, isKeyword));
			// Forces a line break after a line comment, since a token appended to its line would
			// become part of the comment, and after ";".
			newLine = t.type == Token.LINE_COMMENT || ";".equals(word);
			if ("(".equals(word)) {
				open.push("(");
			} else if (isKeyword && ("BEGIN".equals(word) || "LOOP".equals(word) && !"END".equals(lastWord)
					|| "THEN".equals(word) || "CASE".equals(word) && !"END".equals(lastWord) || "DECLARE".equals(word))) {
				// the branch of a WHEN ends at the next WHEN, ELSE or END
				open.push("THEN".equals(word) && sawWhen ? "WHEN" : word);
				if ("THEN".equals(word)) {
					sawWhen = false;
				}
				newLine = !"CASE".equals(word);
			} else if (isKeyword && ("IS".equals(word) || "AS".equals(word)) && isUnitHeading(all, t)) {
				open.push("IS");
				newLine = true;
			} else if (isKeyword && ("EXCEPTION".equals(word) || "ELSE".equals(word) && !"CASE".equals(open.peek()))) {
				newLine = true;
			}
			// inDml stays true from UPDATE or MERGE until the next ";", which decides whether SET
			// breaks a line.
			if (isKeyword && ("UPDATE".equals(word) || "MERGE".equals(word))) {
				inDml = true;
			} else if (";".equals(word)) {
				inDml = false;
			}
			// Comments are not recorded as the previous word, so the rules that look one word back
			// see past them.
			if (t.type != Token.COMMENT && t.type != Token.LINE_COMMENT) {
				lastWord = word;
				lastIsKeyword = isKeyword;
			}
			last = t;
		}
		return out.append('\n').toString();
	}

	private static boolean isJoinWord(String word) {
		return "LEFT".equals(word) || "RIGHT".equals(word) || "FULL".equals(word) || "INNER".equals(word)
				|| "CROSS".equals(word) || "NATURAL".equals(word) || "OUTER".equals(word);
	}

	/**
	 * Whether the IS or AS at t ends the heading of a procedure, function or package.
	 */
	private static boolean isUnitHeading(List<LexerToken> all, LexerToken t) {
		// Walks back from t. "CREATE PROCEDURE p IS" reaches PROCEDURE and gives true; "CREATE
		// VIEW v AS SELECT" reaches VIEW first and gives false; reaching ";" or the start of the
		// text also gives false.
		for (int i = all.indexOf(t) - 1; 0 <= i; i--) {
			String w = all.get(i).content.toUpperCase();
			if (";".equals(w) || "VIEW".equals(w) || "TABLE".equals(w) || "TYPE".equals(w) || "CURSOR".equals(w)
					|| "SELECT".equals(w)) {
				return false;
			}
			if ("PROCEDURE".equals(w) || "FUNCTION".equals(w) || "PACKAGE".equals(w)) {
				return true;
			}
		}
		return false;
	}

	private static boolean needsSpace(LexerToken last, boolean lastIsKeyword, LexerToken t) {
		String l = last.content;
		String c = t.content;
		// No space around "." "%" "@", after "(", or before ")" "," ";". No space before "(" after
		// a name that is not a keyword, as in f(x), while IN (1, 2) keeps its space.
		if (".".equals(l) || ".".equals(c) || "(".equals(l) || ")".equals(c) || ",".equals(c) || ";".equals(c)
				|| "(".equals(c) && last.type == Token.IDENTIFIER && !lastIsKeyword || "%".equals(l) || "%".equals(c) || "@".equals(c) || "@".equals(l)) {
			return false;
		}
		// operators written as two characters stay together: := || <= >= <> != =>
		if (last.end == t.begin && last.type == Token.OPERATION && t.type == Token.OPERATION) {
			return false;
		}
		// A bind variable such as ":x" stays joined when it was written that way.
		if (":".equals(l) && t.type == Token.IDENTIFIER && last.end == t.begin) {
			return false;
		}
		return true;
	}

	/**
	 * Only identifier tokens are recased. Strings, numbers, operators and comments are written
	 * exactly as they appear in the input.
	 */
	private String recase(LexerToken t, boolean isKeyword) {
		if (t.type != Token.IDENTIFIER) {
			return t.content;
		}
		Case c = (Case) options.get(isKeyword ? "kwCase" : "idCase");
		if (c == null) {
			return t.content;
		}
		switch (c) {
		case UPPER:
			return t.content.toUpperCase();
		case lower:
			return t.content.toLowerCase();
		case InitCap:
			// InitCap uppercases only the first character: "emp_name" becomes "Emp_name".
			return t.content.isEmpty() ? t.content : t.content.substring(0, 1).toUpperCase() + t.content.substring(1).toLowerCase();
		default:
			return t.content;
		}
	}
}
