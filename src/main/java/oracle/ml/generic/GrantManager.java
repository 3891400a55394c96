/*
 * Stores users, credentials and roles in three tables reached through one JDBC connection, and
 * creates or drops schemas. Every user, credential and role method first calls ensureTables, which
 * creates the tables once per instance. createUser gives each user a random 16-byte id. Credential
 * and role rows are keyed by that id, so callers resolve a name to an id (dropUser, getCredential)
 * or pass the id createUser returned. Commit and rollback are left to the connection's own mode.
 */
package oracle.ml.generic;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import oracle.json.util.Pair;

/**
 * The users, credentials and roles of a database, kept in the tables MONGO_USERS,
 * MONGO_CREDENTIALS and MONGO_ROLES of its schema (created on first use).
 */
public class GrantManager {

    /**
     * A row of MONGO_USERS.
     */
    public static class GrantUser {
        public final String userName;
        public final byte[] userid;
        /**
         * Set by listUsers as an ISO-8601 text at offset UTC (ending in Z); null when the stored
         * timestamp is null.
         */
        public final String createdOn;
        public final String description;

        GrantUser(String userName, byte[] userid, String createdOn, String description) {
            this.userName = userName;
            this.userid = userid;
            this.createdOn = createdOn;
            this.description = description;
        }
    }

    /**
     * USER_NAME is the key of MONGO_USERS, so a second user with the same name fails in
     * createUser; the other two tables are keyed by the user id.
     */
    private static final String[] TABLES = {
        "create table MONGO_USERS (USER_NAME varchar2(128) not null, USER_ID raw(16) not null, "
            + "CREATED_ON timestamp not null, DESCRIPTION varchar2(4000), primary key (USER_NAME))",
        "create table MONGO_CREDENTIALS (USER_ID raw(16) not null, CRED_TYPE varchar2(64) not null, "
            + "CREDENTIAL varchar2(4000), primary key (USER_ID, CRED_TYPE))",
        "create table MONGO_ROLES (USER_ID raw(16) not null, ROLE_NAME varchar2(128) not null, "
            + "primary key (USER_ID, ROLE_NAME))" };

    /**
     * Shared by all instances; it only draws user ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Connection conn;
    /**
     * Per instance and set only after all three statements succeed or find their table, so a
     * failed attempt is retried in full on the next call.
     */
    private boolean tablesChecked = false;

    public GrantManager(Connection conn) {
        this.conn = conn;
    }

    private void ensureTables() throws SQLException {
        if (tablesChecked) {
            return;
        }
        for (String ddl : TABLES) {
            try (PreparedStatement stmt = conn.prepareStatement(ddl)) {
                stmt.execute();
            } catch (SQLException e) {
                // Code 955 or SQLState X0Y32 is taken as "table already exists" and skipped; any
                // other error propagates and leaves tablesChecked false.
                if (e.getErrorCode() != 955 && !"X0Y32".equals(e.getSQLState())) {
                    throw e;
                }
            }
        }
        tablesChecked = true;
    }

    public byte[] createUser(String username, String description) throws SQLException {
        ensureTables();
        // Sixteen bytes fill the raw(16) USER_ID column; no check is made against ids already
        // stored.
        byte[] userid = new byte[16];
        RANDOM.nextBytes(userid);
        try (PreparedStatement stmt = conn.prepareStatement(
                "insert into MONGO_USERS (USER_NAME, USER_ID, CREATED_ON, DESCRIPTION) values (?, ?, ?, ?)")) {
            stmt.setString(1, username);
            stmt.setBytes(2, userid);
            stmt.setTimestamp(3, Timestamp.from(Instant.now()));
            stmt.setString(4, description);
            // A duplicate user name violates the key and throws here, so no id is returned.
            stmt.executeUpdate();
        }
        return userid;
    }

    private byte[] userId(String username) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("select USER_ID from MONGO_USERS where USER_NAME = ?")) {
            stmt.setString(1, username);
            try (ResultSet rs = stmt.executeQuery()) {
                // The name is the key, so there is at most one row; null means no such user.
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    /**
     * Drops the user with its credentials and roles; returns its id, or null when there is none.
     */
    public byte[] dropUser(String username) throws SQLException {
        ensureTables();
        byte[] userid = userId(username);
        if (userid == null) {
            return null;
        }
        // The credential and role rows go before the user row. If a later delete throws, the
        // earlier ones stay done unless the caller rolls back.
        for (String sql : new String[] { "delete from MONGO_CREDENTIALS where USER_ID = ?",
                                         "delete from MONGO_ROLES where USER_ID = ?",
                                         "delete from MONGO_USERS where USER_ID = ?" }) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setBytes(1, userid);
                stmt.executeUpdate();
            }
        }
        return userid;
    }

    public void dropAllUsers() throws SQLException {
        ensureTables();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("delete from MONGO_CREDENTIALS");
            stmt.executeUpdate("delete from MONGO_ROLES");
            stmt.executeUpdate("delete from MONGO_USERS");
        }
    }

    /**
     * Delete then insert replaces any credential of this type, which the (USER_ID, CRED_TYPE) key
     * would otherwise reject. The user id is not checked against MONGO_USERS.
     */
    public void setCredential(byte[] userid, String credType, String credential) throws SQLException {
        ensureTables();
        try (PreparedStatement del = conn.prepareStatement(
                "delete from MONGO_CREDENTIALS where USER_ID = ? and CRED_TYPE = ?")) {
            del.setBytes(1, userid);
            del.setString(2, credType);
            del.executeUpdate();
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "insert into MONGO_CREDENTIALS (USER_ID, CRED_TYPE, CREDENTIAL) values (?, ?, ?)")) {
            stmt.setBytes(1, userid);
            stmt.setString(2, credType);
            stmt.setString(3, credential);
            stmt.executeUpdate();
        }
    }

    /**
     * The credential of the type and the user's id; null when the user does not exist.
     */
    public Pair<String, byte[]> getCredential(String username, String credType) throws SQLException {
        ensureTables();
        byte[] userid = userId(username);
        if (userid == null) {
            return null;
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "select CREDENTIAL from MONGO_CREDENTIALS where USER_ID = ? and CRED_TYPE = ?")) {
            stmt.setBytes(1, userid);
            stmt.setString(2, credType);
            try (ResultSet rs = stmt.executeQuery()) {
                // The credential is null when the user exists but has none of this type, unlike
                // the null Pair for an unknown user.
                return new Pair<String, byte[]>(rs.next() ? rs.getString(1) : null, userid);
            }
        }
    }

    /**
     * The roles of the user as (database, role) pairs.
     */
    public List<Pair<String, String>> getRoles(byte[] userid) throws SQLException {
        ensureTables();
        List<Pair<String, String>> roles = new ArrayList<Pair<String, String>>();
        try (PreparedStatement stmt = conn.prepareStatement(
                "select ROLE_NAME from MONGO_ROLES where USER_ID = ? order by ROLE_NAME")) {
            stmt.setBytes(1, userid);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The database part is the connection's current schema, because the tables
                    // live in that schema; it is the same for every row.
                    roles.add(new Pair<String, String>(conn.getSchema(), rs.getString(1)));
                }
            }
        }
        return roles;
    }

    public List<GrantUser> listUsers() throws SQLException {
        ensureTables();
        List<GrantUser> users = new ArrayList<GrantUser>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                 "select USER_NAME, USER_ID, CREATED_ON, DESCRIPTION from MONGO_USERS order by USER_NAME")) {
            while (rs.next()) {
                Timestamp created = rs.getTimestamp(3);
                users.add(new GrantUser(rs.getString(1), rs.getBytes(2),
                    created == null ? null : created.toInstant().atOffset(java.time.ZoneOffset.UTC).toString(),
                    rs.getString(4)));
            }
        }
        return users;
    }

    public void grantRoles(byte[] userid, List<String> roles) throws SQLException {
        ensureTables();
        for (String role : roles) {
            // Each role is inserted on its own, so roles inserted before a failing one stay
            // granted.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into MONGO_ROLES (USER_ID, ROLE_NAME) values (?, ?)")) {
                stmt.setBytes(1, userid);
                stmt.setString(2, role);
                stmt.executeUpdate();
            } catch (SQLException e) {
                // a role granted twice stays granted
                if (e.getErrorCode() != 1 && !"23505".equals(e.getSQLState())) {
                    throw e;
                }
            }
        }
    }

    public void revokeRoles(byte[] userid, List<String> roles) throws SQLException {
        ensureTables();
        for (String role : roles) {
            // A role the user does not hold deletes no row and raises no error.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "delete from MONGO_ROLES where USER_ID = ? and ROLE_NAME = ?")) {
                stmt.setBytes(1, userid);
                stmt.setString(2, role);
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Creates the schema of a new database; false when it exists.
     */
    public boolean createSchema(String schemaName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // The name is quoted, so its case and any special characters are kept as given.
            stmt.execute("create schema " + quote(schemaName));
            return true;
        } catch (SQLException e) {
            // Code 1920 or SQLState X0Y68 is read as "schema exists" and gives false; other errors
            // propagate.
            if (e.getErrorCode() == 1920 || "X0Y68".equals(e.getSQLState())) {
                return false;
            }
            throw e;
        }
    }

    public boolean dropSchema(String schemaName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // With restrict, a schema that still holds objects is not dropped and the SQLException
            // propagates, so this method returns true or throws.
            stmt.execute("drop schema " + quote(schemaName) + " restrict");
            return true;
        }
    }

    private static String quote(String name) {
        // Doubles each inner quote and wraps the result: my"db becomes "my""db".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
