package oracle.dbtools.http.ecid;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * The execution context ids (ECIDs) that correlate the log entries of a request.
 */
public interface ECIDs {

    /**
     * @param request a request
     * @return the ECID recorded on the request when it entered
     */
    ECID ecid(HttpServletRequest request);

    /**
     * @param request a request
     * @return the ECID the caller sent with the request, if it sent one
     */
    Optional<ECID> external(HttpServletRequest request);
}
