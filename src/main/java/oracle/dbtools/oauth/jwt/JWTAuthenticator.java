/*
 * Decides whether a bearer token is a valid JWT by trying each injected JWTParser in turn and
 * turning the first decisive outcome into an AuthenticationResult. The public verify loops over
 * the parsers, and the private verify maps one parser's claims or exceptions to valid, invalid or
 * unknown. A valid result carries a ScopeBasedPrincipal built from the "sub" claim and the token's
 * permitted scopes. Unknown means "not mine", so the next parser may try.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.inject.Inject;
import jakarta.json.JsonValue;

import java.security.SignatureException;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.ScopeBasedPrincipal;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JWTAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {
	private final Iterable<JWTParser> jwtParsers;
	private final Log log;
	private final ScopeBasedPrincipals scopeBasedPrincipals;

	@Inject
	public JWTAuthenticator(
			Challenges challenges, ScopeBasedPrincipals scopeBasedPrincipals,
			Log  log, Iterable<JWTParser> jwtParsers
			) throws Exception {
		super(challenges);
		this.jwtParsers = jwtParsers;
		this.scopeBasedPrincipals = scopeBasedPrincipals;
		this.log = log;
	}
	@Override
	protected AuthenticationResult verify(String token) {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);
		AuthenticationResult result =  AuthenticationResult.unknown();
		// Parsers run in iteration order and the loop stops at the first VALID or INVALID result.
		// If every parser returns UNKNOWN, or the iterable is empty, the caller gets UNKNOWN.
		for (JWTParser jwtParser: jwtParsers	) {
			result = verify(token, jwtParser);
			if  (!AuthenticationStatus.UNKNOWN.equals(result.status()))
				break;
		}
		return result;
	}

	/**
	 * Asks one parser to parse the token and classifies the outcome. Time and claim failures
	 * become INVALID with the invalid-token challenge, which stops the outer loop. Malformed
	 * tokens, missing key state and signature failures become UNKNOWN, so another parser may still
	 * accept the token.
	 */
	private AuthenticationResult verify(String  token, JWTParser jwtParser) {
		AuthenticationResult result = null;
		try {
			JWTClaimsSet jwtClaimsSet = jwtParser.parse(token);
			// A parser can return an empty claim set, and that is treated as "cannot judge" rather
			// than as a rejection.
			if (jwtClaimsSet.size() == 0)
				return AuthenticationResult.unknown();
			Optional<JWTClaim> subject = jwtClaimsSet.getJWTClaim("sub");
			// The subject must be present, a JSON string, and not blank after trimming; for
			// example "sub": 42 or "sub": "  " is rejected as INVALID.
			if (subject.isEmpty() || subject.get().hasNullValue() || subject.get().getValue().getValueType() != JsonValue.ValueType.STRING || subject.get().getStringValue().trim().length() < 1) {
				return AuthenticationResult.invalid(invalidTokenChallenge());
			}
			List<String> scopeNames = jwtClaimsSet.getScopes();
			// The principal's name is the raw subject string, untrimmed, and its scopes are those
			// JWTClaimsSet kept after removing prohibited entries.
			ScopeBasedPrincipal principal = scopeBasedPrincipals.builder(subject.get().getStringValue()).add(scopeNames).build();
			result =  AuthenticationResult.valid(principal);
		} catch (InvalidTimeValueException e) {
			log.info(e.getMessage());
			result =  AuthenticationResult.invalid(invalidTokenChallenge());
		} catch (JWTClaim.InvalidJWTClaimsException e) {
			log.info(e.getMessage());
			result =  AuthenticationResult.invalid(invalidTokenChallenge());
		} catch (InvalidJWTException e) {
			log.info(e.getMessage());
			result =  AuthenticationResult.unknown();
		} catch (InvalidJWKStateException e) {
			log.info(e.getMessage());
			result =  AuthenticationResult.unknown();
		} catch (SignatureException e) {
			log.info(e.getMessage());
			result =  AuthenticationResult.unknown();
		}
		if (result == null) {
			result = AuthenticationResult.unknown();
		}
		return result;
	}
}
