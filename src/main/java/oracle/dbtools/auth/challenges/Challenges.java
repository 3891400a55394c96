package oracle.dbtools.auth.challenges;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The challenges answered to a request whose bearer token is refused (RFC 6750, section 3).
 */
@Provides
public class Challenges {

    @Inject
    public Challenges() {
    }

    /**
     * The challenge for a token issued before the client's privileges changed.
     *
     * @return the challenge.
     */
    public AuthenticationChallenge<Map<String, String>> clientPrivilegesChanged() {
        // The same shared instance on every call.
        return CLIENT_PRIVILEGES_CHANGED;
    }

    /**
     * The challenge for a token that is expired, revoked or malformed.
     *
     * @return the challenge.
     */
    public AuthenticationChallenge<Map<String, String>> invalidToken() {
        return INVALID_TOKEN;
    }

    /**
     * A {@code Bearer} challenge.
     */
    private static final class BearerChallenge implements AuthenticationChallenge<Map<String, String>> {
        private BearerChallenge(final String error, final String description) {
            // LinkedHashMap keeps insertion order, so error always comes before error_description.
            final Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("error", error);
            parameters.put("error_description", description);
            // Unmodifiable, since each challenge is a single instance shared by every caller.
            this.parameters = Collections.unmodifiableMap(parameters);
        }

        @Override
        public Map<String, String> parameters() {
            return parameters;
        }

        @Override
        public String scheme() {
            return BEARER;
        }

        @Override
        public String toString() {
            return BEARER + ' ' + parameters;
        }

        private final Map<String, String> parameters;
    }

    private static final String BEARER = "Bearer";
    /**
     * Both challenges use the invalid_token error; only the description tells them apart.
     */
    private static final AuthenticationChallenge<Map<String, String>> CLIENT_PRIVILEGES_CHANGED = new BearerChallenge(
            "invalid_token", "The privileges of the client have changed since the token was issued");
    private static final AuthenticationChallenge<Map<String, String>> INVALID_TOKEN = new BearerChallenge(
            "invalid_token", "The access token is expired, revoked, malformed, or invalid for other reasons");
}
