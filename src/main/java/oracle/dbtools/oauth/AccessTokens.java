package oracle.dbtools.oauth;

import java.util.concurrent.TimeUnit;

/**
 * The tokens issued for one OAuth session: an access token, a refresh token, a first-party token
 * and an authorization code, each with its lifetime in milliseconds. A token that was not issued
 * is null and has a lifetime of 0. Built by {@link AccessTokenBuilder}.
 */
public class AccessTokens {
    private final String accessToken;
    private final long accessDuration;
    private final String authCodeToken;
    private final long authCodeDuration;
    private final String firstPartyToken;
    private final long firstPartyDuration;
    private final String refreshToken;
    private final long refreshDuration;

    /**
     * The parameter order (access, refresh, first-party, auth code) differs from the field order.
     * Every pair is String then long, so swapped pairs still compile.
     */
    AccessTokens(String accessToken, long accessDuration, String refreshToken, long refreshDuration,
                 String firstPartyToken, long firstPartyDuration, String authCodeToken, long authCodeDuration) {
        this.accessToken = accessToken;
        this.accessDuration = accessDuration;
        this.refreshToken = refreshToken;
        this.refreshDuration = refreshDuration;
        this.firstPartyToken = firstPartyToken;
        this.firstPartyDuration = firstPartyDuration;
        this.authCodeToken = authCodeToken;
        this.authCodeDuration = authCodeDuration;
    }

    public String accessToken() {
        return accessToken;
    }

    public long accessDurationInSeconds() {
        // Truncates toward zero: 3,599,999 ms gives 3599 seconds, and any lifetime under 1000 ms
        // gives 0.
        return TimeUnit.MILLISECONDS.toSeconds(accessDuration);
    }

    public String authCodeToken() {
        return authCodeToken;
    }

    public long authCodeDurationInSeconds() {
        // Same truncation as accessDurationInSeconds; an authorization code that was not issued
        // reports 0.
        return TimeUnit.MILLISECONDS.toSeconds(authCodeDuration);
    }

    public String firstPartyToken() {
        return firstPartyToken;
    }

    public long firstPartyDurationInSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(firstPartyDuration);
    }

    public String refreshToken() {
        return refreshToken;
    }

    public long refreshDurationInSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(refreshDuration);
    }

    /**
     * True when an authorization code was issued, which the client exchanges at /oauth/token.
     */
    public boolean isAuthorizationCode() {
        return authCodeToken != null;
    }

    public boolean hasRefreshToken() {
        return refreshToken != null;
    }

    /**
     * True for an access token handed to the client through the user agent (the implicit grant):
     * no authorization code and no refresh token. Such a token is sent in the redirect's fragment.
     */
    public boolean isIndirectToken() {
        // An access token together with only a first-party token still counts as indirect.
        return accessToken != null && authCodeToken == null && refreshToken == null;
    }

    @Override
    public String toString() {
        // Only the lifetimes are printed; the token values are left out.
        return "AccessTokens [accessDuration=" + accessDuration + ", refreshDuration=" + refreshDuration
                + ", firstPartyDuration=" + firstPartyDuration + ", authCodeDuration=" + authCodeDuration + "]";
    }

    /**
     * The kind of token a session is looked up by. The name is passed to the database.
     */
    public enum TokenType {
        AUTH_CODE, REFRESH
    }
}
