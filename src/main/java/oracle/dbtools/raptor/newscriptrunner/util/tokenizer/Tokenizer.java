package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Splits a command line into tokens.
 */
public interface Tokenizer {

	/**
	 * The tokens of the line in order; problems such as an unclosed quote go to errorConsumer.
	 */
	List<Token> tokenize(String line, Locale locale, Consumer<String> errorConsumer);
}
