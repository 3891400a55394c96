/*
 * A user's identity (database, name, id bytes) is fixed at construction. The credential,
 * description and creation time are set afterwards and stay unset until then.
 */
package oracle.ml;

/**
 * A user of a database, with its credential of one type.
 */
public class MongoUser {
    /**
     * The credential types; the first is the default.
     */
    public static final String[] CRED_TYPES = { "SCRAM-SHA-256", "SCRAM-SHA-1" };

    public final String db;
    public final String user;
    /**
     * The array is stored as passed, so changes the caller makes to it show through here.
     */
    public final byte[] userid;
    private String credential = null;
    private String description = null;
    /**
     * -1 until setCreatedOn is called; the credential and description stay null until they are
     * set.
     */
    private long createdOn = -1;

    public MongoUser(String db, String user, byte[] userid) {
        this.db = db;
        this.user = user;
        this.userid = userid;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public long getCreatedOn() {
        return createdOn;
    }
}
