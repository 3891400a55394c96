package oracle.dbtools.http.entrypoint;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;

/**
 * A response that discards its body and keeps its status and headers: a HEAD request is served as
 * a GET request into it, and only the status and headers are sent.
 */
class NullServletResponse extends SyntheticHttpResponse {

    NullServletResponse(HttpServletRequest request, ContentTypes contentTypes) {
        super(request, contentTypes, false);
    }
}
