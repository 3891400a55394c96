package oracle.dbtools.parser.plsql;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.arbori.util.Service;
import oracle.dbtools.parser.Cell;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.RecognizedRule;
import oracle.dbtools.util.Messages;

/**
 * Where and why an input is not recognized: the first token that no rule could take, with the
 * symbols expected there.
 */
public class SyntaxError {
	/**
	 * 1-based line and 0-based column of the offending token.
	 */
	public int line;
	public int offset;
	/**
	 * Character span of the offending token; both are the input length at the end of input.
	 */
	public int begin;
	public int end;
	/**
	 * Token index where recognition stopped.
	 */
	public int pos;
	/**
	 * The offending text, or null at the end of input.
	 */
	public String token;
	/**
	 * Terminals and rule names expected at pos.
	 */
	public List<String> expected = new LinkedList<String>();
	private final String input;
	private final String marker;
	private final String messageKey;
	private final Earley earley;
	private final Matrix matrix;

	private SyntaxError(String input, int pos, List<LexerToken> src, Earley earley, Matrix matrix, String marker, String messageKey) {
		this.input = input;
		this.pos = pos;
		this.earley = earley;
		this.matrix = matrix;
		this.marker = marker;
		this.messageKey = messageKey;
		// At the end of input there is no token, so the span collapses to the input length and
		// token stays null.
		if (pos < src.size()) {
			begin = src.get(pos).begin;
			end = src.get(pos).end;
			token = src.get(pos).content;
		} else {
			begin = input.length();
			end = input.length();
		}
		line = 1;
		int lineStart = 0;
		// Counts the line breaks before the token to get its 1-based line. lineStart ends just
		// past the last break, so begin minus lineStart is the 0-based column.
		for (int i = 0; i < begin && i < input.length(); i++) {
			if (input.charAt(i) == '\n') {
				line++;
				lineStart = i + 1;
			}
		}
		offset = begin - lineStart;
		Set<String> terminals = new TreeSet<String>();
		Set<String> others = new TreeSet<String>();
		for (long p : earley.predict(pos, matrix)) {
			int s = Service.lX(p);
			String name = earley.allSymbols[s];
			if (earley.isTerminal(s)) {
				terminals.add(name);
			} else if (!name.contains("[")) {
				others.add(name);
			}
		}
		// Terminals come first and rule names after them, each group in sorted order.
		expected.addAll(terminals);
		expected.addAll(others);
	}

	public static SyntaxError checkSyntax(String input, String[] roots, List<LexerToken> src, Earley earley, Matrix matrix) {
		return checkSyntax(input, roots, src, earley, matrix, "^^^", "SyntaxError_DetailedMessage");
	}

	/**
	 * @param roots      symbols the whole input may be recognized as
	 * @param marker     drawn under the offending token in the detailed message
	 * @param messageKey bundle key of the detailed message's pattern
	 * @return null when the input is recognized as one of the roots, or has no tokens
	 */
	public static SyntaxError checkSyntax(String input, String[] roots, List<LexerToken> src, Earley earley, Matrix matrix,
			String marker, String messageKey) {
		// An empty token list is never reported as an error.
		if (src.size() == 0) {
			return null;
		}
		for (String root : roots) {
			int s = earley.getSymbol(root);
			if (0 <= s && matrix.recognizes(0, src.size(), s)) {
				return null;
			}
		}
		return new SyntaxError(input, matrix.lastRecognized(), src, earley, matrix, marker, messageKey);
	}

	public String getMessage() {
		if (token == null) {
			return "Syntax error at line " + line + ": unexpected end of input";
		}
		return "Syntax error at line " + line + ", column " + (offset + 1) + ": unexpected " + token;
	}

	/**
	 * The message with the offending line, the marker under the token and what was expected.
	 */
	public String getDetailedMessage() {
		// Subtracting the column from begin gives the start of the token's line.
		int lineStart = begin - offset;
		int lineEnd = input.indexOf('\n', lineStart);
		if (lineEnd < 0) {
			lineEnd = input.length();
		}
		// Carriage returns are dropped so that CRLF input leaves no stray character in the echoed
		// line.
		String code = input.substring(lineStart, lineEnd).replace("\r", "");
		StringBuilder pointer = new StringBuilder();
		for (int i = 0; i < offset; i++) {
			// Tabs before the token are copied, so the marker lines up under it whatever the tab
			// width.
			pointer.append(code.length() > i && code.charAt(i) == '\t' ? '\t' : ' ');
		}
		pointer.append(marker);
		StringBuilder exp = new StringBuilder();
		int i = 0;
		for (String s : expected) {
			// At most ten symbols are listed. On reaching the eleventh, ", ..." is appended and
			// the loop stops.
			if (10 <= i++) {
				exp.append(", ...");
				break;
			}
			// i has already been incremented here, so 1 < i means this is not the first symbol.
			if (1 < i) {
				exp.append(", ");
			}
			exp.append(s);
		}
		return Messages.format(messageKey, line, offset + 1, code, pointer.toString(), exp.toString());
	}

	/**
	 * The rules being recognized where parsing stopped, heaviest first: the longer the span a
	 * rule has recognized, the heavier it is.
	 *
	 * @param keywordsOnly keep only rules expecting a quoted terminal next
	 * @param prefix       when given, keep rules whose expected terminal starts with it
	 */
	public List<RecognizedRule> topNrules(int n, boolean keywordsOnly, String prefix) {
		Set<RecognizedRule> all = new TreeSet<RecognizedRule>();
		// Scans every cell ending at pos, from each possible start x.
		for (int x = 0; x <= pos; x++) {
			Cell cell = matrix.get(x, pos);
			if (cell == null) {
				continue;
			}
			for (int i = 0; i < cell.size(); i++) {
				Parser.Tuple t = earley.rules[cell.getRule(i)];
				int p = cell.getPosition(i);
				// A rule whose dot is at the end expects nothing more, so it cannot explain the
				// error.
				if (t.rhs.length <= p) {
					continue;
				}
				String[] rhs = new String[t.rhs.length];
				for (int j = 0; j < rhs.length; j++) {
					rhs[j] = earley.allSymbols[t.rhs[j]];
				}
				RecognizedRule rr = new RecognizedRule(earley, earley.allSymbols[t.head], rhs, p, x, pos,
						(pos - x + 1) * 1000000L + p);
				if (keywordsOnly && !rr.isKeyword()) {
					continue;
				}
				// The prefix is matched case-insensitively, after the opening quote of a keyword
				// terminal. Rules that are not keywords pass whatever the prefix.
				if (prefix != null && rr.isKeyword() && !rhs[p].toUpperCase().startsWith("'" + prefix.toUpperCase())) {
					continue;
				}
				all.add(rr);
			}
		}
		List<RecognizedRule> ret = new LinkedList<RecognizedRule>();
		for (RecognizedRule rr : all) {
			if (n <= ret.size()) {
				break;
			}
			ret.add(rr);
		}
		return ret;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
