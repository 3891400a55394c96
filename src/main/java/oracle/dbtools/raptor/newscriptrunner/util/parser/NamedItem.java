package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Supplier;

/**
 * An item of a command grammar that is typed by name: a type or an option.
 */
public interface NamedItem {

	/**
	 * The full name, for example "CONNECT".
	 */
	String getName();

	/**
	 * Every name the item may be typed as, upper case.
	 */
	Synonyms getSynonyms();

	/**
	 * How the item is written, for usage text and error messages.
	 */
	Supplier<String> getSyntax();

	/**
	 * The key of the item's help text, or null.
	 */
	String getHelpId();
}
