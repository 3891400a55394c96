/*
 * Checks, before a matched resource's servlet runs, that the request body's media type is one the
 * resource accepts, as listed in the CommonMetaData found through the request's dispatch score. A
 * request with no such metadata, an empty accepts list, or no body passes through unchanged.
 * Otherwise a missing or unmatched Content-Type ends the request with an
 * UnsupportedMediaTypeException listing the accepted types.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Refuses, as an unsupported media type, a request whose body is not of a type the resource
 * accepts, when the resource says which types it accepts. Requests that carry no body (GET, HEAD,
 * OPTIONS, DELETE, or no Content-Type and no Content-Length) are not checked.
 */
@Provides
@Priority(Integer.MAX_VALUE - 11)
public class ContentTypeValidationDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    ContentTypeValidationDispatchHook() {
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException {
        CommonMetaData common = common(request);
        // Any of these conditions skips the check, so a resource that declares no accepted types
        // takes a body of any type.
        if (common == null || common.accepts().isEmpty() || !hasBody(request)) {
            return request;
        }
        String contentType = request.getHeader(HttpHeader.CONTENT_TYPE.text());
        List<String> accepted = common.accepts();
        // Reached only when hasBody saw a positive Content-Length with no Content-Type header, so
        // a body of unknown type is refused.
        if (contentType == null) {
            throw new UnsupportedMediaTypeException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class,
                HttpMessages.MissingContentType, "The request has no Content-Type, one of: {0} is expected", new Object[] { Iterables.join(accepted, ", ") })));
        }
        ContentType actual = ContentType.contentType(contentType);
        // Accepted types are tried in their listed order, and the first match returns the request
        // unchanged; if none matches, control falls through to the error below.
        for (String type : accepted) {
            if (actual.matches(ContentType.contentType(type))) {
                return request;
            }
        }
        throw new UnsupportedMediaTypeException(Reason.reason(HttpHeader.CONTENT_TYPE.text(), new TranslatableMessage(HttpMessages.class,
            HttpMessages.InvalidContentType, "The Content-Type: {0} is not supported, one of: {1} is expected",
            new Object[] { contentType, Iterables.join(accepted, ", ") })));
    }

    private static boolean hasBody(HttpServletRequest request) {
        String method = request.getMethod();
        if (HttpMethod.GET.equals(method) || HttpMethod.HEAD.equals(method) || HttpMethod.OPTIONS.equals(method)
            || HttpMethod.DELETE.equals(method)) {
            // These methods count as bodyless whatever their headers say, so their Content-Type is
            // never checked.
            return false;
        }
        // getContentLengthLong returns -1 when the length is unknown, so a body sent with neither
        // Content-Length nor Content-Type counts as no body.
        return request.getHeader(HttpHeader.CONTENT_TYPE.text()) != null || request.getContentLengthLong() > 0;
    }
}
