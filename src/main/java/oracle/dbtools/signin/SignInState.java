/*
 * Holds one request's sign-in state: user id, CSRF value, redirect target, status message and
 * optional language. It also writes the response for each sign-in outcome. signInForm saves the
 * user id, CSRF value and redirect in a status cookie through CryptoCookies. authenticationFailed
 * sets an error message cookie and redirects back to the sign-in page with status 401.
 * sessionCreated clears that message, issues the session cookie and redirects to the target with
 * status 200. All redirects go through the supplied RedirectScope with the request captured at
 * construction.
 */
package oracle.dbtools.signin;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.cookies.messages.StatusMessages;

class SignInState
{
    
    private final transient CryptoCookies cookies;
    private final String csrf;
    private final StatusMessage message;
    private final transient StatusMessages messages;
    private final String redirect;
    private final String language;
    private final RedirectScope redirectScope;
    private final HttpServletRequest request;
    private final transient SignInSessionAuthenticator sessions;
    private final String userId;
    
    SignInState(RedirectScope redirectScope, CryptoCookies cookies, StatusMessages messages, SignInSessionAuthenticator sessions, HttpServletRequest request, String userId,
            String redirect, String csrf, StatusMessage message, String language)
            {
        this.redirectScope = redirectScope;
        this.request = request;
        this.cookies = cookies;
        this.messages = messages;
        this.sessions = sessions;
        this.userId = userId;
        this.redirect = redirect;
        this.csrf = csrf;
        this.message = message;
        this.language = language;
            }
    
    SignInState(RedirectScope redirectScope, CryptoCookies cookies, StatusMessages messages, SignInSessionAuthenticator sessions, HttpServletRequest request, String userId,
            String redirect, String csrf, StatusMessage message)
            {
        // A null language makes isValidLanguageString return false, so failed sign-ins built this
        // way never add ords_lang.
        this(redirectScope, cookies, messages, sessions, request, userId, redirect, csrf, message, null);
            }
    
    public void signInForm(HttpServletResponse response)
    {
        MultiAssociativeArrays.Builder<String, String> state = MultiAssociativeArrays.builder();
        if (userId != null)
        {
            // The u entry is left out entirely when no user id is known. The c and r entries are
            // always added as given.
            state.add("u", userId);
        }
        state.add("c", csrf);
        state.add("r", redirect);
        cookies.add(response, "__sign_on_status__", state.build());
    }
    
    /**
     * Returns true only when the stored language is non-empty and the argument is made entirely of
     * letters and hyphens. For example, "en-US" passes, while "en_US" and "" fail because
     * matches() needs at least one character and the whole string must match.
     */
    boolean isValidLanguageString(String language)
    {
        boolean result = false;
        if(NullOrEmpty.nullOrEmpty(this.language)==false)
        {
            Pattern p = Pattern.compile("^[\\p{Alpha}-]+"); // match a string having alpha and -
            Matcher m = p.matcher(language);
            result = m.matches();
        }
        return result;
    }
    
    void authenticationFailed(HttpServletResponse response)
    throws IOException
    {
        StatusMessage msg = messages.message(StatusMessage.StatusType.ERROR, SignInMessages.class, "INVALID_CREDENTIALS");
        msg.add(response, "__sign_on_msg__");
        // For example, user "a b", language "de" and redirect "/x" give sign-in/?username=
        // followed by the encoded "a b", then &ords_lang=de&r= followed by the path-encoded "/x".
        StringBuilder uri = new StringBuilder();
        uri.append("sign-in/?");
        uri.append("username=");
        // A null user id produces an empty username parameter rather than the text null.
        uri.append(userId == null ? "" : URLEncoding.encode(userId));
        // The language is appended without encoding. The letters-and-hyphens check above limits it
        // to characters that stay unchanged in a query.
        if(isValidLanguageString(language )){
            uri.append("&ords_lang=");
            uri.append(language);
        }
        uri.append("&r=");
        // The redirect uses encodePath, while the username uses encode.
        uri.append(URLEncoding.encodePath(redirect));
        redirect(response, 401, uri.toString());
    }
    
    String csrf()
    {
        return csrf;
    }
    
    StatusMessage message()
    {
        return message;
    }
    
    String redirect()
    {
        return redirect;
    }
    
    void sessionCreated(HttpServletResponse response, SecurityToken firstPartyToken)
    throws IOException
    {
        // The failure message cookie is cleared first, so a message from an earlier failed attempt
        // does not show again after a successful one.
        messages.clear(request, response, "__sign_on_msg__");
        sessions.sessionCreated(request, response, firstPartyToken);
        redirect(response, 200, redirect);
    }
    
    void terminateSession(HttpServletRequest request, HttpServletResponse response)
    throws IOException
    {
        // Uses the request passed in here, not the one captured at construction.
        sessions.sessionTerminated(request, response);
    }
    
    String userId()
    {
        return userId;
    }
    
    private void redirect(HttpServletResponse response, int statusCode, String path)
    throws IOException
    {
        redirectScope.redirect(request, response, statusCode, path);
    }
}
