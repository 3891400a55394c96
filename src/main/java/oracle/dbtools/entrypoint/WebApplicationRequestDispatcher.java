package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the requests that reach the web application: the application's services provide it to
 * the {@link WebApplicationRequestEntryPoint} servlet.
 */
public interface WebApplicationRequestDispatcher {

    /**
     * @param servletConfig the configuration of the servlet the request reached
     * @param request the request
     * @param response the response
     */
    void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException;
}
