/*
 * Builds an Earley parser for GraphQL from the bundled gql.grammar resource. getRules rewrites
 * that text first: it guards quoted braces, strips comments and embedded code blocks, and splits
 * multi-character punctuation into single-character literals. It then parses the text as a
 * grammar, adds a few extra rules and removes empty productions. The constructor resolves the
 * symbol indexes and keyword set that isIdentifier checks tokens against. treeForACell builds a
 * tree from a fully completed document rule when a cell holds one. getInstance caches one
 * case-sensitive parser.
 */
package oracle.dbtools.parser.graphql;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.arbori.util.Service;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parseable;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.parser.plsql.SyntaxError;

public class GQLParser extends Earley implements Parseable {

	public GQLParser() throws IOException {
		// getRules is static and runs before this object exists; the symbol lookups that follow
		// depend on the symbol table that the superclass constructor builds from those rules.
		super(getRules(), false);
		initKeywords();
		identifier = symbolIndexes.get("identifier");
		digits = symbolIndexes.get("digits");
		document = symbolIndexes.get("document");
		stringLiteral = symbolIndexes.get("stringLiteral");
	}

	static GQLParser instance = null;

	/**
	 * The first call creates the parser and later calls return the same object; isCaseSensitive is
	 * set only here, so a parser made with new GQLParser() keeps the inherited setting.
	 */
	public static GQLParser getInstance() throws IOException {
		if (instance != null)
			return instance;
		instance = new GQLParser();
		instance.isCaseSensitive = true;
		return instance;
	}

	@Override // override to add custom code
	protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
		// If the suspect symbol is in the keyword set, the token is refused before its type is
		// even looked at.
		if (suspect != null)
			if (_keywords.contains(suspect))
				return false;
		LexerToken token = src.get(y);
		if (symbol == identifier && token.type == Token.IDENTIFIER)
			return true;
		// A double-quoted string token is also accepted where an identifier is expected.
		if (symbol == identifier && token.type == Token.DQUOTED_STRING)
			return true;
		if (symbol == digits && token.type == Token.DIGITS)
			return true;
		// Only identifier and digits are handled, and nothing is passed to the superclass, so any
		// other symbol (stringLiteral included) is refused here.
		return false;
	}

	@Override // override to optimize
	/** Return if the rule is optimizable or not. If we have 
	 *  A -> B C and A->B D we can make X and have X->B E where we don't try to 
	 *  complete if we have a full B. Returning false will prevent the optimization 
	 */
	protected boolean isOptimizable(int headSym, int preSym, int mid, int y) {
		// Rules headed by LabeledStatement are matched by symbol name and never merged; every
		// other head defers to the superclass.
		if ("LabeledStatement".equals(allSymbols[headSym]))
			return false;
		return super.isOptimizable(headSym, preSym, mid, y);
	}
	
	@Override
	public ParseNode treeForACell(List<LexerToken> src, Matrix m, Parser.EarleyCell cell, int x, int y) {
		// prefer to return a completed document rule
		int rule = -1;
		int pos = -1;
		// A cell item counts as complete when its dot position equals the rule's rhs length: for a
		// two-symbol document rule, position 2 returns a tree here and position 1 is skipped.
		for (int i = 0; i < cell.size(); i++) {
			rule = cell.getRule(i);
			Parser.Tuple t = rules[rule];
			if (t.head == document) {
				pos = cell.getPosition(i);
				if (rules[rule].rhs.length == pos) {
					return tree(src, m, x, y, rule, pos);
				}
			}
		}
		return super.treeForACell(src, m, cell, x, y);
	}

	/**
	 * The body is empty, so the superclass's diagnosis never runs for this parser.
	 */
	@Override
	protected void diagnose(Matrix m, int x, int y) {
	}

	/**
	 * The keyword set is read once, in the constructor, through initKeywords, so editing this
	 * array later does not change which symbols isIdentifier refuses.
	 */
	public String[] keywords = { "query", "mutation", "subscription", "fragment", "on", "schema", "type", "scalar",
			"interface", "implements", "enum", "union", "extend", "input", "directive", "repeatable" };
	int identifier;
	int digits;
	int document;
	int stringLiteral;

	private Set<Integer> _keywords = new TreeSet<Integer>();

	void initKeywords() {
		for (String k : keywords) {
			_keywords.add(getSymbol(k));
		}
	}

	public static Set<RuleTuple> getRules() throws IOException {
		Set<RuleTuple> rules = new TreeSet<RuleTuple>();
		String rulesTxt = Service.readFile(GQLParser.class, "gql.grammar");
		rulesTxt = rulesTxt.replace("'{'", "OPEN_CURLY");
		rulesTxt = rulesTxt.replace("'}'", "CLOSE_CURLY");
		rulesTxt = rulesTxt.replace("private ", "");
		rulesTxt = rulesTxt.replace("!(')'", "!('closed_paren");
		rulesTxt = Grammar.removeNestedBlock(rulesTxt, "/*", "*/");
		rulesTxt = Grammar.removeNestedBlock(rulesTxt, "{", "}");
		rulesTxt = Grammar.removeNestedBlock(rulesTxt, "{", "}"); // second pass for nested blocks
		rulesTxt = Grammar.removeNestedBlock(rulesTxt, "!(", ")");// remove code around the not ')'
		rulesTxt = rulesTxt.replace("OPEN_CURLY", "'{'");
		rulesTxt = rulesTxt.replace("CLOSE_CURLY", "'}'");
		// Multi-character literals are split into single-character literals, so '...' becomes '.'
		// '.' '.' and '::=' becomes ':' ':' '='.
		rulesTxt = rulesTxt.replace("'...'", "'.' '.' '.'");
		rulesTxt = rulesTxt.replace("'::='", "':' ':' '='");
		List<LexerToken> src = Lexer.parse(rulesTxt, false, ')');
		ParseNode root = Grammar.parseGrammarFile(src, rulesTxt);
		Grammar.grammar(root, src, rules);
		// This left-recursive rule lets a selection carry any number of trailing commas. The next
		// rule accepts a selection set wrapped in square brackets.
		rules.add(new RuleTuple("selection", new String[] { "selection", "','" }));
		rules.add(new RuleTuple("selectionSet", new String[] { "'['", "selectionSet", "']'" }));
		insertDotIdentifier(rules, "gqlField");
		// Empty productions are removed last, so the rules added above are covered too.
		RuleTransforms.eliminateEmptyProductions(rules);
		return rules;

	}

	/**
	 * For each rule of head, adds a copy with '.' identifier inserted after the first identifier:
	 * [identifier, arguments] gives pos 1 and becomes [identifier, '.', identifier, arguments].
	 * Each such rule must contain identifier; otherwise pos stays -1 and the write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void insertDotIdentifier(Set<RuleTuple> rules, String head) {
		// for each rule of head, add a variant with '.' identifier inserted after the first identifier
		Set<RuleTuple> addendum = new TreeSet<RuleTuple>();
		// New rules go into a separate set and are merged after the loop, because adding to the
		// TreeSet during iteration would throw ConcurrentModificationException.
		for (RuleTuple rule : rules) {
			if (head.equals(rule.head)) {
				int extra = 2;
				RuleTuple modified = new RuleTuple(rule.head, new String[rule.rhs.length + extra]);
				int pos = -1;
				for (int i = 0; i < rule.rhs.length; i++) {
					if ("identifier".equals(rule.rhs[i])) {
						pos = i + 1;
						break;
					}
				}
				for (int i = 0; i < pos; i++) {
					modified.rhs[i] = rule.rhs[i];
				}
				int incr = 0;
				modified.rhs[pos + incr++] = "'.'";
				modified.rhs[pos + incr++] = "identifier";
				for (int i = pos; i < rule.rhs.length; i++) {
					modified.rhs[i + extra] = rule.rhs[i];
				}
				addendum.add(modified);
			}
		}
		rules.addAll(addendum);
	}

	// -------------------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		String input = Service.readFile("arbori/src/localtest/resources/oracle/dbtools/parser/graphql/example.gql");
		Earley earley = GQLParser.getInstance();
		boolean T = true, F = false;
		earley.printOrderedRules("document", T, F);
		List<LexerToken> src = LexerToken.parse(input,"&`",937);
		
		if (src.size() < 1200) {
			LexerToken.print(src);
		}
		Matrix matrix = new Matrix(earley);
		Visual visual = null;
		if (src.size() < 1200) {
			visual = new Visual(src, earley);
		}
		earley.parse(src, matrix);
		if (src.size() < 500) {
			visual.draw(matrix);
		}
		ParseNode out = earley.forest(src, matrix);
		// The check uses document as the goal symbol; on an error the message is printed and the
		// tree is not.
		SyntaxError err = SyntaxError.checkSyntax(input, new String[] { "document" }, src, earley, matrix);
		if ( err != null) {
			System.out.println(err.getDetailedMessage());
			return;
		}
		out.printTree(5);
	}

}
