package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the responses that requests are answered with.
 */
public interface HttpResponses {

    /**
     * @param request the request answered
     * @param response the response of the servlet container
     * @return a {@link NormalizedServletResponse} writing to the container's response
     */
    HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response);

    /**
     * @param request the request answered
     * @return a response held in memory, for dispatching a request inside the server
     */
    SyntheticHttpResponse response(HttpServletRequest request);
}
