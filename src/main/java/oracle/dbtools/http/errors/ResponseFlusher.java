package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Sends what is buffered in a response to the client. A client that has gone away is not an error
 * of the server: the failure to write is only logged.
 */
public class ResponseFlusher {

    private final Log log;
    private final HttpServletRequest request;

    public ResponseFlusher(Log log, HttpServletRequest request) {
        this.log = log;
        this.request = request;
    }

    /**
     * @param response the response whose buffer is sent
     * @throws IOException never; a failure to write is handled by
     *         {@link #handleIOException(HttpServletResponse, IOException)}
     */
    public void flushBuffer(HttpServletResponse response) throws IOException {
        try {
            // Flushing commits the response, so its status and headers can no longer change
            // afterwards.
            response.flushBuffer();
        } catch (IOException e) {
            handleIOException(response, e);
        }
    }

    /**
     * Logs a failure to write the response, for example a broken pipe when the client closed the
     * connection.
     *
     * @param response the response that could not be written
     * @param e the failure
     */
    public void handleIOException(HttpServletResponse response, IOException e) {
        // Only fine level: a client that closed its connection is not treated as a server failure.
        // The stack trace goes to finest.
        log.fine("Could not write the response to: " + request.getMethod() + " " + location() + " with status "
            + response.getStatus() + ": " + e);
        log.finest(e);
    }

    private String location() {
        // If building the absolute location throws, the raw request URI is logged instead, so
        // logging the write failure does not fail as well.
        try {
            return UriRequest.uriRequest(request).getAbsoluteLocation();
        } catch (RuntimeException e) {
            return request.getRequestURI();
        }
    }
}
