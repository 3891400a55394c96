package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;

/**
 * The score of a dispatcher that matches requests by rules of its own rather than by route
 * patterns: the kind of resource it serves decides first, then its priority. Against a score
 * matched by a route pattern, the route counts as a {@link DispatchableResourceType#USER_ENABLED_RESOURCE
 * user enabled resource} of priority 0.
 */
public class PriorityDispatchScore implements DispatchScore {

    private final int priority;
    private final DispatchableResourceType type;

    public PriorityDispatchScore(DispatchableResourceType type, int priority) {
        this.type = type;
        this.priority = priority;
    }

    @Override
    public int compareTo(DispatchScore other) {
        if (other == null || !other.isMatch()) {
            return 1;
        }
        // Resource type decides first, by the order of the enum's constants. Priority only breaks
        // a tie, and the higher priority is the better score.
        int byType = type.compareTo(type(other));
        if (byType != 0) {
            return byType;
        }
        return Integer.compare(priority, priority(other));
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    public int priority() {
        return priority;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", priority=" + priority + "]";
    }

    public DispatchableResourceType type() {
        return type;
    }

    /**
     * A score of another kind counts as priority 0, as a route pattern match does.
     */
    static int priority(DispatchScore score) {
        return score instanceof PriorityDispatchScore ? ((PriorityDispatchScore) score).priority : 0;
    }

    /**
     * A score of another kind counts as a user enabled resource.
     */
    static DispatchableResourceType type(DispatchScore score) {
        return score instanceof PriorityDispatchScore ? ((PriorityDispatchScore) score).type
            : DispatchableResourceType.USER_ENABLED_RESOURCE;
    }
}
