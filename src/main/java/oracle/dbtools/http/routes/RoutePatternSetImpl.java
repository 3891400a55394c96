/*
 * Maps route patterns to targets and, given a path, returns the targets of the first pattern that
 * matches it. The builder groups patterns by an equivalence key that ignores parameter names. A
 * new pattern with an existing key is dropped if it repeats the same pattern and target, is
 * appended as another target if multiple targets are allowed, and throws otherwise. build() sorts
 * the routes with RoutePattern.compareTo into an unmodifiable list, so a built set never changes.
 */
package oracle.dbtools.http.routes;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The patterns of the set are kept ordered from the most specific to the least.
 */
final class RoutePatternSetImpl<T> implements RoutePatternSet<T> {

    /**
     * Sorted by RoutePattern.compareTo; choose relies on this order, so it decides which of
     * several matching patterns wins.
     */
    private final List<Route<T>> routes;

    private RoutePatternSetImpl(List<Route<T>> routes) {
        this.routes = routes;
    }

    @Override
    public MatchedTarget<T> choose(CharSequence path) {
        // The first match in sorted order wins and later routes are not tried; all targets of that
        // route are returned together.
        for (Route<T> route : routes) {
            RoutePatternMatch match = route.pattern.matches(path);
            if (match != null) {
                return new MatchedTarget<>(match, route.targets);
            }
        }
        // Reached when no pattern matches, including on an empty set.
        return null;
    }

    @Override
    public MatchedTarget<T> choose(HttpServletRequest request) {
        return choose(UriRequest.uriRequest(request).getRawPathInfo());
    }

    @Override
    public Iterable<Map.Entry<RoutePattern, T>> entries() {
        // Gives one entry per pattern and target pair in set order, so a pattern with two targets
        // appears twice.
        List<Map.Entry<RoutePattern, T>> entries = new ArrayList<>();
        for (Route<T> route : routes) {
            for (T target : route.targets) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(route.pattern, target));
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return "RoutePatternSet " + routes;
    }

    /**
     * The key by which equivalent patterns are known: the tokens, parameters without their names.
     */
    private static String equivalence(RoutePattern pattern) {
        // The class name keeps patterns of different classes apart even when their tokens agree.
        StringBuilder key = new StringBuilder(pattern.getClass().getName()).append(':');
        for (PathToken token : pattern.tokens()) {
            switch (token.type()) {
            case PARAMETER:
                // With names dropped, :id and :name in the same place give the same key, so the
                // two patterns collide; an optional parameter writes :? and stays apart from a
                // required one.
                key.append(token.modifier() == RoutePattern.ParameterModifier.OPTIONAL ? ":?" : ":");
                break;
            case COMPOUND_PARAMETER:
                // A compound parameter keys on its count of names, so two names write :2 and three
                // write :3.
                key.append(":").append(token.names().size()).append(token.modifier() == RoutePattern.ParameterModifier.OPTIONAL ? "?" : "");
                break;
            case GLOB:
                key.append('*');
                break;
            default:
                key.append(token);
                break;
            }
        }
        return key.toString();
    }

    /**
     * Builds a set, starting from an existing one or empty.
     */
    static final class Builder<T> implements RoutePatternSet.Builder<T> {

        /**
         * Starts false, so an equivalent pattern with a new target throws; it must be set before
         * the add calls it is meant to affect.
         */
        private boolean allowMultipleTargets;
        /**
         * Keyed by equivalence. LinkedHashMap keeps first insertion order even when a key is put
         * again, and the stable sort in build preserves that order.
         */
        private final Map<String, Route<T>> routes;

        Builder(RoutePatternSetImpl<T> existing) {
            this.routes = new LinkedHashMap<>();
            if (existing != null) {
                for (Route<T> route : existing.routes) {
                    // Only the immutable Route data is shared with the existing set; the map is
                    // new, so the existing set is not changed.
                    routes.put(equivalence(route.pattern), new Route<>(route.pattern, route.targets));
                }
            }
        }

        @Override
        public RoutePatternSet.Builder<T> add(RoutePattern pattern, T target) {
            String key = equivalence(pattern);
            Route<T> existing = routes.get(key);
            if (existing == null) {
                routes.put(key, new Route<>(pattern, Collections.singletonList(target)));
            } else if (existing.pattern.equals(pattern) && existing.targets.contains(target)) {
                // the same route again
                return this;
            } else if (allowMultipleTargets) {
                // The targets list is unmodifiable, so it is copied before appending. The pattern
                // added first is kept, even when the new one differs only in parameter names.
                List<T> targets = new ArrayList<>(existing.targets);
                targets.add(target);
                routes.put(key, new Route<>(existing.pattern, targets));
            } else {
                // Thrown even for the same target when the pattern differs, for example /a/:id
                // then /a/:name; the message carries the existing route's first target and the new
                // pattern.
                throw new DuplicateRoutePatternException(existing.targets.get(0), pattern);
            }
            return this;
        }

        @Override
        public RoutePatternSet.Builder<T> add(String pattern, T target) {
            return add(RoutePatternBuilder.parse(pattern), target);
        }

        @Override
        public RoutePatternSet.Builder<T> add(MultiMap<RoutePattern, ? extends T> routes) {
            // Entries are added one at a time, so a conflict throws after earlier entries have
            // already been added.
            for (Map.Entry<RoutePattern, ? extends T> route : routes.entries()) {
                add(route.getKey(), route.getValue());
            }
            return this;
        }

        @Override
        public RoutePatternSet.Builder<T> add(RoutePatternSet<? extends T> routes) {
            // The cast requires the given set to be a RoutePatternSetImpl; any other
            // implementation fails with ClassCastException.
            for (Route<? extends T> route : ((RoutePatternSetImpl<? extends T>) routes).routes) {
                for (T target : route.targets) {
                    add(route.pattern, target);
                }
            }
            return this;
        }

        @Override
        public RoutePatternSet.Builder<T> allowMultipleTargets(boolean allowMultipleTargets) {
            this.allowMultipleTargets = allowMultipleTargets;
            return this;
        }

        @Override
        public RoutePatternSet<T> build() {
            // Sorts a copy of the routes, so the builder can keep being used and built again.
            List<Route<T>> sorted = new ArrayList<>(routes.values());
            // stable: equally specific patterns keep the order they were added in
            sorted.sort((left, right) -> left.pattern.compareTo(right.pattern));
            return new RoutePatternSetImpl<>(Collections.unmodifiableList(sorted));
        }
    }

    /**
     * A pattern and its targets.
     */
    private static final class Route<T> {

        private final RoutePattern pattern;
        private final List<T> targets;

        private Route(RoutePattern pattern, List<T> targets) {
            this.pattern = pattern;
            // Each list passed here is either already unmodifiable or a fresh one the builder no
            // longer changes.
            this.targets = Collections.unmodifiableList(targets);
        }

        @Override
        public String toString() {
            return pattern + " -> " + targets;
        }
    }
}
