package oracle.dbtools.http.routes;

import java.util.List;

/**
 * The targets of the pattern that matched a path, most specific pattern first.
 *
 * @param <T> the type of the targets
 */
public final class MatchedTarget<T> {

    private final RoutePatternMatch match;
    private final List<T> targets;

    MatchedTarget(RoutePatternMatch match, List<T> targets) {
        this.match = match;
        this.targets = targets;
    }

    /**
     * @return the match of the path
     */
    public RoutePatternMatch match() {
        return match;
    }

    /**
     * @return the pattern that matched
     */
    public RoutePattern pattern() {
        return match.pattern();
    }

    /**
     * @return the first target of the pattern
     */
    public T target() {
        // Throws IndexOutOfBoundsException if the list of targets is empty.
        return targets.get(0);
    }

    /**
     * @return every target of the pattern, in the order they were added
     */
    public List<T> targets() {
        // This is the list the match was made with, not a copy made here.
        return targets;
    }

    @Override
    public String toString() {
        return "MatchedTarget [pattern=" + pattern() + ", targets=" + targets + "]";
    }
}
