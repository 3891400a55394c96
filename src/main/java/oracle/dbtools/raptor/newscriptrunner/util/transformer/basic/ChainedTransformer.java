/*
 * Runs a fixed list of transformers in order, returning the last value or null. Each step gets a
 * wrapping context that forwards everything to the caller's context and records whether that step
 * reported an error.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Applies transformers one after the other: each gets the value the one before it gave. The
 * chain stops at the first transformer that reports an error or gives null.
 */
public class ChainedTransformer<T> implements Transformer<String, T> {

	private final List<Transformer<?, ?>> transformers;

	@SafeVarargs
	public ChainedTransformer(Transformer<String, ?>... transformers) {
		this.transformers = new ArrayList<Transformer<?, ?>>(Arrays.asList(transformers));
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public T transform(String input, TransformContext context, Environment environment) {
		Object value = input;
		for (Transformer transformer : transformers) {
			// A fresh flag for each step, held in a one-element array because the anonymous
			// context can only capture effectively final variables.
			final boolean[] failed = { false };
			TransformContext guard = new TransformContext() {
				@Override
				public void addError(String error) {
					failed[0] = true;
					context.addError(error);
				}

				@Override
				public void addCompletion(String completion) {
					context.addCompletion(completion);
				}

				@Override
				public boolean requiresCompletions() {
					return context.requiresCompletions();
				}
			};
			value = transformer.transform(value, guard, environment);
			// Stops even when a step returned a value along with an error, so later steps never
			// get input from a failed step.
			if (failed[0] || value == null) {
				return null;
			}
		}
		return (T) value;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String toString(T value) {
		// With no transformers, transform returns the input as is, so plain toString applies;
		// otherwise the last transformer, which made the value, formats it.
		if (transformers.isEmpty()) {
			return value == null ? null : value.toString();
		}
		return ((Transformer) transformers.get(transformers.size() - 1)).toString(value);
	}
}
