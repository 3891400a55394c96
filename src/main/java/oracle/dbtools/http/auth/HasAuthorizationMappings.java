package oracle.dbtools.http.auth;

/**
 * Knows the {@link AuthorizationMappings} of some resources: which constraint protects which path
 * pattern.
 */
public interface HasAuthorizationMappings extends HasAuthorization {

	/**
	 * @return the constraints and the path patterns they protect
	 */
	AuthorizationMappings mappings();
}
