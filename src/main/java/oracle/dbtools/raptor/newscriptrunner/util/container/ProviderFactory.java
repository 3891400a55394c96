package oracle.dbtools.raptor.newscriptrunner.util.container;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Creates the service of one type for a script runner context.
 */
public interface ProviderFactory<T> {

	/**
	 * The type of service this factory creates, which is also the key it is looked up by.
	 */
	Class<T> getType();

	/**
	 * Called at most once per container for a type between closes, as long as it returns non-null.
	 */
	T create(ScriptRunnerContext ctx);
}
