package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Something, such as the score of a request, that has the route pattern that matched.
 */
public interface HasRoutePattern {

    /**
     * The pattern of the path template that matched the request.
     */
    RoutePattern pattern();
}
