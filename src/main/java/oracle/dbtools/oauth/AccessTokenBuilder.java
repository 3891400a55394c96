/*
 * Collects the tokens and lifetimes of one OAuth session through chained setters that each return
 * this; build then passes them to the AccessTokens constructor. Fields that are never set stay
 * null or 0, which AccessTokens reads as a token not issued.
 */
package oracle.dbtools.oauth;

/**
 * Builds {@link AccessTokens}. Durations are in milliseconds.
 */
class AccessTokenBuilder {
    private String accessToken;
    private long accessDuration;
    private String authCodeToken;
    private long authCodeDuration;
    private String firstPartyToken;
    private long firstPartyDuration;
    private String refreshToken;
    private long refreshDuration;

    /**
     * The constructor is private, so instances come only from getInstance, and each call yields a
     * fresh builder.
     */
    private AccessTokenBuilder() {
    }

    static AccessTokenBuilder getInstance() {
        return new AccessTokenBuilder();
    }

    AccessTokenBuilder accessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    AccessTokenBuilder accessDuration(long accessDuration) {
        this.accessDuration = accessDuration;
        return this;
    }

    AccessTokenBuilder authCodeToken(String authCodeToken) {
        this.authCodeToken = authCodeToken;
        return this;
    }

    AccessTokenBuilder authCodeDuration(long authCodeDuration) {
        this.authCodeDuration = authCodeDuration;
        return this;
    }

    AccessTokenBuilder firstPartyToken(String firstPartyToken) {
        this.firstPartyToken = firstPartyToken;
        return this;
    }

    AccessTokenBuilder firstPartyDuration(long firstPartyDuration) {
        this.firstPartyDuration = firstPartyDuration;
        return this;
    }

    AccessTokenBuilder refreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    AccessTokenBuilder refreshDuration(long refreshDuration) {
        this.refreshDuration = refreshDuration;
        return this;
    }

    AccessTokens build() {
        // The constructor takes the tokens in its own order, each followed by its duration:
        // access, refresh, first-party, then authorization code. Keep that order when adding a
        // token.
        return new AccessTokens(accessToken, accessDuration, refreshToken, refreshDuration,
                firstPartyToken, firstPartyDuration, authCodeToken, authCodeDuration);
    }
}
