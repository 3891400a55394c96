package oracle.dbtools.oauth.jwt;

import java.util.Set;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks a parsed claims set against fixed expected claim values and a set of claim names that
 * must be present. It throws on the first mismatch and otherwise returns the same set unchanged.
 */
public class JWTExpectedClaimsVerifier {

    private final JWTExpectedClaimSet expectedClaims;
    private final Set<String> requiredClaims;
    private final Log log;

    public JWTExpectedClaimsVerifier(JWTExpectedClaimSet expectedClaims, Set<String> requiredClaims, Log log) {
        // All three arguments must be non-null and, for the collections, non-empty, so a verifier
        // with no required claims cannot be built.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(expectedClaims, requiredClaims, log);
        this.expectedClaims = expectedClaims;
        this.requiredClaims = requiredClaims;
        this.log = log;
    }

    public JWTClaimsSet verify(JWTClaimsSet jwtClaimsSet) throws JWTClaim.InvalidJWTClaimsException {
        IllegalArgumentChecker.ifNullThrowIAE(jwtClaimsSet);
        // This relies on ClaimSet.contains and JWTClaim.equals. The expected-values check runs
        // first, and either failure throws the same message-less exception.
        if (!jwtClaimsSet.contains(expectedClaims)) {
            throw new JWTClaim.InvalidJWTClaimsException();
        }
        if (!jwtClaimsSet.contains(requiredClaims)) {
            throw new JWTClaim.InvalidJWTClaimsException();
        }
        return jwtClaimsSet;
    }

}
