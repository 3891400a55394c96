package oracle.dbtools.raptor.format;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The result formats by name. Each lookup gives a new formatter, since a formatter holds the
 * state of one result.
 */
public class FormatRegistry {

	private static final Map<String, Supplier<? extends ResultsFormatter>> FORMATTERS = new ConcurrentHashMap<String, Supplier<? extends ResultsFormatter>>();

	static {
		register(ANSIConsoleFormatter.TYPE, ANSIConsoleFormatter::new);
		register(DelimitedFormatter.TYPE, DelimitedFormatter::new);
	}

	private FormatRegistry() {
	}

	public static void register(String type, Supplier<? extends ResultsFormatter> supplier) {
		// Names are lower-cased with the US locale, so a name matches in any case. Registering a
		// name again replaces its supplier.
		FORMATTERS.put(type.toLowerCase(Locale.US), supplier);
	}

	/**
	 * A new formatter of the type, in any case; an unknown type throws IllegalArgumentException.
	 */
	public static IResultFormatter getFormatter(String type) {
		// A null type is treated as unknown.
		Supplier<? extends ResultsFormatter> supplier = type == null ? null : FORMATTERS.get(type.toLowerCase(Locale.US));
		if (supplier == null) {
			throw new IllegalArgumentException("No result format " + type);
		}
		// Each call builds a new formatter, so results never share state.
		return supplier.get();
	}
}
