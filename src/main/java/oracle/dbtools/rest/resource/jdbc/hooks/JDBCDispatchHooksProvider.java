package oracle.dbtools.rest.resource.jdbc.hooks;

import jakarta.inject.Inject;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.owa.OracleWebAgentHooks;

/**
 * The hooks of resource modules, calling their functions with the web toolkit initialised.
 */
@Provides
public class JDBCDispatchHooksProvider implements JDBCDispatchHooks {

	@Inject
	public JDBCDispatchHooksProvider(OracleWebAgentHooks hooks) {
		this.hooks = hooks;
	}

	@Override
	public DispatchHook dispatchHook(String name) {
		// Every call asks the web agent hooks for the function by name. Nothing is kept here
		// between calls.
		return hooks.hook(name);
	}

	private final OracleWebAgentHooks hooks;
}
