package oracle.dbtools.oauth.jwt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A set of claims, at most one for each name.
 */
public class ClaimSet {

	private final Map<String, JWTClaim> claims;

	/**
	 * @throws JWTClaim.InvalidJWTClaimsException if a claim is null or a name is repeated
	 */
	public ClaimSet(JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
		Map<String, JWTClaim> map = new LinkedHashMap<>();
		if (claims != null) {
			for (JWTClaim claim : claims) {
				// Map.put returns the claim already held under that name, so a non-null result
				// means the name is repeated.
				if (claim == null || map.put(claim.getKey(), claim) != null) {
					throw new JWTClaim.InvalidJWTClaimsException();
				}
			}
		}
		// The map is built locally and never handed out, so the set cannot change after
		// construction.
		this.claims = Collections.unmodifiableMap(map);
	}

	/**
	 * @return the claim of the given name, empty if the set has none
	 */
	public Optional<JWTClaim> getJWTClaim(String key) {
		return Optional.ofNullable(claims.get(key));
	}

	/**
	 * Whether every claim of the other set is in this set with an equal value. The other set's
	 * claim is compared with this set's, so an array-aware expected claim matches an element of
	 * an array value here.
	 */
	public boolean contains(ClaimSet expected) {
		// An empty expected set is always contained.
		for (JWTClaim claim : expected.claims.values()) {
			JWTClaim actual = claims.get(claim.getKey());
			if (actual == null || !claim.equals(actual)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the set has a claim of each of the given names.
	 */
	public boolean contains(Set<String> names) {
		// An empty set of names always gives true.
		return claims.keySet().containsAll(names);
	}

	public int size() {
		return claims.size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + claims.values();
	}
}
