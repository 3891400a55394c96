package oracle.dbtools.crest.model.scheduling;

/**
 * An item with a 1-based position in its owner's list.
 */
public interface Positioned {

    /**
     * SchedulerProgram.POSITION_COMPARATOR sorts by this value, ascending.
     */
    int getPosition();
}
