/*
 * Serves Environment as its type and creates an EnvironmentProvider bound to the given script
 * runner context.
 */
package oracle.dbtools.raptor.newscriptrunner.util.provider;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Creates the {@link Environment} of a script runner context.
 */
public class EnvironmentProviderFactory implements ProviderFactory<Environment> {

	@Override
	public Class<Environment> getType() {
		return Environment.class;
	}

	@Override
	public Environment create(ScriptRunnerContext ctx) {
		// A new provider on every call; nothing is cached here.
		return new EnvironmentProvider(ctx);
	}
}
