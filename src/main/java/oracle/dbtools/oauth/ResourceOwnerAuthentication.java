/*
 * Answers an authenticator's callbacks from one HTTP token request. The username and password
 * request parameters fill the name and password callbacks. A header callback gets the request
 * header it names, and the request and identity domain callbacks are answered from the request
 * itself. The callbacks are filled in array order, and the first callback of any other type aborts
 * the whole call.
 */
package oracle.dbtools.oauth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.http.auth.IdentityDomains;

/**
 * Supplies the resource owner's credentials of an OAuth password grant: the <code>username</code>
 * and <code>password</code> form fields of the token request. Headers, the request itself and its
 * identity domain are answered from the request.
 */
public class ResourceOwnerAuthentication implements CallbackHandler {
    private final HttpServletRequest request;

    public ResourceOwnerAuthentication(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(request.getParameter(USERNAME));
            } else if (callback instanceof PasswordCallback) {
                // A missing password parameter is passed on as null rather than as an empty char
                // array, so the password shows as absent rather than empty.
                String password = request.getParameter(PASSWORD);
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else if (callback instanceof HeaderCallback) {
                HeaderCallback header = (HeaderCallback) callback;
                // The header name comes from the callback, and a header absent from the request
                // gives null.
                header.setValue(request.getHeader(header.getName()));
            } else if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback) callback).setRequest(request);
            } else if (callback instanceof IdentityDomainCallback) {
                ((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomains.instance().identityDomain(request));
            } else {
                // Callbacks before the unsupported one are already filled when this exception is
                // thrown.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private static final String PASSWORD = "password";
    private static final String USERNAME = "username";
}
