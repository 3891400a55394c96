/*
 * Checks access tokens that start with the marker character, decodes the rest through
 * CryptoMessages and accepts only a payload typed as a bearer token whose creation time plus
 * duration is still ahead of the clock. The principal string stored in the payload is rebuilt
 * through RoleBasedPrincipals and returned as the valid result. The payload keys and the bearer
 * type value are the package constants that OAuthTokenServlet writes.
 */
package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Validates the bearer token issued by {@link OAuthTokenServlet}, returning the {@link RoleBasedPrincipal} carried in the token while it has not expired.
 *
 */
@Provides
public class OAuthCryptoTokenAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {
  private final CryptoMessages crypto;
  private final Log log;
  private final RoleBasedPrincipals principals;
  /**
   * Same character that OAuthTokenServlet.toToken puts in front of each token it issues; a token
   * without it ends as unknown, leaving it to other authenticators.
   */
  public static final String PREFIX = "~";
  
  @Inject
  OAuthCryptoTokenAuthenticator(Log log, Challenges challenges, CryptoMessages crypto, RoleBasedPrincipals principals) {
    super(challenges);
    this.log = log;
    this.crypto = crypto;
    this.principals = principals;
  }

  @Override
  protected AuthenticationResult verify(String token) {
    if (token.startsWith(PREFIX)) {
      token = token.substring(1);
      CryptoMessage msg = crypto.decode(token);
      // A token that cannot be decoded is only logged and falls through to unknown rather than
      // invalid.
      if (msg == null) {
        log.warning("Could not decode access token");
      } else {
        MultiAssociativeArray<String, String> payload = msg.payload();
        String type = payload.get(OAuthTokenServlet.TYPE);
        // A refresh token carries a different type value, so it fails this test and also ends as
        // unknown; only bearer tokens authenticate here.
        if (OAuthTokenServlet.BEARER_TOKEN.equals(type)) {
          long created = PrimitiveTypes.valueOf(payload.get(OAuthTokenServlet.CREATED), Long.class);
          long duration = PrimitiveTypes.valueOf(payload.get(OAuthTokenServlet.DURATION), Long.class);
          // Both values are milliseconds: created 1000 and duration 3600000 give expiry 3601000,
          // accepted only while the clock reads below that.
          long expiry = created + duration;
          long now = System.currentTimeMillis();
          if (expiry > now) {
            String text = payload.get(OAuthTokenServlet.PRINCIPAL);
            RoleBasedPrincipal principal = principals.fromString(text);
            return AuthenticationResult.valid(principal);
          } else {
            // An expired bearer token is rejected with the inherited invalid-token challenge.
            return AuthenticationResult.invalid(invalidTokenChallenge());
          }
        }
      }
    }
    return AuthenticationResult.unknown();
  }
}
