package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * The grammar of what follows the options and parameters of a command.
 */
public interface Grammar<T> {

	Id getId();

	Class<T> getDataType();

	boolean isRequired();

	T getDefaultValue();

	/**
	 * Matches the remaining tokens of the command.
	 */
	Node parse(List<Token> tokens, Environment environment);

	/**
	 * How the remainder is written, for usage text.
	 */
	String getSyntax();

	/**
	 * The remainder as it was typed, from the first remaining token to the last, as one string.
	 */
	static Grammar<String> literal(Id id, boolean required) {
		return new Grammar<String>() {

			@Override
			public Id getId() {
				return id;
			}

			@Override
			public Class<String> getDataType() {
				return String.class;
			}

			@Override
			public boolean isRequired() {
				return required;
			}

			@Override
			public String getDefaultValue() {
				return null;
			}

			@Override
			public Node parse(List<Token> tokens, Environment environment) {
				// Nothing left matches with a null value, even when required is true. This parse
				// never fails.
				if (tokens.isEmpty()) {
					return Node.matched(null, null);
				}
				Token first = tokens.get(0);
				Token last = tokens.get(tokens.size() - 1);
				// The text is cut from the source line, so the spacing and quotes between tokens
				// stay as typed. All tokens must come from the same line.
				return Node.matched(first.getLine().substring(first.getStart(), last.getEnd()), null);
			}

			@Override
			public String getSyntax() {
				return "<" + id.toString().toLowerCase() + ">";
			}
		};
	}
}
