package oracle.dbtools.common.timing;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * The timing points of the processing of a request.
 */
public abstract class TimingPoints {
    private TimingPoints() {
        /* prevent instantiation */
    }

    /**
     * Dispatching a request to the resource that handles it.
     */
    public static final TimingPoint DISPATCH = point("DISPATCH", TimingLevel.FINE_TIMING);

    /**
     * Mapping the URL of a request to the database pool that serves it.
     */
    public static final TimingPoint URL_MAPPING = point("URL_MAPPING", TimingLevel.FINE_TIMING);

    /**
     * @return the point timing the whole of the request, named after its method and URI, for
     *         example {@code "GET /ords/hr/emp/"}.
     */
    public static TimingPoint request(final HttpServletRequest request) {
        // A new point is built for each request. getRequestURI leaves out the query string, so
        // "GET /ords/hr/emp/?q=1" is named "GET /ords/hr/emp/".
        return point(request.getMethod() + " " + request.getRequestURI(), TimingLevel.TIMING);
    }

    private static TimingPoint point(final String name, final Level level) {
        // The anonymous points do not override equals, so they compare by identity only; DISPATCH
        // and URL_MAPPING are shared instances.
        return new TimingPoint() {
            @Override
            public Level level() {
                return level;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
