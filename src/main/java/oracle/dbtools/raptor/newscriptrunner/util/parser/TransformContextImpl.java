package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

/**
 * Hands the errors and completions of a transformation on to consumers; a null consumer drops
 * them, and without a completion consumer none are asked for.
 */
public class TransformContextImpl implements TransformContext {

	private final Consumer<String> errorConsumer;
	private final Consumer<String> completionConsumer;

	public TransformContextImpl(Consumer<String> errorConsumer, Consumer<String> completionConsumer) {
		this.errorConsumer = errorConsumer;
		this.completionConsumer = completionConsumer;
	}

	@Override
	public void addError(String error) {
		// Errors go straight to the consumer in the order reported; nothing is kept here.
		if (errorConsumer != null) {
			errorConsumer.accept(error);
		}
	}

	@Override
	public void addCompletion(String completion) {
		if (completionConsumer != null) {
			completionConsumer.accept(completion);
		}
	}

	@Override
	public boolean requiresCompletions() {
		// Lets transformers skip building completions that nobody will read.
		return completionConsumer != null;
	}
}
