package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Something that can write the response to a request.
 */
public interface HasServletResponse {

    /**
     * @param request the request
     * @param response the response written to
     * @return true if the response was written in full, false if a body is still to be written
     */
    boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
