package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * "Found" (302): the client is sent to another location. A location starting with {@code ^/} is
 * resolved against the context path, any other relative location against the request's URI.
 */
public class FoundException extends ServletResponseException {

    /**
     * Kept as given. It is resolved against the request only when the response is served.
     */
    private final String location;

    public FoundException(String location) {
        this(location, null);
    }

    public FoundException(String location, Throwable cause) {
        this(302, location, cause);
    }

    /**
     * Package-private so MovedPermanentlyException can reuse the redirect handling with another
     * status.
     */
    FoundException(int statusCode, String location, Throwable cause) {
        super(statusCode, REDIRECT, cause);
        this.location = location;
    }

    /**
     * @return the location the client is sent to, as given
     */
    public String location() {
        return location;
    }

    /**
     * Sets the status and the Location header; a redirect has no body.
     */
    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletResponse resp = (HttpServletResponse) response;
        // The Location header carries the resolved form, while location() still returns the
        // unresolved string.
        String resolved = UriRequest.uriRequest((HttpServletRequest) request).resolveLocation(location);
        resp.setHeader(HttpHeader.LOCATION.text(), resolved);
        resp.setStatus(statusCode());
        // Returning true tells the caller that the response is complete, so no error body is
        // rendered after it.
        resp.setContentLength(0);
        return true;
    }

    private static final long serialVersionUID = 1L;
}
