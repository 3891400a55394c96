package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * "Not Modified" (304): the client's copy of a resource, named by its entity tag, is still
 * current. The response repeats the tag and has no body.
 */
public class NotModifiedException extends ServletResponseException {

    private final EntityTag entityTag;

    public NotModifiedException(EntityTag entityTag) {
        super(304, REDIRECT);
        this.entityTag = entityTag;
    }

    /**
     * @return the entity tag of the current resource
     */
    public EntityTag entityTag() {
        return entityTag;
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletResponse resp = (HttpServletResponse) response;
        // A null tag is allowed; the response then carries no ETag header.
        if (entityTag != null) {
            resp.setHeader(HttpHeader.ETAG.text(), entityTag.toString());
        }
        resp.setStatus(statusCode());
        // Returning true marks the response as complete, so no body is rendered after the status.
        return true;
    }

    private static final long serialVersionUID = 1L;
}
