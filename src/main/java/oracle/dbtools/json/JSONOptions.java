package oracle.dbtools.json;

/**
 * How {@link JSONBuilder} renders JSON.
 */
public final class JSONOptions {

    /**
     * @param includeNulls whether properties with null values are written
     */
    public JSONOptions(boolean includeNulls) {
        this.includeNulls = includeNulls;
    }

    /**
     * @return whether properties with null values are written; when not, they are left out
     */
    public boolean includeNulls() {
        return includeNulls;
    }

    /**
     * The class is immutable, so one instance such as DEFAULT_JSON_OPTIONS can be shared.
     */
    private final boolean includeNulls;

    /**
     * The options used unless others are given: properties with null values are left out.
     */
    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions(false);
}
