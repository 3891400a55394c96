package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * An error found while matching a command against its grammar.
 */
public interface SemanticError {

	/**
	 * The text of the error, as reported for the command.
	 */
	String getMessage();
}
