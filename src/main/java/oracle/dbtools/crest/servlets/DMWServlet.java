package oracle.dbtools.crest.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A modeler service over the request's connection: 503 when there is no connection, 500 when the
 * answer fails.
 */
abstract class DMWServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected final Connection conn;
    protected final Logger log;

    DMWServlet(final Connection conn, final Logger log) {
        this.conn = conn;
        this.log = log;
    }

    /**
     * Answers the request by {@link #respond}, once the connection is known to be there.
     */
    void handle(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        if (conn == null) {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        try {
            // Only unchecked exceptions become a 500 here. An IOException from respond goes to the
            // caller of handle.
            respond(rqst, resp);
        } catch (RuntimeException e) {
            DMWUtil.logError(log, getClass().getSimpleName(), e);
            // sendError fails on a committed response, so once output has started the error is
            // only logged.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    abstract void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException;
}
