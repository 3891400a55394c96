package oracle.dbtools.raptor.datatypes.metadata;

import java.util.TreeMap;

/**
 * One signature of a stored procedure or function: its arguments by position. An overloaded
 * program has one signature per overload.
 */
public class SigMetadata {

    /**
     * The overload number is used here only by toString, which prints null as "null".
     */
    SigMetadata(Integer overload) {
        this.overload = overload;
    }

    /**
     * @param position the position, 0 for the value a function returns
     * @return the argument, null if there is none at the position
     */
    public ArgMetadata getArgument(int position) {
        return arguments.get(position);
    }

    /**
     * @return the highest position, null when there are no arguments
     */
    public Integer getMaxArgPosition() {
        return arguments.isEmpty() ? null : arguments.lastKey();
    }

    /**
     * @return the lowest position (0 for a function), null when there are no arguments
     */
    public Integer getMinArgPosition() {
        return arguments.isEmpty() ? null : arguments.firstKey();
    }

    void add(ArgMetadata argument) {
        // An argument at a position already held replaces the earlier one. The map keeps positions
        // sorted, so its first and last keys are the lowest and highest positions.
        arguments.put(argument.getPosition(), argument);
    }

    @Override
    public String toString() {
        // Arguments print in position order because the map is sorted.
        return "overload " + overload + ": " + arguments.values();
    }

    private final TreeMap<Integer, ArgMetadata> arguments = new TreeMap<>();
    private final Integer overload;
}
