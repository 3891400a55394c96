package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Base of the dispatchable servlets: a request it was chosen for is handled by the usual
 * {@code doGet}, {@code doPost}... methods. The authorization that applies by default is the one
 * the request was given when it was dispatched.
 */
public abstract class DispatchableServletBase extends HttpServletBase implements DispatchableServlet, ErrorResponseHandler {

    /**
     * Not serialized along with the servlet.
     */
    private final transient DispatchableServletDependencies deps;

    protected DispatchableServletBase(DispatchableServletDependencies deps) {
        this.deps = deps;
    }

    /**
     * @return the constraint that protects the request by default
     */
    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // The constraint comes from the auth dependency for this request, not from the servlet.
        return deps.auth().authorizationConstraint(request);
    }

    /**
     * By default a failure is not handled here, and the error page is rendered.
     */
    @Override
    public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause)
        throws ServletException, IOException {
        // Returning false tells the caller the error was not handled, so the error page is
        // rendered.
        return false;
    }

    @Override
    public void service(DispatchScore score, ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        // The score is ignored; the request goes through the ordinary service(ServletRequest,
        // ServletResponse).
        service(request, response);
    }

    private static final long serialVersionUID = 1L;
}
