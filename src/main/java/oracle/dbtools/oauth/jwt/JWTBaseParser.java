/*
 * Parses and fully checks one JWT string using the JWK state found by a JWTProfileVerifier. The
 * steps run in a fixed order. First the signature and JSON are parsed, then the payload is wrapped
 * in a JWTClaimsSet, which strips prohibited scopes. Next the time claims are checked against the
 * profile's skew and age, and last the issuer, audience and required claims are checked. The first
 * failing step throws, and the claims set is returned only if every step passes.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.json.Json;

import java.security.SignatureException;
import java.time.Clock;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.JWTProfileVerifier;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public class JWTBaseParser implements JWTParser {
	protected final JWKStateProvider jwkStateProvider;
	protected final Clock clock;
	protected final Log log;
	private final List<String> prohibitedScopes;

	public JWTBaseParser (JWKStateProvider jwkStateProvider,  Clock clock,  Log log, List<String> prohibitedScopes ) {
		this.jwkStateProvider = jwkStateProvider;
		this.clock = clock;
		this.log = log;
		this.prohibitedScopes = prohibitedScopes;
	}

	@Override
	public JWTClaimsSet parse(String token) throws InvalidTimeValueException, JWTClaim.InvalidJWTClaimsException, InvalidJWTException, InvalidJWKStateException, SignatureException {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);
		// A new verifier is built on every call around the shared JWKStateProvider, so no parse
		// state is kept between tokens.
		JWTVerifier jwtVerifier = new JWTProfileVerifier(jwkStateProvider, log);
		JWTState jwtState =  jwtVerifier.parse(token);
		// Building the claims set can already throw InvalidJWTClaimsException, for example when
		// "scope" is present but not a string.
		JWTClaimsSet jwtClaimsSet  = new JWTClaimsSet(prohibitedScopes, jwtState.getPayload());
		JWTProfile jwtProfile = jwtState.getJWKState().getJWTProfile();
		// Skew, age, issuer and audience come from the profile attached to the key that verified
		// the token, so different keys can carry different rules.
		JWTTimeClaimsVerifier jwtTimeClaimsVerifier = createJWTTimeClaimsVerifier(jwtProfile.getAllowedSkew(), jwtProfile.getAllowedAge(), clock, log);
		jwtTimeClaimsVerifier.verify(jwtClaimsSet);
		// This runs after the time checks, so an expired token with a wrong issuer is reported as
		// a time failure.
		JWTExpectedClaimsVerifier  jwtExpectedClaimsVerifier = createJWTExpectedClaimsVerifier(jwtProfile.getIssuer(), jwtProfile.getAudience(), REQUIRED_CLAIMS, log);
		jwtExpectedClaimsVerifier.verify(jwtClaimsSet);
		return jwtClaimsSet;
	}

	private JWTExpectedClaimsVerifier createJWTExpectedClaimsVerifier(String issuer, String audience, Set<String> requiredClaims, Log log) throws JWTClaim.InvalidJWTClaimsException {
		JWTClaim issClaim = new JWTClaim(JWTClaim.ISSUER_CLAIM, Json.createValue(issuer));
		// The audience is wrapped in JWTClaimArrayAware so that comparing it by equals with the
		// token's "aud" also matches an array containing the configured value, such as
		// ["web","api"] for "api".
		JWTClaim audClaim = new JWTClaimArrayAware(JWTClaim.AUDIENCE_CLAIM, Json.createValue(audience));
		JWTExpectedClaimSet jwtClaimsSet = new JWTExpectedClaimSet(issClaim, audClaim);
		JWTExpectedClaimsVerifier verifier = new JWTExpectedClaimsVerifier(jwtClaimsSet, requiredClaims, log);
		return verifier;
	}

	private JWTTimeClaimsVerifier createJWTTimeClaimsVerifier(TimeDuration allowedSkew, TimeDuration allowedAge,	Clock clock, Log log) {

		// The anonymous subclass replaces currentTime with the injected Clock, so a fixed clock
		// gives repeatable time checks.
		JWTTimeClaimsVerifier verifier = new JWTTimeClaimsVerifier(allowedSkew, allowedAge, log) {
			@Override
			protected Instant currentTime() {
				return clock.instant();
			}
		};
		return verifier;
	}

	/**
	 * These are the claims every token must carry: exp, aud, iss and sub. The set is an anonymous
	 * HashSet subclass filled by an instance initializer, and the serialVersionUID is there
	 * because HashSet is Serializable.
	 */
	private static final Set<String>  REQUIRED_CLAIMS = new HashSet<String>() {
		private static final long serialVersionUID = 4482512515912641540L;

		{
			add(JWTClaim.EXP_CLAIM);
			add(JWTClaim.AUDIENCE_CLAIM);
			add(JWTClaim.ISSUER_CLAIM);
			add(JWTClaim.SUBJECT_CLAIM);

		}
	};
}
