package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The score of a request matched by a route pattern: of two such scores, the one of the more
 * specific pattern is the better.
 */
public class PatternDispatchScore implements DispatchScore, HasRoutePattern {

    private final String name;
    private final boolean overlaps;
    private final RoutePattern pattern;

    /**
     * @param pattern the pattern that matched
     * @param name the name of the path template, empty if it has none
     * @param overlaps whether the template overlaps the templates of other resources, so that a
     *        better match may be found among them
     */
    public PatternDispatchScore(RoutePattern pattern, String name, boolean overlaps) {
        this.pattern = pattern;
        this.name = name == null ? "" : name;
        this.overlaps = overlaps;
    }

    /**
     * A positive result means this score is the better one. A missing or non-matching score always
     * loses to this one.
     */
    @Override
    public int compareTo(DispatchScore other) {
        if (other == null || !other.isMatch()) {
            return 1;
        }
        if (other instanceof HasRoutePattern) {
            // the more specific pattern sorts first, and is the better score
            return -pattern.compareTo(((HasRoutePattern) other).pattern());
        }
        // Against a score without a pattern, this counts as a user enabled resource of priority 0,
        // the rule PriorityDispatchScore applies from its side, so both orders agree. Example:
        // against priority 5 of the same type, Integer.compare(0, 5) gives -1 and the other wins.
        int byType = DispatchableResourceType.USER_ENABLED_RESOURCE.compareTo(PriorityDispatchScore.type(other));
        if (byType != 0) {
            return byType;
        }
        return Integer.compare(0, PriorityDispatchScore.priority(other));
    }

    /**
     * @return true if the template overlaps the templates of other resources
     */
    public boolean hasOverlaps() {
        return overlaps;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    /**
     * @return the name of the path template, empty if it has none
     */
    public String name() {
        return name;
    }

    @Override
    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [pattern=" + pattern + (name.isEmpty() ? "" : ", name=" + name) + "]";
    }
}
