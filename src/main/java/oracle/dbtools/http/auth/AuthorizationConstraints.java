package oracle.dbtools.http.auth;

/**
 * Makes {@link AuthorizationMappings}.
 */
public interface AuthorizationConstraints {

	/**
	 * @return a builder of mappings, starting empty
	 */
	AuthorizationMappings.Builder mappingsBuilder();
}
