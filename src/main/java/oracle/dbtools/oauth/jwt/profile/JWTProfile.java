package oracle.dbtools.oauth.jwt.profile;

import java.net.URL;

import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Immutable settings used to validate a JWT and to fetch its JWK set; every field is set once in
 * the constructor.
 */
public class JWTProfile {
	private final URL jwkURL;
	private final String audience;
	private final String issuer;
	private final TimeDuration allowedSkew;
	private final TimeDuration allowedAge;
	private final int jwksMaxSize;
	private final TimeDuration jwksConnectionTimeout;
	private final TimeDuration jwksReadTimeout;

	/**
	 *
	 * @param jwkURL The URL of the JWK set
	 * @param issuer The expected issuer of the JWT
	 * @param audience The expected audience of the JWT
	 * @param allowedSkew The allowed clock skew time used when validating the time based claims in the JWT, can be set as {@link TimeDuration#disabled} to disable checking.
	 * @param allowedAge The allowed age the JWT can be, can be set as {@link TimeDuration#disabled} to disable checking.
	 * @param jwksMaxSize The allowed JWKS size
	 * @param jwksConnectionTimeout The allowed JWKS connection timeout
	 * @param jwksReadTimeout The allowed JWKS read timeout
	 */
	public JWTProfile(URL jwkURL, String issuer, String audience,
						TimeDuration allowedSkew, TimeDuration allowedAge, int jwksMaxSize,
						TimeDuration jwksConnectionTimeout,
						TimeDuration jwksReadTimeout) {
		// All arguments are checked before any field is assigned, so a rejected argument never
		// leaves a partly built profile.
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE((Object)issuer, audience);
		IllegalArgumentChecker.ifNullThrowIAE(jwkURL, allowedSkew, allowedAge, jwksConnectionTimeout, jwksReadTimeout);
		// A jwksMaxSize outside the range 0 to Integer.MAX_VALUE is rejected with
		// IllegalArgumentException.
		IllegalArgumentChecker.ifOutsideBoundsThrowIAE(jwksMaxSize, 0, Integer.MAX_VALUE);
		this.jwkURL = jwkURL;
		this.issuer = issuer;
		this.audience = audience;
		this.allowedSkew = allowedSkew; // not null as checked above
		this.allowedAge = allowedAge; // not null as checked above
		this.jwksMaxSize = jwksMaxSize;
		this.jwksConnectionTimeout = jwksConnectionTimeout;
		this.jwksReadTimeout = jwksReadTimeout;
	}

	/**
	 * Uses the AuthSettings defaults for skew, age and timeouts, and a fixed JWKS size of 100000,
	 * which passes the bounds check.
	 */
	public JWTProfile(URL jwkURL, String issuer, String audience) {
		this(jwkURL, issuer, audience,
				AuthSettings.DEFAULT_JWT_ALLOWED_SKEW,
				AuthSettings.DEFAULT_JWT_ALLOWED_AGE,
				100000,
				AuthSettings.DEFAULT_JWKS_CONNECTION_TIMEOUT,
				AuthSettings.DEFAULT_JWKS_READ_TIMEOUT);
	}

	public TimeDuration getJWKSReadTimeout() {
		return jwksReadTimeout;
	}

	public TimeDuration getJWKSConnectionTimeout() {
		return jwksConnectionTimeout;
	}

	public int getJWKSMaxSize() {
		return jwksMaxSize;
	}

	public TimeDuration getAllowedAge() {
		return allowedAge;
	}

	public TimeDuration getAllowedSkew() {
		return allowedSkew;
	}

	public String getAudience() {
		return audience;
	}

	public String getIssuer() {
		return issuer;
	}

	public URL getJWKURL() {
		return jwkURL;
	}


}
