package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

/**
 * The grammar of a command or subcommand: its name, options, positional parameters, nested
 * subcommands and the grammar of its remainder.
 */
public interface Type extends NamedItem {

	/**
	 * When the builder gets no name, the type's name is taken from this id.
	 */
	Id getId();

	/**
	 * True for a type that only groups subcommands and cannot run by itself.
	 */
	boolean isBase();

	List<Type> getNestedTypes();

	List<Option<?>> getOptions();

	List<Parameter<?>> getParameters();

	/**
	 * The grammar of the remainder, or null when the command has none.
	 */
	Grammar<?> getGrammar();
}
