package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Turns a value of type S, such as the text of an option, into a value of type T, and back into
 * text.
 */
public interface Transformer<S, T> {

	/**
	 * The value for the input; problems go to the context as errors, and the result is then null.
	 */
	T transform(S input, TransformContext context, Environment environment);

	/**
	 * The value as text, null for null.
	 */
	default String toString(T value) {
		// ChainedTransformer renders its result with its last transformer's version of this.
		return value == null ? null : value.toString();
	}
}
