package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads grammar files into rules. A file is a list of rules, each written either as
 * <pre>
 *   head ::= alternatives            or      head: alternatives ;
 * </pre>
 * where alternatives are sequences separated by '|'. A sequence holds rule names, "quoted
 * names", 'terminals', groups (...), optional parts [...] and the suffixes * (any number),
 * + (one or more) and ? (optional). Every group and suffix becomes an auxiliary rule named
 * head[from,to) after the rule head and the token span it was written at; optional parts and *
 * give empty productions.
 */
public class Grammar {

	/**
	 * Built once on first use and shared by every caller; the method is synchronized so that
	 * concurrent first calls cannot build two parsers.
	 */
	private static Earley metaParser = null;

	/**
	 * The Earley parser of grammar files.
	 */
	public static synchronized Earley getMetaParser() {
		if (metaParser == null) {
			Set<RuleTuple> rules = new TreeSet<RuleTuple>();
			add(rules, "grammar", "rule");
			add(rules, "grammar", "grammar", "rule");
			// "::=" reaches the parser as three one-character operator tokens, so the rule spells
			// it as ':' ':' '='.
			add(rules, "rule", "head", "':'", "':'", "'='", "alternatives");
			add(rules, "rule", "head", "':'", "':'", "'='", "alternatives", "';'");
			add(rules, "rule", "head", "':'", "alternatives", "';'");
			add(rules, "head", "identifier");
			add(rules, "head", "dq_name");
			add(rules, "alternatives", "sequence");
			add(rules, "alternatives", "alternatives", "'|'", "sequence");
			add(rules, "sequence", "item");
			add(rules, "sequence", "sequence", "item");
			add(rules, "item", "atom");
			add(rules, "item", "atom", "'*'");
			add(rules, "item", "atom", "'+'");
			add(rules, "item", "atom", "'?'");
			add(rules, "atom", "identifier");
			add(rules, "atom", "dq_name");
			add(rules, "atom", "literal");
			add(rules, "atom", "'('", "alternatives", "')'");
			add(rules, "atom", "'['", "alternatives", "']'");
			// dq_name and literal have no rules of their own; the override below matches them, and
			// identifier, by token type.
			metaParser = new Earley(rules) {
				final int dqName = getSymbol("dq_name");
				final int literal = getSymbol("literal");

				@Override
				protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
					Token type = src.get(y).type;
					if (symbol == identifier) {
						return type == Token.IDENTIFIER;
					}
					if (symbol == dqName) {
						return type == Token.DQUOTED_STRING;
					}
					if (symbol == literal) {
						return type == Token.QUOTED_STRING;
					}
					return false;
				}
			};
			metaParser.isCaseSensitive = true;
		}
		return metaParser;
	}

	private static void add(Set<RuleTuple> rules, String head, String... rhs) {
		rules.add(new RuleTuple(head, rhs));
	}

	/**
	 * Parse tree of a grammar file; src are its tokens, lexed without white space and comments.
	 *
	 * @throws AssertionError with the syntax error when the text is not a grammar
	 */
	public static ParseNode parseGrammarFile(List<LexerToken> src, String text) {
		Earley parser = getMetaParser();
		Matrix matrix = new Matrix(parser);
		parser.parse(src, matrix);
		// "grammar" is the only start symbol, so any text that does not reduce to a whole grammar
		// is reported as a syntax error.
		oracle.dbtools.parser.plsql.SyntaxError err = oracle.dbtools.parser.plsql.SyntaxError.checkSyntax(text,
				new String[] { "grammar" }, src, parser, matrix);
		if (err != null) {
			throw new AssertionError(err.getDetailedMessage());
		}
		return parser.forest(src, matrix);
	}

	/**
	 * Rules of a grammar text.
	 */
	public static Set<RuleTuple> rules(String text) {
		Set<RuleTuple> ret = new TreeSet<RuleTuple>();
		List<LexerToken> src = Lexer.parse(text, false, Lexer.DEFAULT);
		grammar(parseGrammarFile(src, text), src, ret);
		return ret;
	}

	/**
	 * Adds the rules of a parsed grammar file to rules.
	 */
	public static void grammar(ParseNode root, List<LexerToken> src, Set<RuleTuple> rules) {
		for (ParseNode n : root.descendants()) {
			if (!n.contains("rule")) {
				continue;
			}
			List<ParseNode> kids = n.children();
			// For a quoted head the quotes stay part of the name.
			String head = src.get(kids.get(0).from).content;
			ParseNode body = null;
			// Skips the ':', '=' and ';' children that surround the alternatives, whichever of the
			// two rule forms was used.
			for (int i = 1; i < kids.size(); i++) {
				ParseNode k = kids.get(i);
				if (!isToken(k, src, ":") && !isToken(k, src, "=") && !isToken(k, src, ";")) {
					body = k;
					break;
				}
			}
			for (List<String> alternative : alternatives(body, src, head, rules)) {
				rules.add(new RuleTuple(head, alternative));
			}
		}
	}

	private static boolean isToken(ParseNode n, List<LexerToken> src, String operation) {
		if (n.to != n.from + 1) {
			return false;
		}
		LexerToken t = src.get(n.from);
		return t.type == Token.OPERATION && t.content.equals(operation);
	}

	private static List<List<String>> alternatives(ParseNode n, List<LexerToken> src, String head, Set<RuleTuple> rules) {
		List<ParseNode> kids = n.children();
		// A node that is not "alternatives '|' sequence" is a single sequence; single-symbol
		// chains share one node, so it is passed on unchanged.
		if (kids.size() == 3 && isToken(kids.get(1), src, "|")) {
			List<List<String>> ret = alternatives(kids.get(0), src, head, rules);
			ret.add(sequence(kids.get(2), src, head, rules));
			return ret;
		}
		List<List<String>> ret = new ArrayList<List<String>>();
		ret.add(sequence(n, src, head, rules));
		return ret;
	}

	private static List<String> sequence(ParseNode n, List<LexerToken> src, String head, Set<RuleTuple> rules) {
		List<ParseNode> kids = n.children();
		// Two children ending in *, + or ? are an item, not "sequence item": sequence, item and
		// atom+suffix can all be the same node.
		if (kids.size() == 2 && !isToken(kids.get(1), src, "*") && !isToken(kids.get(1), src, "+")
				&& !isToken(kids.get(1), src, "?")) {
			List<String> ret = sequence(kids.get(0), src, head, rules);
			ret.add(item(kids.get(1), src, head, rules));
			return ret;
		}
		List<String> ret = new ArrayList<String>();
		ret.add(item(n, src, head, rules));
		return ret;
	}

	private static String item(ParseNode n, List<LexerToken> src, String head, Set<RuleTuple> rules) {
		List<ParseNode> kids = n.children();
		if (kids.size() == 2) {
			String symbol = atom(kids.get(0), src, head, rules);
			// The span is in token positions of the whole file, so two equal groups in one rule
			// get different names, as in expr[3,5) and expr[7,9).
			String aux = head + "[" + n.from + "," + n.to + ")";
			if (isToken(kids.get(1), src, "*")) {
				// aux ::= empty | aux symbol; + instead requires one symbol first, and ? allows at
				// most one.
				rules.add(new RuleTuple(aux, new String[0]));
				rules.add(new RuleTuple(aux, new String[] { aux, symbol }));
			} else if (isToken(kids.get(1), src, "+")) {
				rules.add(new RuleTuple(aux, new String[] { symbol }));
				rules.add(new RuleTuple(aux, new String[] { aux, symbol }));
			} else {
				rules.add(new RuleTuple(aux, new String[0]));
				rules.add(new RuleTuple(aux, new String[] { symbol }));
			}
			return aux;
		}
		return atom(n, src, head, rules);
	}

	private static String atom(ParseNode n, List<LexerToken> src, String head, Set<RuleTuple> rules) {
		List<ParseNode> kids = n.children();
		if (kids.size() == 3 && (isToken(kids.get(0), src, "(") || isToken(kids.get(0), src, "["))) {
			List<List<String>> alts = alternatives(kids.get(1), src, head, rules);
			boolean optional = isToken(kids.get(0), src, "[");
			// A parenthesized single symbol such as (x) adds no rule and stands for x itself.
			if (!optional && alts.size() == 1 && alts.get(0).size() == 1) {
				return alts.get(0).get(0);
			}
			String aux = head + "[" + n.from + "," + n.to + ")";
			for (List<String> alt : alts) {
				rules.add(new RuleTuple(aux, alt));
			}
			if (optional) {
				// An optional part [a|b] becomes aux ::= a | b | empty.
				rules.add(new RuleTuple(aux, new String[0]));
			}
			return aux;
		}
		// The token text as written, so 'terminals' and "names" keep their quotes.
		return src.get(n.from).content;
	}

	/**
	 * Removes every block from open to its matching close, nested blocks included. Inside a
	 * block opened by "!(" each "(" nests, likewise for "{" and "[".
	 */
	public static String removeNestedBlock(String text, String open, String close) {
		char last = open.charAt(open.length() - 1);
		// Example: with open "!(" and close ")", "a!(b(c)d)e" becomes "ae"; for other openers the
		// opener itself nests.
		String nest = 1 < open.length() && "({[".indexOf(last) >= 0 ? String.valueOf(last) : open;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = text.indexOf(open, pos);
			if (start < 0) {
				ret.append(text.substring(pos));
				return ret.toString();
			}
			ret.append(text, pos, start);
			int depth = 1;
			int i = start + open.length();
			// A block that is never closed removes the rest of the text.
			while (i < text.length() && 0 < depth) {
				if (text.startsWith(close, i)) {
					depth--;
					i += close.length();
				} else if (text.startsWith(nest, i)) {
					depth++;
					i += nest.length();
				} else {
					i++;
				}
			}
			pos = i;
		}
	}
}
