/*
 * Contract for turning a token string into verified claims; JWTAuthenticator maps each declared
 * exception to an invalid or unknown result.
 */
package oracle.dbtools.oauth.jwt;

import java.security.SignatureException;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;

public interface JWTParser {
	JWTClaimsSet parse(String token) throws InvalidTimeValueException, JWTClaim.InvalidJWTClaimsException, InvalidJWTException, InvalidJWKStateException, SignatureException;
}
