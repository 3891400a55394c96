/*
 * Immutable pair of a decoded JWT payload and the JWK state that verified it. JWTBaseParser reads
 * the profile from the key state to choose its time and issuer rules. Both parts must be non-null.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.json.JsonObject;

import oracle.dbtools.common.validation.IllegalArgumentChecker;

public class JWTState {

	private final JsonObject payload;
	private final JWKState jwkState;
	public JWTState(JsonObject payload, JWKState jwkState) {
		IllegalArgumentChecker.ifNullThrowIAE(payload, jwkState);
		this.payload = payload;
		this.jwkState = jwkState;
	}
	public JsonObject getPayload() {
		return payload;
	}
	public JWKState getJWKState() {
		return jwkState;
	}

	}
