package oracle.dbtools.oauth.jwt;

import jakarta.json.JsonArray;
import jakarta.json.JsonValue;

import java.util.Objects;

/**
 * An audience-style claim holding one non-array value that also counts as equal to another claim
 * whose value is an array containing it.
 */
public class JWTClaimArrayAware extends JWTClaim implements JWTClaimCustomValueCompare {

	public JWTClaimArrayAware(String key, JsonValue value) {
		super(key, value);
		// The value must be a scalar, because the membership test looks for this value inside the
		// other claim's array.
		if (value instanceof JsonArray)
			throw new IllegalArgumentException("The constructor cannot access a JsonArray value");
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.oauth.jwt.JWTClaimCustomValueCompare#customValueCompare(oracle.dbtools.oauth.jwt.JWTClaim)
	 */
	@Override
	public boolean customValueCompare(JWTClaim jwtClaim) {
		// For example, this claim holds "api"; "api" matches directly, ["web","api"] matches
		// through the array, and ["web"] does not match.
		if(Objects.equals(value, jwtClaim.getValue()))
			return true;
		if (jwtClaim.getValue() instanceof JsonArray)
			return  ((JsonArray) jwtClaim.getValue()).stream().anyMatch(v -> v.equals(value));
		return false;
	}

}
