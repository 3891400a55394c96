package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Locale;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A property given as an option without a value, such as the option that selects a connector
 * type; given, its value is TRUE, else it has none.
 */
public class FlagProperty implements Property<Boolean> {

	private final String name;
	private final String shortName;

	public FlagProperty(String name, String shortName) {
		// Upper-casing with Locale.US keeps the name the same under any default locale.
		this.name = name.toUpperCase(Locale.US);
		this.shortName = shortName;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public boolean isFlag() {
		return true;
	}

	@Override
	public boolean matchesNull() {
		// A flag not given has no value, so a type must still match without it.
		return true;
	}

	@Override
	public Boolean createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer) {
		Object value = rawValues.get(getName());
		// Only TRUE counts as given; any other raw value gives null, never FALSE.
		return Boolean.TRUE.equals(value) ? Boolean.TRUE : null;
	}

	@Override
	public String toString() {
		return name;
	}
}
