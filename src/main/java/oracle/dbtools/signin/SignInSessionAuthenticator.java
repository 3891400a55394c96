/*
 * Writes and clears the browser cookie that carries a sign-in session, building on the cookie
 * session authenticator base class. Once a first-party security token exists, sessionCreated
 * stores the token's string form in a cookie. Its SameSite attribute is either the inherited
 * default or a value the caller passes in. sessionTerminated clears a session cookie during
 * sign-out.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionAuthenticator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides({Authenticator.class, SignInSessionAuthenticator.class})
class SignInSessionAuthenticator extends CookieSessionAuthenticator implements Authenticator
{
    static final String COOKIE_NAME = "__signin_sid__";
    
    @Inject
    SignInSessionAuthenticator(Log log, Sessions sessions, HttpCookies cookies)
    {
        super(log,sessions,cookies);
    }
    
    /**
     * Sets the session cookie using the default SameSite value.
     */
    void sessionCreated (HttpServletRequest request, HttpServletResponse response, SecurityToken firstPartyToken )
    {
        // Callers that do not pass a SameSite value, such as SignInState and SignInTokenEndpoint,
        // get the base class's DEFAULT_SAME_SITE_VALUE.
        sessionCreated(request, response, firstPartyToken,DEFAULT_SAME_SITE_VALUE);
    }
    
    void sessionCreated (HttpServletRequest request, HttpServletResponse response, SecurityToken firstPartyToken, HttpResponseCookie.SameSite sameSiteValue )
    {
        // The Secure flag follows request.isSecure(), so the cookie is marked Secure only when the
        // request itself arrived securely. A null token throws NullPointerException here, before
        // any cookie is written.
        HttpResponseCookie cookie = cookies().cookie(cookieName()).forRequest(request).value(firstPartyToken.toString()).sameSite(sameSiteValue).secure(request.isSecure()).build();
        // The cookie reaches the client only through this add call, so this method must run before
        // the response is committed.
        cookie.add(response);
    }
    
    void sessionTerminated (HttpServletRequest request, HttpServletResponse response)
    {
        cookies().clear(request, response, "__ords_sid__");
    }
}
