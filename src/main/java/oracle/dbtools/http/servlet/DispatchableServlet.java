package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * A servlet that scores the requests it can handle, and handles a request it was chosen for.
 */
public interface DispatchableServlet extends Servlet, Dispatchable<ServletRequest> {

    /**
     * Handles a request this servlet was chosen for.
     *
     * @param score the score this servlet gave the request
     * @param request the request
     * @param response the response
     */
    void service(DispatchScore score, ServletRequest request, ServletResponse response)
        throws ServletException, IOException;
}
