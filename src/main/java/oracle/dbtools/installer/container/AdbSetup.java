package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.CloudConnect;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Works out the installer parameters for an autonomous database: connects as its administrator
 * through the wallet, reads the database's information, and decides for the runtime user and the
 * gateway user whether the installer creates them or updates them.
 */
public class AdbSetup extends CdbPdbInfo {
    /**
     * ALL_USERS holds unquoted names in upper case, so processType upper-cases the bind. A name
     * created in mixed case with quotes reads as absent and gets "create".
     */
    private static final String USER_EXISTS_SQL = "select count(*) from sys.all_users where username = ?";

    private final CommandConsole console;
    private final Log log;

    private AdbSetup(CommandConsole console, Log log) {
        this.console = console;
        this.log = log;
    }

    /**
     * @param installParams the parameters gathered so far: the wallet, the administrator and the
     *                      runtime and gateway users
     * @param silent        whether the install runs without prompting
     * @return the parameters, with the database's information, "installer" set to "adb", and
     *         "runtime.user.process.type" and "gateway.user.process.type" set to "create" for a
     *         user that does not exist yet, else "update"
     * @throws Exception if the connection or a query fails
     */
    public Map<String, String> adbParameters(Map<String, String> installParams, boolean silent) throws Exception {
        String adminUser = UserConnect.checkUsername(installParams.get("sys.user"));
        String adminPassword = installParams.get("sys.password");
        // Both values are checked before any connection attempt, so a missing one never reaches
        // CloudConnect.
        if (NullOrEmpty.nullOrEmpty(adminUser) || NullOrEmpty.nullOrEmpty(adminPassword)) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADMIN_PWD_ADB"));
        }
        // try-with-resources closes the connection once the map is built or an exception leaves
        // the block.
        try (Connection conn = CloudConnect.builder(log)
                .connectionParameters(installParams)
                .user(adminUser)
                .encryptedPassword(adminPassword)
                .showConnectingMessage(!silent)
                .build()
                .getConnection()) {
            // getDbinfo reuses the session user and root flag when installParams already holds
            // them. Only when they are absent does it query the database.
            Map<String, String> dbInfo = getDbinfo(conn, installParams);
            // Releases before 11 are rejected. getDBVersion throws NumberFormatException if dbInfo
            // has no version key.
            if (getDBVersion(dbInfo) < 11) {
                throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
            }
            ImmutableMap.Builder<String, String> params = Immutables.<String, String>maps().builder()
                    .add(installParams)
                    .add(dbInfo)
                    .add("installer", "adb")
                    .add("db.name", dbInfo.get(CON_NAME_KEY))
                    .add("db.version", getFullDBVersion(conn))
                    .add("container.sessionUser", dbInfo.get(SESSION_USER_KEY));
            // Each process type key is added only when its user name is given. With no name the
            // key is left out rather than set.
            String runtimeUser = installParams.get("db.username");
            if (!NullOrEmpty.nullOrEmpty(runtimeUser)) {
                params.add("runtime.user.process.type", processType(conn, runtimeUser));
            }
            String gatewayUser = installParams.get("gateway.user");
            if (!NullOrEmpty.nullOrEmpty(gatewayUser)) {
                params.add("gateway.user.process.type", processType(conn, gatewayUser));
            }
            return params.build();
        }
    }

    /**
     * @return "update" when the user exists, else "create"
     */
    private String processType(Connection conn, String user) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(USER_EXISTS_SQL)) {
            stmt.setString(1, user.toUpperCase());
            try (ResultSet rs = stmt.executeQuery()) {
                // count(*) always returns one row; the rs.next() test only keeps an empty result
                // from throwing.
                boolean exists = rs.next() && rs.getInt(1) > 0;
                log.fine("processType user=" + user + " exists=" + exists);
                return exists ? "update" : "create";
            }
        }
    }

    public static Builder builder(CommandConsole console, Log log) throws IOException {
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public AdbSetup build() {
            return new AdbSetup(console, log);
        }
    }
}
