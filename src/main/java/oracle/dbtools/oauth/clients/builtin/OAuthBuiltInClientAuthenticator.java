package oracle.dbtools.oauth.clients.builtin;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.oauth.OAuthClientAuthenticatorBase;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@link Authenticator} that validates the credentials(OAuth2 client ID and secret) against the preregistered built in clients.
 * 
 * <p>
 * The {@link AuthenticationResult} the authenticator returns depends on the client ID and the returned value from {@link OAuthBuiltInClient#verify(char[])}:
 * <ul>
 * <li>Unknown client ID - {@link AuthenticationResult#unknown()}</li>
 * <li>Invalid secret - {@link AuthenticationResult#isInvalid()} is <code>true</code></li>
 * <li>Valid secret - {@link AuthenticationResult#isValid()} is <code>true</code> with the client ID passed in as the <code>username</code>, of type {@link PartyType#CLIENT_APPLICATION}
 * and with the role <code>OAuth2 Client Application</code></li>
 * </ul>
 *
 */
@Provides
public class OAuthBuiltInClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {
  @Inject
  OAuthBuiltInClientAuthenticator(RoleBasedPrincipals principals) {
    super(principals);
  }

  @Override
  protected AuthenticationResult verify(String clientId, char[] clientSecret) {
    // A null result means the client ID is not a built in client. It is answered as unknown rather
    // than invalid, so an unregistered ID stays distinct from a wrong secret.
    OAuthBuiltInClient builtIn = OAuthBuiltInClient.byClientId(clientId);
    if (builtIn == null)
      return AuthenticationResult.unknown();
    boolean valid = builtIn.verify(clientSecret);
    if (valid)
      return AuthenticationResult.valid(clientId).partyType(PartyType.CLIENT_APPLICATION).add("OAuth2 Client Application").build();
    return invalid();
  }
}
