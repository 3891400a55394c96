/*
 * Checks opaque bearer tokens by asking OAuthProvider which principal a token grants, and returns
 * unknown for token shapes meant for other authenticators.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class OAuthResourceAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {
  private final Log log;
  private final OAuthProvider provider;

  @Inject
  OAuthResourceAuthenticator(Log log, Challenges challenges, OAuthProvider provider) {
    super(challenges);
    this.log = log;
    this.provider = provider;
  }

  @Override
  protected AuthenticationResult verify(String token) {
    RoleBasedPrincipal principal = null;
    // Returning unknown rather than invalid lets another authenticator try the token.
    if (token.startsWith("~")) {
      // Not a token handled here
      return AuthenticationResult.unknown();
    }
    // Three dot-separated parts marks a JWT; split drops trailing empty parts, so "a.b." yields
    // two parts and still reaches the provider.
    if(token.split("\\.").length==3) {
      // A JWT; left to other authenticators
      return AuthenticationResult.unknown();
    }
    try {
      principal = provider.accessGranted(token);
    } catch (OAuthException e) {
      log.fine(e);
      // A provider failure gets the client-privileges-changed challenge, while a null principal
      // below gets the invalid-token challenge.
      return AuthenticationResult.invalid(clientPrivilegesChangedChallenge());
    }
    if (principal != null) {
      return AuthenticationResult.valid(principal);
    } else {
      return AuthenticationResult.invalid(invalidTokenChallenge());
    }
  }
}
