/*
 * Keeps one static registry from target class to text transformer, filled once when the class
 * loads and read through get. Boolean accepts TRUE, ON or YES and FALSE, OFF or NO in any case and
 * with surrounding blanks; the numeric types parse the trimmed text. Failures go to the context as
 * localized messages and give null.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Transformers from text to String, Boolean, Integer, Long, Double and BigDecimal.
 */
public class PrimitiveTransformers {

	private static final Map<Class<?>, Transformer<String, ?>> TRANSFORMERS = new HashMap<Class<?>, Transformer<String, ?>>();

	static {
		// Text passes through unchanged, blanks included.
		TRANSFORMERS.put(String.class, (input, context, environment) -> input);
		TRANSFORMERS.put(Boolean.class, new Transformer<String, Boolean>() {
			@Override
			public Boolean transform(String input, TransformContext context, Environment environment) {
				String text = input.trim().toUpperCase(Locale.US);
				// Completions come from the raw input and only for true and false: "o" completes
				// nothing although ON is accepted, and an empty input suggests both.
				if (context.requiresCompletions()) {
					for (String candidate : new String[] { "true", "false" }) {
						if (candidate.startsWith(input.toLowerCase(Locale.US))) {
							context.addCompletion(candidate);
						}
					}
				}
				if (text.equals("TRUE") || text.equals("ON") || text.equals("YES")) {
					return Boolean.TRUE;
				}
				if (text.equals("FALSE") || text.equals("OFF") || text.equals("NO")) {
					return Boolean.FALSE;
				}
				context.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_BOOLEAN, locale(environment)), input));
				return null;
			}
		});
		TRANSFORMERS.put(Integer.class, number(Integer::valueOf));
		TRANSFORMERS.put(Long.class, number(Long::valueOf));
		TRANSFORMERS.put(Double.class, number(Double::valueOf));
		TRANSFORMERS.put(BigDecimal.class, number(BigDecimal::new));
	}

	private PrimitiveTransformers() {
	}

	private static Locale locale(Environment environment) {
		// Without an environment, messages use the JVM's default locale.
		return environment == null ? Locale.getDefault() : environment.getLocale();
	}

	private static <T> Transformer<String, T> number(Function<String, T> parser) {
		return (input, context, environment) -> {
			try {
				return parser.apply(input.trim());
			} catch (NumberFormatException e) {
				context.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_NUMBER, locale(environment)), input));
				return null;
			}
		};
	}

	/**
	 * The transformer for the type, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Transformer<String, T> get(Class<T> type) {
		// Null for any class not registered, including primitive classes such as int.class, which
		// are keys distinct from Integer.class.
		return (Transformer<String, T>) TRANSFORMERS.get(type);
	}
}
