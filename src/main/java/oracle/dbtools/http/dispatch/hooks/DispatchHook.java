package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Runs before the servlet chosen for a request serves it: it may check the request, change it, or
 * answer it in place of the servlet.
 */
public interface DispatchHook {

    /**
     * @param servlet the servlet chosen
     * @param request the request
     * @param response the response
     * @return the request the servlet serves, this one or a changed one; null if the hook answered
     *         the request, and the servlet is not to serve it
     * @throws ServletResponseException to refuse the request
     */
    HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException;
}
