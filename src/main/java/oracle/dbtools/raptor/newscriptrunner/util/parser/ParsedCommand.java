package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * A command line matched against its {@link Type}: the values of its options, parameters and
 * remainder.
 */
public interface ParsedCommand {

	/**
	 * The command line as given.
	 */
	String getCommand();

	List<Token> getTokens();

	/**
	 * The deepest type the command matched.
	 */
	Type getType();

	/**
	 * The names of the matched types, upper case, each followed by '/', for example
	 * "SHOW/ERRORS/".
	 */
	String getPath();

	boolean isFlagSet(Id flagId);

	<T> T getOptionValue(Id optionId);

	<T> T getParameterValue(Id parameterId);

	<T> T getGrammarValue();
}
