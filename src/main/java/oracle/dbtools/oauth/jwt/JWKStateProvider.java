package oracle.dbtools.oauth.jwt;

import java.util.Optional;

/**
 * Finds the key state that holds a key.
 */
public interface JWKStateProvider {
	/**
	 * @param jwkIdentifier the key looked for
	 * @return the key state, empty if no key state is known or none holds the key
	 */
	Optional<JWKState> get(JWKIdentifier jwkIdentifier);
}
