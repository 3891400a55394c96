package oracle.schema.analysis.core;

/**
 * A word that, found in a column name, marks the column as holding a kind of date part.
 */
public class HintDatePair {
    /**
     * The word looked for in a column name.
     */
    public final String name;
    /**
     * The date part a column is taken to hold when its name contains the word.
     */
    public final AutoCubeDateDim.DateColumnType type;

    public HintDatePair(String name, AutoCubeDateDim.DateColumnType type) {
        this.name = name;
        this.type = type;
    }
}
