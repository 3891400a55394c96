package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One token of the input: its text, its character span [begin,end) and its type.
 */
public class LexerToken {
	public String content;
	public int begin;
	public int end;
	public Token type;

	public LexerToken(String content, int begin, int end, Token type) {
		this.content = content;
		this.begin = begin;
		this.end = end;
		this.type = type;
	}

	/**
	 * A complete literal in plain quotes, such as 'abc' or 'it''s'.
	 */
	public boolean isStandardLiteral() {
		// Checks the quotes only, not the type: "''" is the empty literal, while a lone "'" is not
		// one.
		return 2 <= content.length() && content.charAt(0) == '\'' && content.charAt(content.length() - 1) == '\'';
	}

	/**
	 * A complete literal in alternative quoting, such as q'[it's]' or nq'{x}'.
	 */
	public boolean isAltLiteral() {
		String s = content;
		if (s.startsWith("n") || s.startsWith("N")) {
			s = s.substring(1);
		}
		// Five characters is the shortest form, q'[]'; the opening delimiter is at 2 and its
		// closing one just before the final quote.
		if (s.length() < 5 || (s.charAt(0) != 'q' && s.charAt(0) != 'Q') || s.charAt(1) != '\'') {
			return false;
		}
		if (s.charAt(s.length() - 1) != '\'') {
			return false;
		}
		return s.charAt(s.length() - 2) == closingDelimiter(s.charAt(2));
	}

	/**
	 * The delimiter that closes an alternative quote opened by c.
	 */
	static char closingDelimiter(char c) {
		switch (c) {
		case '[':
			return ']';
		case '{':
			return '}';
		case '(':
			return ')';
		case '<':
			return '>';
		default:
			// Any other delimiter closes itself, as in q'!x!'.
			return c;
		}
	}

	/**
	 * True for a literal, quoted name or comment that the input ends inside of.
	 */
	public boolean incomplete() {
		return type == Token.INCOMPLETE;
	}

	/**
	 * True when the character position lies inside a literal or quoted name, after its opening
	 * quote and before its closing one.
	 */
	public boolean posInsideLiteral(int pos) {
		if (type == Token.QUOTED_STRING || type == Token.DQUOTED_STRING || type == Token.BQUOTED_STRING) {
			// Both ends are strict, so the positions of the opening and closing quote are outside.
			return begin < pos && pos < end;
		}
		if (type == Token.INCOMPLETE && 0 < content.length() && "'\"`".indexOf(content.charAt(0)) >= 0) {
			// With no closing quote, the position at the end of the token still counts as inside.
			return begin < pos && pos <= end;
		}
		return false;
	}

	/**
	 * Splits str at each of the delimiter characters, like StringTokenizer; with returnDelims each
	 * delimiter is a piece of its own.
	 */
	public static ArrayList<String> split(String str, String delims, boolean returnDelims) {
		ArrayList<String> ret = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < str.length(); i++) {
			if (delims.indexOf(str.charAt(i)) >= 0) {
				// Adjacent delimiters give no empty piece: "a,,b" split at ',' is [a, b].
				if (start < i) {
					ret.add(str.substring(start, i));
				}
				if (returnDelims) {
					ret.add(str.substring(i, i + 1));
				}
				start = i + 1;
			}
		}
		if (start < str.length()) {
			ret.add(str.substring(start));
		}
		return ret;
	}

	public static List<LexerToken> parse(String input) {
		return Lexer.parse(input);
	}

	public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
		return Lexer.parse(input, keepWSandCOMMENTS);
	}

	public static List<LexerToken> parse(String input, String extraOper, int flags) {
		return Lexer.parse(input, false, flags, extraOper);
	}

	public static void print(List<LexerToken> src) {
		int i = 0;
		for (LexerToken t : src) {
			System.out.println(i++ + " " + t.toString());
		}
	}

	/**
	 * The token whose span holds the character position, that is begin <= pos < end, or the
	 * token ending right at pos; null when there is none.
	 */
	public static LexerToken getTokenAtCharOffset(List<LexerToken> src, int pos) {
		LexerToken ret = null;
		for (LexerToken t : src) {
			// A token holding pos wins over one that ends at pos; tokens are taken to be ordered
			// by position, and scanning stops after pos.
			if (t.begin <= pos && pos < t.end) {
				return t;
			}
			if (t.end == pos) {
				ret = t;
			}
			if (pos < t.begin) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Token index for a character position: the first token that ends at or after pos, so a
	 * token touching pos on its left counts; src.size() when all tokens end before pos.
	 */
	public static int char2lex(List<LexerToken> src, int pos) {
		return char2lex(src, pos, true);
	}

	/**
	 * @param leftNeighbour whether a token that ends exactly at pos is taken; otherwise the
	 *                      first token that ends after pos is.
	 */
	public static int char2lex(List<LexerToken> src, int pos, boolean leftNeighbour) {
		int i = 0;
		for (LexerToken t : src) {
			// Example: tokens [0,3) and [4,6); pos 3 gives 0 with leftNeighbour and 1 without; pos
			// 7 gives 2, the size.
			if (pos < t.end || (leftNeighbour && pos == t.end)) {
				return i;
			}
			i++;
		}
		return src.size();
	}

	@Override
	public String toString() {
		return "[" + begin + "," + end + ") " + content + "   <" + type + ">";
	}
}
