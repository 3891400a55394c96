/*
 * Contract for decoding and signature-checking a token into a JWTState, with constants pairing the
 * JWS RS256, RS384 and RS512 names to Java Signature algorithm names.
 */
package oracle.dbtools.oauth.jwt;

import java.security.SignatureException;

public interface JWTVerifier {
	static final String  ALGORITHM_RS256= "RS256";
	static final String  ALGORITHM_RS384 = "RS384";
	static final String  ALGORITHM_RS512 = "RS512";
	static final String SIGNATURE_RS256 = "SHA256withRSA";
	static final String SIGNATURE_RS384= "SHA384withRSA";
	static final String SIGNATURE_RS512= "SHA512withRSA";
	JWTState parse(String token) throws InvalidJWTException, InvalidJWKStateException, SignatureException;

}
