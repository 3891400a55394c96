package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Headers that parts of the program use to pass information to each other along with a request
 * or a response. They are never sent to clients: see {@link #isInternalHeader(String)}. Each is a
 * {@link CharSequence}, its text being the header name.
 */
public enum InternalHeaders implements CharSequence {
    /** The context path a request was mapped to */
    CONTEXT_PATH("X-Internal-Context-Path"),
    /** Whether a cross-origin request was refused, set on the response that refuses it */
    CORS_ACCESS_DECISION("X-Internal-CORS-Access-Decision"),
    /** The location a response forwards to, to be fetched and returned in its place */
    FORWARD("X-Internal-Forward"),
    /** The identity domain a request was authenticated in */
    IDENTITY_DOMAIN("X-Internal-Identity-Domain"),
    /** The identity service a request was authenticated by */
    IDENTITY_SERVICE("X-Internal-Identity-Service"),
    /** The status code a response is to be sent with */
    STATUS_CODE("X-Internal-Status-Code");

    /**
     * The header name, not the constant's name, is what toString and the CharSequence methods
     * give.
     */
    InternalHeaders(final String name) {
        this.headerName = name;
    }

    /**
     * @return {@code true} when the name (in any case) is the name of an internal header.
     */
    public static boolean isInternalHeader(final CharSequence name) {
        // A linear scan of the constants, using the same trimmed, case-insensitive test as
        // matches.
        for (final InternalHeaders header : values()) {
            if (header.matches(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The CharSequence methods delegate to the header name, so a constant can be passed wherever a
     * header name is expected.
     */
    @Override
    public char charAt(final int index) {
        return headerName.charAt(index);
    }

    /**
     * @return the value of this header in the request, or {@code null}.
     */
    public String get(final HttpServletRequest request) {
        // When the request has several values of this header, the servlet API returns the first.
        return request.getHeader(headerName);
    }

    /**
     * @return the value of this header in the response, or {@code null}.
     */
    public String get(final HttpServletResponse response) {
        return response.getHeader(headerName);
    }

    @Override
    public int length() {
        return headerName.length();
    }

    /**
     * @return {@code true} when the name (in any case) is the name of this header.
     */
    public boolean matches(final CharSequence name) {
        // Trimmed and compared ignoring case, so " x-internal-forward " matches FORWARD; null
        // matches nothing.
        return name != null && headerName.equalsIgnoreCase(name.toString().trim());
    }

    /**
     * Sets this header of the response.
     */
    public void set(final HttpServletResponse response, final String value) {
        // Replaces any value this header already has in the response.
        response.setHeader(headerName, value);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return headerName.subSequence(start, end);
    }

    /**
     * @return the name of this header.
     */
    @Override
    public String toString() {
        // Overridden so that String.valueOf(FORWARD) gives "X-Internal-Forward"; name() still
        // gives "FORWARD".
        return headerName;
    }

    private final String headerName;
}
