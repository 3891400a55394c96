package oracle.dbtools.oauth;

import oracle.dbtools.http.errors.FoundException;

/**
 * Sends the user agent back to a client's redirect URI.
 */
class RedirectException extends FoundException {

    /**
     * Private, so instances are made only through temporaryRedirect, which names the kind of
     * redirect at the call site.
     */
    private RedirectException(String location) {
        super(location);
    }

    /**
     * A temporary (302) redirect to the given location.
     */
    static RedirectException temporaryRedirect(String location) {
        return new RedirectException(location);
    }

    private static final long serialVersionUID = 1L;
}
