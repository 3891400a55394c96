package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * A response whose state can be inspected before it is sent, and whose headers listeners may
 * change when they are sent.
 */
public interface ServletResponseState extends HttpServletResponse {

    /**
     * @param listener told when the headers are sent
     * @return this response
     */
    ServletResponseState addListener(ServletResponseListener listener);

    /**
     * @return true if the response has an error status that needs a body, and none was written
     */
    boolean requiresResponseBody();
}
