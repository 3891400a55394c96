package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;

/**
 * The hooks resource modules name to be run before their handlers: PL/SQL functions.
 */
public interface JDBCDispatchHooks {

	/**
	 * @param name the name of the function
	 * @return the hook calling it
	 */
	DispatchHook dispatchHook(String name);
}
