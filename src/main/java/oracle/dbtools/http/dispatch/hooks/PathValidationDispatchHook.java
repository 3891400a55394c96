package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

/**
 * Refuses, as a bad request, a request whose path is malformed, unless the resource asks for its
 * paths not to be checked. A path is malformed when it has an empty segment ({@code //}), a
 * {@code .} or {@code ..} segment, a backslash, a control character, or an invalid
 * percent-encoding.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class PathValidationDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    PathValidationDispatchHook() {
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException {
        CommonMetaData common = common(request);
        // Only DO_NOT_CHECK skips the check; a resource without settings is checked.
        if (common != null && PathSyntaxPolicy.DO_NOT_CHECK == common.pathValidation()) {
            return request;
        }
        String path = UriRequest.uriRequest(request).getRawPathInfo();
        if (!isValid(path)) {
            throw new BadRequestException(Reason.reason("url", new TranslatableMessage(HttpMessages.class, HttpMessages.PathSyntaxError,
                "The request path is not valid: {0}", new Object[] { path })));
        }
        return request;
    }

    private static boolean isValid(String rawPath) {
        // No path info, as for a request to the servlet root, is valid.
        if (rawPath == null || rawPath.isEmpty()) {
            return true;
        }
        // One leading slash is dropped so "/a" gives the segment "a", not an empty first one; "/"
        // gives one empty segment and passes.
        String relative = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        // A limit of -1 keeps trailing empty segments: "/a//" gives "a", "", "" and fails on the
        // middle one.
        String[] segments = relative.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment;
            try {
                // Checks run on the decoded segment, so escaped dots and backslashes are judged by
                // what they stand for; a decode failure counts as malformed.
                segment = URLEncoding.decode(segments[i]);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // only the last segment may be empty: a path may end with a slash
            if (segment.isEmpty() && i < segments.length - 1) {
                return false;
            }
            if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') != -1) {
                return false;
            }
            for (int c = 0; c < segment.length(); c++) {
                if (Character.isISOControl(segment.charAt(c))) {
                    return false;
                }
            }
        }
        return true;
    }
}
