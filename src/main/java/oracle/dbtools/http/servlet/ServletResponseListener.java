package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.entities.EntityHeaders;

/**
 * Told when the headers of a response are about to be sent, and may change them.
 */
public interface ServletResponseListener {

    /**
     * @param request the request answered
     * @param headers the headers about to be sent
     * @return the headers to send instead, or null to send them unchanged
     */
    EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers);
}
