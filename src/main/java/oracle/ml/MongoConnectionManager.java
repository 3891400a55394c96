package oracle.ml;

import java.sql.Connection;
import java.util.List;

/**
 * The database side of one tenant (host): connections for its users, authentication, the list of
 * its users, and its connection limits.
 */
public interface MongoConnectionManager {

    String getHost();

    /**
     * A connection whose schema is the user's.
     */
    Connection getConnection(String username, MongoAccessLog.RequestLog log) throws MongoSodaException;

    boolean authenticate(String username, char[] password, MongoAccessLog.RequestLog log) throws MongoSodaException;

    /**
     * The names of the users (databases) of the tenant.
     */
    List<String> getUsers(MongoAccessLog.RequestLog log) throws MongoSodaException;

    /**
     * Lets go of cached resources.
     */
    void release();

    /**
     * These limits apply to the whole tenant.
     */
    long getMaxTCPConnections();

    long getMaxTCPConnectionRate();

    /**
     * MongoContext.execute refuses a request when the rate monitor reports more than this.
     */
    long getRequestRate();

    /**
     * Marks a connection as not to be reused for another schema.
     */
    void setDirty(Connection conn) throws MongoSodaException;
}
