package oracle.ml;

/**
 * A role granted to a user, in a database.
 */
public class MongoRole {
    public final String db;
    public final String role;

    /**
     * Stores both names as given, without checks.
     */
    public MongoRole(String db, String role) {
        this.db = db;
        this.role = role;
    }
}
