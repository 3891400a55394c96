package oracle.dbtools.parser;

import java.util.List;

/**
 * An input text with its tokens, its recognition matrix and its parse tree, each made when
 * first asked for.
 */
public class Parsed {
	private final String input;
	private List<LexerToken> src;
	private final Earley parser;
	private final String[] rootSyntax;
	private Matrix matrix = null;
	private ParseNode root = null;
	/**
	 * Print the tokens and the matrix while parsing.
	 */
	public boolean debug = false;

	/**
	 * @param rootSyntax the symbols the input is parsed as; null for the parser's top symbols
	 */
	public Parsed(String input, List<LexerToken> src, Earley parser, String[] rootSyntax) {
		this.input = input;
		this.src = src;
		this.parser = parser;
		this.rootSyntax = rootSyntax;
	}

	/**
	 * A null rootSyntax stays null, so the parser's top symbols are used.
	 */
	public Parsed(String input, List<LexerToken> src, Earley parser, String rootSyntax) {
		this(input, src, parser, rootSyntax == null ? null : new String[] { rootSyntax });
	}

	/**
	 * With no token list given, getSrc lexes the input on first use.
	 */
	public Parsed(String input, Earley parser, String rootSyntax) {
		this(input, null, parser, rootSyntax);
	}

	public String getInput() {
		return input;
	}

	public List<LexerToken> getSrc() {
		if (src == null) {
			src = Lexer.parse(input);
		}
		return src;
	}

	public Earley getParser() {
		return parser;
	}

	/**
	 * Built and parsed once, so the debug output appears only on that first call.
	 */
	public Matrix getMatrix() {
		if (matrix == null) {
			matrix = new Matrix(parser);
			if (debug) {
				LexerToken.print(getSrc());
			}
			parser.parse(getSrc(), matrix, rootSyntax);
			if (debug) {
				System.out.println(matrix.toString());
			}
		}
		return matrix;
	}

	/**
	 * Goes through getMatrix, so asking for the root alone also runs the parse.
	 */
	public ParseNode getRoot() {
		if (root == null) {
			root = parser.forest(getSrc(), getMatrix());
		}
		return root;
	}
}
