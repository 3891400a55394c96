package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits text into tokens, left to right. What the lexer recognizes besides identifiers,
 * numbers, operators and white space is set by the flag bits below.
 */
public class Lexer {
	/** 'literals', "quoted names", N'..' and q'[..]' literals */
	public static final int QUOTES = 1;
	/** SQL*Plus REM[ARK] and PRO[MPT] lines, taken as line comments */
	public static final int SQLPLUS_COMMENTS = 2;
	/** conditional compilation directives ($IF .. $THEN, $ELSE, $END, $ERROR .. $END) */
	public static final int MACROS = 4;
	/** a '-' ending a line continues a SQL*Plus command on the next line */
	public static final int LINE_CONTINUATION = 16;
	/** slash-star block comments */
	public static final int BLOCK_COMMENTS = 32;
	/** `back quoted` names and # line comments */
	public static final int BACKQUOTES = 256;

	/** quotes and block comments; -- line comments are always recognized */
	public static final int DEFAULT = QUOTES | BLOCK_COMMENTS;

	/**
	 * Each of these characters is a token of its own, so "::=" is three tokens; '#' ends no word
	 * once it has started.
	 */
	static final String operation = "(){}[]^-|!*+.><='\",;:%@?/\\#~";
	static final String ws = " \n\r\t\f";

	public static List<LexerToken> parse(String input) {
		return parse(input, false, DEFAULT, "");
	}

	public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
		return parse(input, keepWSandCOMMENTS, DEFAULT, "");
	}

	public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
		return parse(input, keepWSandCOMMENTS, flags, "");
	}

	/**
	 * The extra characters are operators too; a '`' among them opens back quoted names.
	 */
	public static List<LexerToken> parse(String input, String extraOper) {
		return parse(input, false, DEFAULT, extraOper);
	}

	public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags, String extraOper) {
		List<LexerToken> ret = new ArrayList<LexerToken>();
		String operators = operation + (extraOper == null ? "" : extraOper);
		// Back quotes are turned on by the flag or by a '`' among the extra operators; # line
		// comments need the flag.
		boolean backquotes = (flags & BACKQUOTES) != 0 || operators.indexOf('`') >= 0;
		int n = input.length();
		int pos = 0;
		boolean lineStart = true; // only white space seen on the current line so far
		while (pos < n) {
			char c = input.charAt(pos);
			int begin = pos;
			Token type;
			if (ws.indexOf(c) >= 0) {
				pos++;
				type = Token.WS;
			} else if (c == '/' && pos + 1 < n && input.charAt(pos + 1) == '*' && (flags & BLOCK_COMMENTS) != 0) {
				int close = input.indexOf("*/", pos + 2);
				pos = close < 0 ? n : close + 2;
				type = close < 0 ? Token.INCOMPLETE : Token.COMMENT;
			} else if (c == '-' && pos + 1 < n && input.charAt(pos + 1) == '-') {
				pos = endOfLine(input, pos);
				type = Token.LINE_COMMENT;
			} else if (c == '#' && (flags & BACKQUOTES) != 0) {
				pos = endOfLine(input, pos);
				type = Token.LINE_COMMENT;
			} else if (c == '-' && (flags & LINE_CONTINUATION) != 0 && isContinuation(input, pos)) {
				pos++;
				type = Token.SQLPLUSLINECONTINUE_SKIP;
			} else if (c == '\'' && (flags & QUOTES) != 0) {
				// closeQuote returns -1 when unterminated; the literal then takes the rest of the
				// input.
				pos = closeQuote(input, pos + 1, '\'');
				type = pos < 0 ? Token.INCOMPLETE : Token.QUOTED_STRING;
				if (pos < 0) {
					pos = n;
				}
			} else if (c == '"' && (flags & QUOTES) != 0) {
				// Double and back quoted names have no doubled-quote escape: the first matching
				// quote closes them.
				int close = input.indexOf('"', pos + 1);
				pos = close < 0 ? n : close + 1;
				type = close < 0 ? Token.INCOMPLETE : Token.DQUOTED_STRING;
			} else if (c == '`' && backquotes) {
				int close = input.indexOf('`', pos + 1);
				pos = close < 0 ? n : close + 1;
				type = close < 0 ? Token.INCOMPLETE : Token.BQUOTED_STRING;
			} else if ('0' <= c && c <= '9') {
				// '.' is an operator, so "1.5" is three tokens, while "12ab" is one DIGITS token.
				pos = endOfWord(input, pos, operators);
				// 1e-5 and 2E+10: the sign and exponent belong to the number
				char last = input.charAt(pos - 1);
				// Example: "1e-5" first stops at '-', after "1e"; the sign and "5" are then added
				// to it.
				if ((last == 'e' || last == 'E') && pos + 1 < n && (input.charAt(pos) == '-' || input.charAt(pos) == '+')
						&& Character.isDigit(input.charAt(pos + 1))) {
					pos = endOfWord(input, pos + 1, operators);
				}
				type = Token.DIGITS;
			} else if (operators.indexOf(c) >= 0) {
				pos++;
				type = Token.OPERATION;
			} else {
				pos = endOfWord(input, pos, operators);
				type = Token.IDENTIFIER;
				String word = input.substring(begin, pos);
				// Only q, nq and n directly before a quote start a literal; after any other word
				// the quote opens a token of its own.
				if ((flags & QUOTES) != 0 && pos < n && input.charAt(pos) == '\'') {
					String w = word.toLowerCase();
					if (("q".equals(w) || "nq".equals(w)) && pos + 1 < n) {
						// q'[...]': the literal ends at the closing delimiter followed by a quote
						char close = LexerToken.closingDelimiter(input.charAt(pos + 1));
						int end = input.indexOf(close + "'", pos + 2);
						pos = end < 0 ? n : end + 2;
						type = end < 0 ? Token.INCOMPLETE : Token.QUOTED_STRING;
					} else if ("n".equals(w)) {
						pos = closeQuote(input, pos + 1, '\'');
						type = pos < 0 ? Token.INCOMPLETE : Token.QUOTED_STRING;
						if (pos < 0) {
							pos = n;
						}
					}
				} else if ((flags & SQLPLUS_COMMENTS) != 0 && lineStart && isSqlplusComment(word)
						&& (pos == n || ws.indexOf(input.charAt(pos)) >= 0)) {
					pos = endOfLine(input, pos);
					type = Token.LINE_COMMENT;
				} else if ((flags & MACROS) != 0 && word.startsWith("$")) {
					String w = word.toUpperCase();
					if ("$IF".equals(w) || "$ELSIF".equals(w)) {
						// "$IF" through "$THEN" is one skipped token; without a "$THEN" the rest
						// of the input is skipped. Other $ words stay identifiers.
						pos = skipTo(input, pos, "$THEN");
						type = Token.MACRO_SKIP;
					} else if ("$ERROR".equals(w)) {
						pos = skipTo(input, pos, "$END");
						type = Token.MACRO_SKIP;
					} else if ("$ELSE".equals(w) || "$END".equals(w) || "$THEN".equals(w)) {
						type = Token.MACRO_SKIP;
					}
				}
			}
			if (c == '\n') {
				lineStart = true;
			} else if (type != Token.WS) {
				lineStart = false;
			}
			// INCOMPLETE tokens are kept even when comments are dropped, including an unclosed
			// block comment.
			if (keepWSandCOMMENTS || (type != Token.WS && type != Token.COMMENT && type != Token.LINE_COMMENT
					&& type != Token.MACRO_SKIP && type != Token.SQLPLUSLINECONTINUE_SKIP)) {
				ret.add(new LexerToken(input.substring(begin, pos), begin, pos, type));
			}
		}
		return ret;
	}

	private static int endOfLine(String input, int pos) {
		while (pos < input.length() && input.charAt(pos) != '\n' && input.charAt(pos) != '\r') {
			pos++;
		}
		return pos;
	}

	/**
	 * End of an identifier or number; '#' and '$' are part of a word once it has started.
	 */
	private static int endOfWord(String input, int pos, String operators) {
		pos++;
		while (pos < input.length()) {
			char c = input.charAt(pos);
			// Quotes always end a word, which lets n'..' and q'..' be recognized right after it.
			if (ws.indexOf(c) >= 0 || c == '\'' || c == '"' || c == '`' || (c != '#' && operators.indexOf(c) >= 0)) {
				break;
			}
			pos++;
		}
		return pos;
	}

	/**
	 * Position after the closing quote, with doubled quotes inside; -1 when unterminated.
	 */
	private static int closeQuote(String input, int pos, char quote) {
		while (pos < input.length()) {
			if (input.charAt(pos) == quote) {
				// A doubled quote is part of the text, so 'it''s' is one literal.
				if (pos + 1 < input.length() && input.charAt(pos + 1) == quote) {
					pos += 2;
					continue;
				}
				return pos + 1;
			}
			pos++;
		}
		return -1;
	}

	private static int skipTo(String input, int pos, String word) {
		for (int i = pos; i + word.length() <= input.length(); i++) {
			// Case-insensitive and returns the position after the word; the input length when it
			// is absent.
			if (input.regionMatches(true, i, word, 0, word.length())) {
				return i + word.length();
			}
		}
		return input.length();
	}

	private static boolean isContinuation(String input, int pos) {
		int i = pos + 1;
		while (i < input.length() && (input.charAt(i) == ' ' || input.charAt(i) == '\t')) {
			i++;
		}
		return i < input.length() && (input.charAt(i) == '\n' || input.charAt(i) == '\r');
	}

	private static boolean isSqlplusComment(String word) {
		String w = word.toLowerCase();
		return "rem".equals(w) || "rema".equals(w) || "remar".equals(w) || "remark".equals(w) || "pro".equals(w)
				|| "prom".equals(w) || "promp".equals(w) || "prompt".equals(w);
	}

	/**
	 * For a lexer that scans right to left: token is a number ending in an exponent letter, as in
	 * "1e", and ret starts with the exponent's sign and digits. These are joined into one DIGITS
	 * token that begins at pos.
	 *
	 * @return whether the token was joined and added
	 */
	public static boolean fixedExponent(String token, LinkedList<LexerToken> ret, int pos) {
		char last = token.charAt(token.length() - 1);
		// Example: token "1e" at 10, followed by "-" at [12,13) and "5" at [13,14), becomes "1e-5"
		// at [10,14).
		if ((last != 'e' && last != 'E') || ret.size() < 2) {
			return false;
		}
		LexerToken sign = ret.get(0);
		LexerToken exp = ret.get(1);
		// The sign must touch the token and the digits must touch the sign; all characters of the
		// token but the last must be digits.
		if (!("-".equals(sign.content) || "+".equals(sign.content)) || exp.type != Token.DIGITS
				|| sign.begin != pos + token.length() || exp.begin != sign.end) {
			return false;
		}
		for (int i = 0; i < token.length() - 1; i++) {
			if (!Character.isDigit(token.charAt(i))) {
				return false;
			}
		}
		ret.removeFirst();
		ret.removeFirst();
		ret.addFirst(new LexerToken(token + sign.content + exp.content, pos, exp.end, Token.DIGITS));
		return true;
	}

	/**
	 * A number with a float or double suffix, as in 1.5f or 2D.
	 */
	public static boolean hasSciSuffix(String token) {
		if (token.length() < 2) {
			return false;
		}
		char last = Character.toLowerCase(token.charAt(token.length() - 1));
		if (last != 'f' && last != 'd') {
			return false;
		}
		// Only digits may come before the suffix: "2D" and "15f" qualify, "x2D" does not.
		for (int i = 0; i < token.length() - 1; i++) {
			if (!Character.isDigit(token.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether both lists hold the same tokens: content, span and type. The first difference is
	 * printed.
	 */
	public static boolean match(List<LexerToken> src1, List<LexerToken> src2) {
		if (src1.size() != src2.size()) {
			System.out.println("sizes differ: " + src1.size() + " != " + src2.size());
		}
		// Tokens are still compared after a size difference, so the first differing token is
		// printed as well.
		for (int i = 0; i < src1.size() && i < src2.size(); i++) {
			LexerToken t1 = src1.get(i);
			LexerToken t2 = src2.get(i);
			if (!t1.content.equals(t2.content) || t1.begin != t2.begin || t1.end != t2.end || t1.type != t2.type) {
				System.out.println(i + ": " + t1 + " != " + t2);
				return false;
			}
		}
		return src1.size() == src2.size();
	}
}
