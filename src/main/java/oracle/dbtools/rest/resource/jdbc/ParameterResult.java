package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.immutables.ImmutableMap;

/**
 * The outbound parameters of a call, by alias.
 */
public interface ParameterResult {

	/**
	 * Keyed by each parameter's alias, the name it has in the request.
	 */
	ImmutableMap<String, Object> parameters();
}
