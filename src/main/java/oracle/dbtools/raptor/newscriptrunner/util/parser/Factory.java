/*
 * Starts type, option and parameter builders from an id; the option and parameter builder
 * constructors are package-private, so outside code begins here.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Starts the builders of command grammars.
 */
public class Factory {

	private Factory() {
	}

	public static TypeBuilder type(Id id) {
		return new TypeBuilder(id);
	}

	public static OptionBuilder option(Id id) {
		return new OptionBuilder(id);
	}

	public static ParameterBuilder parameter(Id id) {
		return new ParameterBuilder(id);
	}
}
