/*
 * ClaimSet holding the values a token must match, built by JWTBaseParser from a profile's issuer
 * and audience.
 */
package oracle.dbtools.oauth.jwt;

public class JWTExpectedClaimSet extends ClaimSet {

	public JWTExpectedClaimSet(JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
		super(claims);
	}

}
