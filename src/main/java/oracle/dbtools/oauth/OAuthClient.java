/*
 * Mutable holder for one registered OAuth client's attributes. The three duration fields are in
 * seconds; AccessTokensFactory converts them to milliseconds and falls back to configured
 * lifetimes when they are null.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.Set;

class OAuthClient {
        public BigDecimal dbId;
        public OAuthProviderImpl.AuthFlow authFlow;
        public String clientId;
        public String description;
        public String email;
        public String name;
        public String redirectUri;
        public OAuthProviderImpl.ResponseType responseType;
        public String secret;
        public String supportUri;

        public Set<Scope> scopes;
        public Boolean hasLogo;
        public BigDecimal tokenDuration; //in seconds
        public BigDecimal refreshDuration; //in seconds
        public BigDecimal codeDuration; //in seconds
        public OAuthClient() {
            //Empty constructor
        }
    }
