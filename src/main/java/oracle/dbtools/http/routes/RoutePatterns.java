package oracle.dbtools.http.routes;

/**
 * Makes route patterns and sets of them.
 */
public interface RoutePatterns {

    /**
     * @return a builder of a pattern, starting empty
     */
    RoutePattern.Builder builder();

    /**
     * @return a builder of a pattern, starting empty
     */
    RoutePattern.Builder globPattern();

    /**
     * @return a builder of a pattern, starting empty
     */
    RoutePattern.Builder namedPattern();

    /**
     * @param targetType the type of the targets the patterns lead to
     * @return a builder of a set of patterns
     */
    <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType);

    /**
     * @param pattern the text of a pattern
     * @return the pattern
     * @throws IllegalArgumentException if the text is not a valid pattern
     */
    RoutePattern routePattern(CharSequence pattern);

    /**
     * @param text the text of a URI template
     * @param priority the priority of the template over others matching the same path
     * @return the pattern
     * @deprecated patterns are written in the syntax of {@link RoutePattern}
     */
    @Deprecated
    RoutePattern uriTemplate(CharSequence text, int priority);

    /**
     * @return the instance for callers outside dependency injection
     */
    static RoutePatterns getInstance() {
        // Delegates to RoutePatternsProvider, which decides which instance callers outside
        // dependency injection receive.
        return RoutePatternsProvider.getInstance();
    }
}
