package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

//Generates access, refresh and first party tokens based on configuration and client specified
//durations
@Provides
public class AccessTokensFactory {
    private final Log log;
    private final TimeDuration refreshTokenLifetime;
    private final TimeDuration tokenLifetime;
    
    /**
     * With a token lifetime of 1 hour and no refresh lifetime configured, the refresh token lasts
     * 24 hours.
     */
    public static final long REFRESH_TOKEN_MULTIPLIER = 24; //By default the refresh token lasts this many times as long as the access token
    /**
     * Integer division of milliseconds: a 1 hour lifetime (3,600,000 ms) gives a 300,000 ms (5
     * minute) code, and any lifetime under 12 ms gives 0.
     */
    private static final long AUTH_CODE_DIVISOR = 12; //The code lasts a fraction of the access token, specified here
    
    @Inject
    AccessTokensFactory(@Named("security.oauth.tokenLifetime") 
            TimeDuration tokenLifetime,
            @Optional @Named("security.oauth.refreshLifetime") 
            TimeDuration refreshTokenLifetime,
            Log log) { 
        this.tokenLifetime = tokenLifetime;
        // May be null because it is @Optional; _refreshDuration then derives the value from
        // tokenLifetime.
        this.refreshTokenLifetime = refreshTokenLifetime;
        this.log = log;        
    }
    
    AccessTokens accessAndRefreshTokens(OAuthClient client) {
        //Generate random access token and refresh token, set their durations based on config/client,
        //and build the tokens
        long accessDuration = getAccessTokenDurationFromClient(client);
        // All durations here are in milliseconds. Client overrides arrive in seconds and are
        // converted.
        long refreshDuration = getRefreshTokenDurationFromClient(client);
        
        // Access, refresh and first-party values are three independent random identifiers.
        String accessToken = Identifiers.randomIdentifier();
        String refreshToken = Identifiers.randomIdentifier();
        String firstParty = Identifiers.randomIdentifier();        
        
        return AccessTokenBuilder.getInstance()
                            .accessDuration(accessDuration)
                            .accessToken(accessToken)
                            .refreshToken(refreshToken)
                            .refreshDuration(refreshDuration)
                            .firstPartyToken(firstParty)
                            .firstPartyDuration(accessDuration)
                            .build(); //the first-party token lasts as long as the regular access
                            //token
    }
    
    AccessTokens accessTokenOnly(OAuthClient client) {
        //generate random access token, set duration based on config/client,
        //and build the tokens
        long accessDuration = getAccessTokenDurationFromClient(client);
        String accessToken = Identifiers.randomIdentifier();
        // Only an access token is set, so the result carries no refresh or first-party token.
        return AccessTokenBuilder.getInstance()
                    .accessDuration(accessDuration)
                    .accessToken(accessToken)                            
                    .build();
    }
    
    AccessTokens authorizationCode(OAuthClient client) {
        //Generate the authorization code and a first-party token, set the durations based on
        //config/client and build the tokens
        long authDuration = getCodeDurationFromClient(client);
        // The first-party duration below always comes from configuration, so a client
        // tokenDuration does not affect it on this path.
        String authToken = Identifiers.randomIdentifier();
        return AccessTokenBuilder.getInstance()
                .authCodeToken(authToken)
                .authCodeDuration(authDuration)
                .firstPartyToken(Identifiers.randomIdentifier())
                .firstPartyDuration(_tokenDuration()) //Note the first-party token duration
                //is tied to the access token, not to the auth code duration
                .build();
    }
    
    /**
     * Private helper methods
     */
    private long _codeDuration() {
        // Truncates toward zero, so the code duration is never longer than the access token
        // duration.
        long duration = _tokenDuration();
        //Divide by fraction to make the authorization code expire sooner
        duration /= AUTH_CODE_DIVISOR;
        return duration;
    }
    
    private long _refreshDuration() {
        if (refreshTokenLifetime == null) {
            // Used only when no refresh lifetime is configured.
            return _tokenDuration() * REFRESH_TOKEN_MULTIPLIER;
        }
        return refreshTokenLifetime.unit().toMillis(refreshTokenLifetime.duration());
    }
    
    private long _tokenDuration() {
        return tokenLifetime.unit().toMillis(tokenLifetime.duration());
    }
    
    private long getAccessTokenDurationFromClient(OAuthClient client) {
        //Falls back to the configured duration when the client value does not fit in a long
        long duration = _tokenDuration();
        // A null client or a null override keeps the configured duration.
        if (client!=null&&client.tokenDuration!=null) {
            try {
                // longValueExact throws ArithmeticException for a fractional value or one outside
                // the long range. duration is only reassigned on success, so the configured value
                // survives. toMillis does not throw: huge second counts saturate at
                // Long.MAX_VALUE.
                duration = client.tokenDuration.longValueExact();
                duration = TimeUnit.SECONDS.toMillis(duration);               
            } catch (ArithmeticException e) {
                log.warning("Invalid token duration for: " + client.name);
            }
        }         
        return duration;
    }
    
    private long getCodeDurationFromClient(OAuthClient client) {
        // Same fallback rules as the access token, with the code duration as the default.
        long duration = _codeDuration();
        if (client!=null&&client.codeDuration!=null) {
            try {
                duration = client.codeDuration.longValueExact();
                duration = TimeUnit.SECONDS.toMillis(duration);
            } catch (ArithmeticException e) {
                log.warning("Invalid code token duration for: " + client.name);
            }
        }        
        return duration;
    }
    
    private long getRefreshTokenDurationFromClient(OAuthClient client) {
        // Same fallback rules as the access token, with the refresh duration as the default.
        long duration = _refreshDuration();
        if (client!=null&&client.refreshDuration!=null) {
            try {
                duration = client.refreshDuration.longValueExact();                
                duration = TimeUnit.SECONDS.toMillis(duration);
            } catch (ArithmeticException e) {
                log.warning("Invalid refresh token duration for: " + client.name);
            }
        }        
        return duration;
    }
}
