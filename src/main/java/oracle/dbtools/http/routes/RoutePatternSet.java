package oracle.dbtools.http.routes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A set of route patterns, each leading to targets. A path is matched against the patterns from
 * the most specific to the least, and the first that matches is chosen.
 *
 * @param <T> the type of the targets
 */
public interface RoutePatternSet<T> {

    /**
     * Builds a set of patterns. Adding a pattern equivalent to one already added (the same but for
     * the names of its parameters) fails, unless several targets are allowed; adding the same
     * pattern with the same target again changes nothing.
     */
    interface Builder<T> {

        /**
         * @return this builder
         * @throws DuplicateRoutePatternException if an equivalent pattern was added and several
         *         targets are not allowed
         */
        Builder<T> add(RoutePattern pattern, T target);

        /**
         * @param pattern the text of a pattern
         * @param target where the pattern leads
         * @return this builder
         * @throws IllegalArgumentException if the text is not a valid pattern
         * @throws DuplicateRoutePatternException as {@link #add(RoutePattern, Object)}
         */
        Builder<T> add(String pattern, T target);

        /**
         * Adds each pattern of the map with its targets.
         *
         * @return this builder
         * @throws DuplicateRoutePatternException as {@link #add(RoutePattern, Object)}
         */
        Builder<T> add(MultiMap<RoutePattern, ? extends T> routes);

        /**
         * Adds the patterns of the set with their targets.
         *
         * @return this builder
         * @throws DuplicateRoutePatternException as {@link #add(RoutePattern, Object)}
         */
        Builder<T> add(RoutePatternSet<? extends T> routes);

        /**
         * @param allowMultipleTargets whether an equivalent pattern adds its target to the
         *        targets of the pattern added first
         * @return this builder
         */
        Builder<T> allowMultipleTargets(boolean allowMultipleTargets);

        /**
         * The set built is what choose(...) and entries() use, from the most specific pattern to
         * the least, as RoutePattern orders them.
         */
        RoutePatternSet<T> build();
    }

    /**
     * @param path a path relative to the context path, in its raw form
     * @return the targets of the most specific pattern matching the path, or null if none matches
     */
    MatchedTarget<T> choose(CharSequence path);

    /**
     * @param request a request
     * @return the targets of the most specific pattern matching the request's path, or null if
     *         none matches
     */
    MatchedTarget<T> choose(HttpServletRequest request);

    /**
     * @return each pattern with each of its targets, from the most specific pattern to the least
     */
    Iterable<Map.Entry<RoutePattern, T>> entries();
}
