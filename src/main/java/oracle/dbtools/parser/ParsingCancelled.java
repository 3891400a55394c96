package oracle.dbtools.parser;

/**
 * Thrown when a lexer or parser run is stopped before it finished.
 */
public class ParsingCancelled extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so callers that can be stopped must declare or catch it.
	 */
	public ParsingCancelled() {
		super("Parsing cancelled");
	}
}
