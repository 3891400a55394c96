/*
 * Action rights are single-bit long flags, so a set of rights can be combined with OR. getAction
 * maps one bit back to its action name.
 */
package oracle.ml;

/**
 * Actions a user may be granted on a schema or collection, as bits.
 */
public class MongoPrivilege {
    /**
     * The owner that stands for every schema.
     */
    public static final String ANY_SCHEMA = "*";

    public static final long FIND = 1L;
    public static final long INSERT = 1L << 1;
    public static final long UPDATE = 1L << 2;
    public static final long REMOVE = 1L << 3;
    public static final long CREATE_COLLECTION = 1L << 4;
    public static final long DROP_COLLECTION = 1L << 5;
    public static final long CREATE_INDEX = 1L << 6;
    public static final long DROP_INDEX = 1L << 7;
    public static final long LIST_COLLECTIONS = 1L << 8;
    public static final long CREATE_USER = 1L << 9;
    public static final long DROP_USER = 1L << 10;
    /**
     * Bit 40 lies outside the NAMES table, so getAction checks for it on its own.
     */
    public static final long CREATE_DATABASE = 1L << 40;

    /**
     * Entry i names the bit 1L << i, so this order must match the constants FIND through
     * DROP_USER.
     */
    private static final String[] NAMES = {
        "find", "insert", "update", "remove", "createCollection", "dropCollection", "createIndex",
        "dropIndex", "listCollections", "createUser", "dropUser" };

    /**
     * The name of an action bit.
     */
    public static String getAction(long action) {
        if (action == CREATE_DATABASE) {
            return "createDatabase";
        }
        for (int i = 0; i < NAMES.length; i++) {
            // Only an exact single bit matches. A combined mask such as FIND | INSERT = 3 matches
            // no entry and comes back as "3".
            if (action == (1L << i)) {
                return NAMES[i];
            }
        }
        return Long.toString(action);
    }
}
