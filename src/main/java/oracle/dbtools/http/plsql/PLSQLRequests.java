package oracle.dbtools.http.plsql;

import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Recognizes the requests of the PL/SQL gateway. Such a request names a stored procedure as the
 * single segment of its path, {@code [schema.][package.]procedure}, possibly prefixed by {@code !}
 * (flexible parameter passing) or {@code ^} (path aliasing); a request for the root of the context
 * is the gateway's default page. The static resources of APEX are served below {@code r/}.
 */
public final class PLSQLRequests {

    private PLSQLRequests() {
    }

    /**
     * @param request a request, an {@link HttpServletRequest}
     * @return true if the request names a stored procedure, is for the root of the context, or is
     *         for a static resource of APEX, which the gateway's connection serves
     */
    public static boolean matches(ServletRequest request) {
        // The cast throws ClassCastException for a request that is not HTTP.
        String path = relativePath((HttpServletRequest) request);
        // An empty path, from a null or "/" path info, is the default page. "scott.pkg.proc",
        // "!proc" and "^pkg.proc" match; "a.b.c.d" and "proc/x" do not.
        return path.isEmpty() || path.startsWith(APEX_STATIC_RESOURCES) || PROCEDURE.matcher(path).matches();
    }

    /**
     * @param request a request
     * @return true if the request is for a static resource of APEX
     */
    public static boolean matchesAPEXStaticResource(HttpServletRequest request) {
        return relativePath(request).startsWith(APEX_STATIC_RESOURCES);
    }

    private static String relativePath(HttpServletRequest request) {
        String path = UriRequest.uriRequest(request).getPathInfo();
        if (path == null) {
            return "";
        }
        // Only one leading slash is removed: "/r/x.js" becomes "r/x.js".
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static final String APEX_STATIC_RESOURCES = "r/";

    /**
     * An identifier of the database: a letter, then letters, digits, {@code _}, {@code $} or
     * {@code #}; up to three of them separated by dots, or a quoted identifier.
     */
    private static final String IDENTIFIER = "(?:[\\p{L}][\\p{L}\\p{N}_$#]*|\"[^\"/]+\")";
    /**
     * matches() needs the whole path to fit, so a four-part name or a second path segment is
     * refused.
     */
    private static final Pattern PROCEDURE = Pattern.compile("[!^]?" + IDENTIFIER + "(?:\\." + IDENTIFIER + "){0,2}");
}
