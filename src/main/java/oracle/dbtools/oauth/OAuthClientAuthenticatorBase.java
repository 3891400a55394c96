package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyType;

/**
 * Base class of the authenticators of OAuth clients: the credentials asked for are the client
 * identifier (the user name) and the client secret (the password), as a client sends them with
 * HTTP Basic authentication.
 */
public abstract class OAuthClientAuthenticatorBase extends AuthenticatorBase {
    private final RoleBasedPrincipals principals;

    protected OAuthClientAuthenticatorBase(RoleBasedPrincipals principals) {
        this.principals = principals;
    }

    /**
     * Credentials without a user name or password are not of a client, and are answered as
     * unknown.
     */
    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        NameCallback name = new NameCallback("username");
        // The false argument means the secret is not echoed while it is entered.
        PasswordCallback password = new PasswordCallback("password", false);
        // Both callbacks go to the handler in one call, so the client identifier and the secret
        // come from the same credentials.
        callback(callbackHandler, new Callback[] { name, password });
        String clientId = name.getName();
        char[] clientSecret = password.getPassword();
        // A handler that supplies no user name or no password leaves it null. That case is
        // answered as unknown, never as invalid.
        if (clientId == null || clientSecret == null) {
            return unknown();
        }
        AuthenticationResult result = verify(clientId, clientSecret);
        // A subclass that returns null is treated as not recognising the client.
        return result == null ? unknown() : result;
    }

    /**
     * Checks the secret of a client.
     *
     * @param clientId     the client identifier
     * @param clientSecret the secret
     * @return the result
     */
    protected abstract AuthenticationResult verify(String clientId, char[] clientSecret);

    /**
     * The principal of an authenticated client.
     *
     * @param clientId the client identifier
     * @param roles    the roles of the client
     * @return the principal, of type {@link PartyType#CLIENT_APPLICATION}
     */
    protected RoleBasedPrincipal clientPrincipal(String clientId, String[] roles) {
        // The party type marks the principal as a client application; the given roles are added to
        // it.
        return principals.builder(clientId).partyType(PartyType.CLIENT_APPLICATION).add(roles).build();
    }

    protected AuthenticationResult invalid() {
        return AuthenticationResult.invalid();
    }

    protected AuthenticationResult unknown() {
        return AuthenticationResult.unknown();
    }
}
