/*
 * Hook that JWTClaim.equals calls when plain value equality fails.
 */
package oracle.dbtools.oauth.jwt;

public interface JWTClaimCustomValueCompare {
	boolean customValueCompare(JWTClaim jwtClaim);
}
