/*
 * Pairs a JWT profile with the keys read from its key set. A lookup scans the list in order and
 * takes the first key whose kid matches, and whose thumbprint matches too where both have one.
 */
package oracle.dbtools.oauth.jwt;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.JWTProfile;

/**
 * The keys of a JWT profile's key set, as fetched, together with the profile.
 */
public class JWKState {

	private final List<JWK> jwks;
	private final JWTProfile jwtProfile;

	public JWKState(JWTProfile jwtProfile, List<JWK> jwks) {
		IllegalArgumentChecker.ifNullThrowIAE(jwtProfile, jwks);
		this.jwtProfile = jwtProfile;
		this.jwks = Collections.unmodifiableList(jwks);
	}

	public Optional<JWK> getJWK(JWKIdentifier jwkIdentifier) {
		// A key with no x5t matches any thumbprint, so the first key with the right kid wins.
		for (JWK jwk : jwks) {
			if (jwk.matches(jwkIdentifier)) {
				return Optional.of(jwk);
			}
		}
		return Optional.empty();
	}

	public JWTProfile getJWTProfile() {
		return jwtProfile;
	}

	public boolean hasJWK(JWKIdentifier jwkIdentifier) {
		return getJWK(jwkIdentifier).isPresent();
	}

	@Override
	public String toString() {
		return "JWKState [jwkURL=" + jwtProfile.getJWKURL() + ", jwks=" + jwks + "]";
	}
}
