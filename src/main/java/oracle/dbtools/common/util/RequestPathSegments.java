package oracle.dbtools.common.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Get information about the path segments of an HTTP Request. This is useful for REST-type services.
 */
public abstract class RequestPathSegments {
    
    /**
     * Abstract with a private constructor, so neither instances nor subclasses can be made.
     */
    private RequestPathSegments() {}

    /**
     * Retrieve the first segment in the request path. 
     * @param request the request
     * @return first path segment or null when not available.
     */
    public static String firstSegment(final ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            final String path = ((HttpServletRequest)request).getPathInfo();
            return firstSegment(path);
        } else {
            return null;
        }
    }
    
    /**
     * Retrieve the first segment from the path, the root separator '/' doesn't count as part of a segment.
     * @param path the URL-ish path.
     * @return the first segment in the path or null when not available. 
     */
    public static String firstSegment(final String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The search starts at index 1 to skip the root slash. Only a segment closed by a slash
        // counts: "/a/b" gives "a", while "/a" and "//b" give null.
        final int firstSlash = path.indexOf('/', 1);
        if (firstSlash < 0) {
            return null;
        } else {
            final String segment = path.substring(1, firstSlash);
            if (segment.isEmpty()) {
                return null;
            } else {
                return segment;
            }
        }
    }
    
    /**
     * Replace the first segment in the path by a new value.
     * @param path the path.
     * @param segment the new path segment.
     * @return new path.
     */
    public static String replaceFirstSegment(final String path, final String segment) {
        if (path.isEmpty()) {
            return path;
        }
        final int firstSlash = path.indexOf('/', 1);
        if (firstSlash < 0) {
            return path;
        } else {
            // The second slash and the rest are kept, e.g. "/a/b/c" with "x" gives "/x/b/c"; a
            // path without a second slash is returned unchanged.
            return String.format("/%s%s", segment, path.substring(firstSlash));
        }
    }

}
