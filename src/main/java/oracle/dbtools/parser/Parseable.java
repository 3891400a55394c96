package oracle.dbtools.parser;

import java.util.List;

/**
 * A parser that recognizes a token list into a matrix and builds its parse tree.
 */
public interface Parseable {
	/**
	 * Records what the parser recognizes over src into the given matrix.
	 */
	void parse(List<LexerToken> src, Matrix matrix);

	ParseNode forest(List<LexerToken> src, Matrix matrix);
}
