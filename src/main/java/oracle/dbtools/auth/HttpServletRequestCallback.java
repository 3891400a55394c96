/*
 * A callback that a CallbackHandler fills with the current servlet request; getRequest returns
 * null until setRequest has been called.
 */
package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Asks for the request itself.
 */
public class HttpServletRequestCallback implements Callback {

    public HttpServletRequestCallback() {
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(final HttpServletRequest request) {
        this.request = request;
    }

    private HttpServletRequest request;
}
