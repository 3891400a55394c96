package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A property of a connection that CONNECT takes as an option, such as -USER, or reads from the
 * connection spec. Each property is one shared instance, so connector types that accept the same
 * property hold the same object.
 */
public interface Property<T> {

	/**
	 * The name of the property, upper case; enum properties use their constant name.
	 */
	String name();

	/**
	 * The option name, by default the name.
	 */
	default String getName() {
		// This name also keys the property in ConnectorTypeCache, and options are found by it with
		// case ignored.
		return name();
	}

	/**
	 * A shorter option name, or null.
	 */
	default String getShortName() {
		return null;
	}

	/**
	 * True for an option that takes no value.
	 */
	default boolean isFlag() {
		return false;
	}

	/**
	 * True when a connector type may match a command that leaves this property without a value.
	 */
	default boolean matchesNull() {
		// Every property here overrides this to true.
		return false;
	}

	/**
	 * True for a secret, which is never shown.
	 */
	default boolean isRedacted() {
		// PropertyValues.asStringFor shows a redacted value as six asterisks.
		return false;
	}

	/**
	 * The key of the option's help text, or null for its page path.
	 */
	default String getHelpId() {
		return null;
	}

	/**
	 * The value of the property from the raw option values of the command; problems go to
	 * errorConsumer.
	 */
	T createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer);
}
