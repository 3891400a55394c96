/*
 * Checks a token's iat, exp and optional nbf claims against the current time, an allowed clock
 * skew and an optional maximum age. Claim values are epoch seconds, converted to milliseconds
 * before they are compared with now. Comparisons between two claims stay in seconds and use no
 * skew. Each failed check throws InvalidTimeValueException with a message naming the rule. A claim
 * with the wrong JSON type is wrapped in the same exception. Subclasses can replace currentTime,
 * as JWTBaseParser does with a Clock.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.json.JsonValue;

import java.time.Instant;
import java.util.Optional;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public class JWTTimeClaimsVerifier {
	private final TimeDuration allowedAge;
	private final  TimeDuration allowedSkew;
	private final Log log;

	public JWTTimeClaimsVerifier(TimeDuration allowedSkew, TimeDuration allowedAge,  Log log) {
		IllegalArgumentChecker.ifNullThrowIAE(allowedSkew, allowedAge, log);
		this.allowedSkew = allowedSkew;
		this.allowedAge = allowedAge;
		this.log = log;
	}

	public JWTClaimsSet verify(JWTClaimsSet jwtClaimsSet) throws InvalidTimeValueException	{
		// An empty claim set raises IllegalArgumentException here instead of
		// InvalidTimeValueException.
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwtClaimsSet);
        Optional<JWTClaim> iat = jwtClaimsSet.getJWTClaim(JWTClaim.IAT);
        Optional<JWTClaim> exp = jwtClaimsSet.getJWTClaim(JWTClaim.EXP);
        Optional<JWTClaim> nbf = jwtClaimsSet.getJWTClaim(JWTClaim.NBF);
        verify(iat, exp, nbf);
        return jwtClaimsSet;

	}

    protected Instant currentTime() {
        return Instant.now();
    }

    private boolean notSpecified(Optional<JWTClaim> claim) {
		if(claim.isEmpty()) return true;
		// A claim whose value is JSON null counts as absent, so "nbf": null skips every nbf rule,
		// and a null iat or exp fails as missing.
		if( claim.get().getValue() == null || claim.get().getValue().getValueType() == JsonValue.ValueType.NULL) return true;
		return false;
	}

    /**
     * The null checks let toMillis reuse this path with no skew.
     */
    private long skewMillisForwards(Long millis, TimeDuration allowedSkew) {
        return millis + (allowedSkew != null ? allowedSkew.toMillis() : 0L);
    }

    private long skewMillisBackwards(Long millis, TimeDuration allowedSkew) {
        return millis - (allowedSkew != null ? allowedSkew.toMillis() : 0L);
    }

    private long toMillis(Long seconds) {
        return toMillisForward(seconds, null);
    }

    private long toMillisForward(Long seconds, TimeDuration allowedSkew) {
        return skewMillisForwards(seconds * 1000L, allowedSkew);
    }

	private void verify(Optional<JWTClaim> iat, Optional<JWTClaim> exp, Optional<JWTClaim> nbf) throws InvalidTimeValueException {
        // Sub-second precision is dropped because the clock is read through getEpochSecond. With
        // now at 1000 s and a 60 s skew, nowMillis is 1,000,000, nowPlusSkew is 1,060,000 and
        // nowMinusSkew is 940,000.
        long nowMillis = currentTime().getEpochSecond() * 1000L;
        long nowPlusSkew = skewMillisForwards(nowMillis, allowedSkew);
        long nowMinusSkew = skewMillisBackwards(nowMillis, allowedSkew);
        // The age limit is widened by the skew. With a 300 s age and a 60 s skew at 1000 s,
        // earliestValidIAT is 1,000,000 - 360,000 = 640,000, so an iat of 640 is too old and an
        // iat of 641 passes. A disabled age yields null, which skips that check.
        Long earliestValidIAT = allowedAge != null && allowedAge.enabled() 
        		? nowMillis - ( allowedAge.toMillis() +  allowedSkew.toMillis()) : null;
		    // Both iat and exp are mandatory, so the later get calls on them cannot fail; nbf is
		    // optional and is checked before each use.
		    if( notSpecified(iat) || notSpecified(exp)) throw new InvalidTimeValueException("iat or exp claims are missing");
		    try {
			    if( toMillis(iat.get().getLongValue()) > nowPlusSkew) {
			    	throw new InvalidTimeValueException("JSON Web Token issued in the future");
			    }
			    // This is a raw comparison in seconds with no skew, so nbf equal to iat is
			    // accepted.
			    if( !notSpecified(nbf) &&  iat.get().getLongValue() > nbf.get().getLongValue()) {
			    	throw new InvalidTimeValueException("JSON Web Token issued after first possible use");
			    }
			    if( !notSpecified(nbf) && toMillis(nbf.get().getLongValue()) > nowPlusSkew) {
			    	throw new InvalidTimeValueException("JSON Web Token presented too early");
			    }
			    if( !notSpecified(nbf) && exp.get().getLongValue() < nbf.get().getLongValue()) {
			    	throw new InvalidTimeValueException("JSON Web Token set to expired before first use");
			    }
			    if( exp.get().getLongValue() < iat.get().getLongValue()) {
			    	throw new InvalidTimeValueException("JSON Web Token set to expired before being issued");
			    }
			    // The comparison is inclusive, so an exp of 940 at now 1000 s with a 60 s skew
			    // counts as expired, while 941 is still valid.
			    if(  toMillis(exp.get().getLongValue())  <= nowMinusSkew)  {
			    	throw new InvalidTimeValueException("JSON Web Token has expired");
			    }
				if(  earliestValidIAT != null && toMillis(iat.get().getLongValue()) <= earliestValidIAT )
				  throw new InvalidTimeValueException("JSON Web Token was issued too long ago");
		    } catch (JWTClaim.InvalidJWTClaimsException e) {
		    	throw new InvalidTimeValueException(e);
		    }
	}
}
