package oracle.ml;

/**
 * The login of a connection: the database the user authenticated against and the user.
 */
public class MongoLogin {
    public final String dbname;
    public final String username;

    /**
     * Stores both names as given; neither is checked for null.
     */
    public MongoLogin(String dbname, String username) {
        this.dbname = dbname;
        this.username = username;
    }
}
