package oracle.dbtools.app;

/**
 * Proposes what may be typed at a position of an input text.
 */
public abstract class Completer {
	/**
	 * Put in front of name prefixes of three characters or more when searching the dictionary:
	 * "%" finds names containing the prefix, "" names starting with it.
	 */
	public String prefixWildcard = "";

	/**
	 * @param input the text being edited
	 * @param pos   character position of the cursor
	 */
	public abstract CompletionList complete(String input, int pos);
}
