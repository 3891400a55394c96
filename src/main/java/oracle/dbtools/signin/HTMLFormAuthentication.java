/*
 * Answers authentication callbacks from one HTTP request: the user name and password from form
 * parameters, a named header from the request's headers, the request itself, and its identity
 * domain. The handler keeps the request it was built with, so each instance serves that request
 * only.
 */
package oracle.dbtools.signin;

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
 * Supplies the credentials posted by the sign-in form: its <code>j_username</code> and
 * <code>j_password</code> fields. Headers, the request itself and its identity domain are
 * answered from the request.
 */
class HTMLFormAuthentication implements CallbackHandler {

    HTMLFormAuthentication(final HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are filled in the order given; an unknown kind throws at once, leaving any
        // callbacks after it unfilled.
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(request.getParameter(USERNAME));
            } else if (callback instanceof PasswordCallback) {
                // A missing password parameter stays null instead of becoming an empty array.
                final String password = request.getParameter(PASSWORD);
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else if (callback instanceof HeaderCallback) {
                final HeaderCallback header = (HeaderCallback) callback;
                // The header is looked up by the name the callback asks for; the servlet API
                // returns null when the request lacks it.
                header.setValue(request.getHeader(header.getName()));
            } else if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback) callback).setRequest(request);
            } else if (callback instanceof IdentityDomainCallback) {
                ((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomains.instance().identityDomain(request));
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private final HttpServletRequest request;

    private static final String PASSWORD = "j_password";
    private static final String USERNAME = "j_username";
}
