package oracle.dbtools.http.entrypoint;

import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.util.URIs;

/**
 * Checks that the URI of a request is a valid URI before the request is served.
 */
class RequestURIValidator {

    /**
     * @param uri the URI of a request
     * @throws URIs.IllegalURIException if the URI is not valid, for example because it holds
     *         characters a URI may not hold
     */
    void validate(WebURI uri) throws URIs.IllegalURIException {
        // The created URI is discarded. Only the exception thrown by parsing matters.
        URIs.create(uri.toString());
    }
}
