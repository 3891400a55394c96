/*
 * Handles POST requests to sign-in/token. It reads a bearer access token from the Authorization
 * header, decodes it into a payload through AccessTokenPayloads, opens a first-party session for
 * the payload's principal, sets the session cookie and writes a token response. Every request is
 * refused with ServiceUnavailableException unless the generate-token setting is on and
 * db.serviceNameSuffix is configured. Any servlet HttpSession is invalidated after the cookie and
 * response are written, whether or not writing succeeds.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Provides
@Dispatches(@PathTemplate(value = SignInTokenEndpoint.SIGN_IN_TOKEN_PATH, methods = "POST"))
public class SignInTokenEndpoint extends HttpServlet
{
    
    private final SignInSessionAuthenticator cookies;
    private final String dbServiceNameSuffix;
    private final boolean enabled;
    private final IdentityDomain identityDomain;
    private final AccessTokenPayloads payloads;
    private final Sessions sessions;
    static final String SIGN_IN_TOKEN_PATH = "sign-in/token";
    /**
     * Stored in lower case with its trailing space. The header is lower-cased before the
     * comparison, so "Bearer", "BEARER" and "bearer" all match.
     */
    private static final String BEARER_PREFIX = "bearer ";
    private static final long serialVersionUID = 5324561733282262407L;
    
    @Inject
    public SignInTokenEndpoint(AccessTokenPayloads payloads, IdentityDomain identityDomain, Sessions sessions, SignInSessionAuthenticator cookies,
            @Named(SignInSettings.GENERATE_ACCESS_TOKEN_ENABLED)boolean generateAccessTokenEnabled, @Optional @Named("db.serviceNameSuffix") String dbServiceNameSuffix)
    {
        this.payloads = payloads;
        this.identityDomain = identityDomain;
        this.sessions = sessions;
        this.cookies = cookies;
        // Decided once at construction. For example, with the setting true but no suffix
        // configured, enabled is false and every POST is refused.
        this.enabled=generateAccessTokenEnabled && dbServiceNameSuffix!=null;
        this.dbServiceNameSuffix = dbServiceNameSuffix;
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if(!enabled)
        {
            throw new ServiceUnavailableException();
        }
        
        String text = request.getHeader(HttpHeader.AUTHORIZATION.text());
        if (text != null && text.toLowerCase().startsWith(BEARER_PREFIX))
        {
            // Everything after the seven-character prefix, trimmed, is the cipher text. For
            // example, "Bearer  abc " yields "abc".
            String cipherText = text.substring(BEARER_PREFIX.length()).trim();
            AccessTokenPayload payload = payloads.decode(cipherText);
            // The decoded principal is taken as already authenticated, and no further credential
            // check happens in this method.
            AuthenticationResult result = AuthenticationResult.valid(payload.principal);
            SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
            // A null token stops the request with IllegalStateException before any cookie is set.
            if(firstPartyToken==null)
            {
                throw new IllegalStateException();
            }
            try
            {
                cookies.sessionCreated(request, response, firstPartyToken);
                SignInTokenResponse tokenResponse = new SignInTokenResponse(request, response);
                tokenResponse.write(payload);
            }finally
            {
                // Runs whether or not setting the cookie or writing the response throws.
                invalidateSession(request);
            }
            return;
        }
        // Reached when the Authorization header is missing or does not start with the bearer
        // prefix.
        throw new AccessTokenVerificationException();
    }
    
    
    private void invalidateSession(HttpServletRequest req)
    {
        // getSession(false) never creates a session just to invalidate it.
        HttpSession session = req.getSession(false);
        if(session!=null) {
            session.invalidate();
        }
    }
}
