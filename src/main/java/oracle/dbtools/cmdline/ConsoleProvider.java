package oracle.dbtools.cmdline;

import jakarta.inject.Inject;

import java.io.IOException;

import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.PrintToCommandLine;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A wrapper around the Console object which delegates all operations to the
 * wrapped console.
 *
 */
@Provides({ Console.class, PrintToCommandLine.class })
public class ConsoleProvider extends Console {

	/**
	 * Wrapped console
	 */
	private final Console target;

	// The injectable constructor wraps the console of the program's state: its terminal or, when
	// its input or output is redirected, its standard streams; with no state, Console.instance().
	@Inject
	public ConsoleProvider() {
		this(SystemState.getInstance() == null ? Console.instance() : SystemState.getInstance().console());
	}

	/**
	 * ConsoleProvider which wraps the Console object
	 * 
	 * @param target object to wrap
	 */
	private ConsoleProvider(Console target) {
		super();
		this.target = target;
	}

	// Every override forwards to the wrapped console but returns this wrapper, so chained calls
	// stay on the wrapper.
	@Override
	public ConsoleProvider append(String text) throws IOException {
		target.append(text);
		return this;
	}

	@Override
	public void format(String text) {
		target.format(text);
	}

	@Override
	public ConsoleProvider format(String fmt, Object... args) {
		target.format(fmt, args);
		return this;
	}

	@Override
	public ConsoleProvider printf(String fmt, Object... args) {
		target.printf(fmt, args);
		return this;
	}

	@Override
	public String readLine(String string) {
		return target.readLine(string);
	}

	@Override
	public char[] readPassword(String fmt) throws IOException {
		return target.readPassword(fmt);
	}
}
