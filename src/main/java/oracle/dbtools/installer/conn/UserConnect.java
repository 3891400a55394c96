/*
 * Static helpers for user connections. They build a JDBC URL from install parameters or a saved
 * configuration, choose the connection factory type, and map the SYS user to a SYSDBA logon.
 * getConnection creates a UserConnect and delegates to the superclass's getDbConnection. The
 * database error codes and login limits are shared with callers; CloudConnect, for instance,
 * compares against INVALID_USERNAME_PASSWORD.
 */
package oracle.dbtools.installer.conn;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DatabaseURL;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.Configuration;

public class UserConnect extends UserConnectBase {
    /**
     * Returned by checkUsername in place of any plain SYS user name.
     */
    public static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";

    // database error codes and login retry limits
    public final static int INSUFFICIENT_PRIVILEGES = 1031;
    /**
     * CloudConnect.verifyConnection uses this code to tell a credential failure apart from other
     * connection errors.
     */
    public final static int INVALID_USERNAME_PASSWORD = 1017;
    public final static int MAX_INVALID_PW_ALLOWED = 2;
    public final static int MAX_INVALID_USR_ALLOWED = 4;

    public final static int NO_DATA_FOUND = 1403;

    /**
     * Get a new database connection (no pool)
     * @param conf A valid DBTool Configuration object
     * @param installParams Install parameters
     * @param username Username for db connection
     * @param encryptPassword Encrypted password for db connection
     * @return A new Connection object
     * @throws Exception If any error occurs during connection create
     */
    public static Connection getConnection(CommandConsole console, Configuration conf,
                                           Map<String,String> installParams, String username,
                                           String encryptPassword) throws Exception {
        // This overload always shows the connecting message.
        return (new UserConnect()).getDbConnection(console, conf, installParams,
                username, encryptPassword, true);
    }

    public static Connection getConnection(CommandConsole console, Configuration conf,
                                           Map<String,String> installParams, String username,
                                           String encryptPassword, boolean showConnectMsg) throws Exception {
        return (new UserConnect()).getDbConnection(console, conf, installParams,
                username, encryptPassword, showConnectMsg);
    }

    /**
     * A missing or empty connection type defaults to basic, and a missing or empty driver type to
     * thin. The switch below matches the raw type string case-sensitively. It either builds a URL
     * or records a message naming the missing keys, which becomes the InstallerException.
     */
    public static String getDBUrl(Map<String,String> installParams) throws InstallerException {
        String url = null;
        String errMsg = null;

        DatabaseURLs urls = new DatabaseURLs();
        DatabaseURL.Builder b = urls.builder();

        String dbConnType = !NullOrEmpty.nullOrEmpty(installParams.get("db.connectionType"))
                            ? installParams.get("db.connectionType") : "basic";
        String dbDriverType = !NullOrEmpty.nullOrEmpty(installParams.get("jdbc.DriverType"))
                            ? installParams.get("jdbc.DriverType"): "thin";
        DatabaseURL.ConnectionType connType = DatabaseURL.ConnectionType.from(dbConnType);
        DatabaseURL.DriverType driverType = DatabaseURL.DriverType.from(dbDriverType);

        // For customurl this already throws when db.customURL is empty, before the switch is
        // reached.
        b.connectionFactoryType(getConnectionFactoryType(installParams));
        b.connectionType(connType);
        b.driverType(driverType);

        switch (dbConnType) {
            case "basic":
                String host = installParams.get("db.hostname");
                String port = installParams.get("db.port");
                String serviceName = installParams.get("db.servicename");
                String sid = installParams.get("db.sid");

                // Basic needs host, port, and a service name or SID. Example: host set, port
                // missing, neither service nor SID gives "db.port " followed by the
                // ERR_CONN_SRVC_SID text.
                if (NullOrEmpty.nullOrEmpty(host) ||
                        NullOrEmpty.nullOrEmpty(port) ||
                        (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid))) {
                    StringBuilder sb = new StringBuilder();
                    if (NullOrEmpty.nullOrEmpty(host)) sb.append("db.hostname").append(" ");
                    if (NullOrEmpty.nullOrEmpty(port)) sb.append("db.port").append(" ");
                    if (NullOrEmpty.nullOrEmpty(serviceName)
                            && NullOrEmpty.nullOrEmpty(sid)) sb.append(SetupMessages.get("ERR_CONN_SRVC_SID"));
                    errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
                } else {
                    b.host(installParams.get("db.hostname"));
                    // A non-numeric port throws NumberFormatException here, not
                    // InstallerException.
                    b.port(Integer.parseInt(installParams.get("db.port")));
                    // When both are given, the service name wins and the SID is ignored.
                    if (!NullOrEmpty.nullOrEmpty(serviceName)) {
                        b.service(serviceName);
                    } else {
                        b.sid(sid);
                    }
                    url = b.build().url();
                }
                break;
            case "tns":
                String tnsAlias = installParams.get("db.tnsAliasName");
                String tnsFldr = installParams.get("db.tnsDirectory");

                if (NullOrEmpty.nullOrEmpty(tnsAlias) ||
                        NullOrEmpty.nullOrEmpty(tnsFldr)) {
                    StringBuilder sb = new StringBuilder();
                    if (NullOrEmpty.nullOrEmpty(tnsAlias)) sb.append("db.tnsAliasName").append(" ");
                    if (NullOrEmpty.nullOrEmpty(tnsFldr)) sb.append("db.tnsDirectory");

                    errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
                } else {
                    b.tnsAliasName(tnsAlias);
                    Path tnsPath = Paths.get(tnsFldr);
                    b.tnsFolder(tnsPath);

                    url = b.build().url();
                }
                break;
            case "customurl":
                String customurl = installParams.get("db.customURL");

                if (NullOrEmpty.nullOrEmpty(customurl)) {
                    errMsg = SetupMessages.format("ERR_MISSING_PARAM", "db.customURL");
                } else {
                    b.customURL(customurl);
                    url = b.build().url();
                }
                break;
            default:
                errMsg = SetupMessages.format("ERR_PARAM_INVALID_VALUE", "db.connectionType", dbConnType);
        }

        // The last branch covers a builder that returned an empty URL with no recorded error.
        if (!NullOrEmpty.nullOrEmpty(url)) {
            return url;
        } else if(errMsg != null) {
            throw new InstallerException(errMsg);
        } else {
            throw new InstallerException("Unknown error occurred");
        }
    }

    /**
     * Returns null for a null configuration instead of throwing.
     */
    public static String getDBUrl(Configuration conf) {
        if (conf != null) {
            DatabaseURLs urls = new DatabaseURLs();
            String url = urls.getURL(conf);
            return url;
        }
        return null;
    }

    public static ConnectionFactoryType getConnectionFactoryType(Map<String, String> installParams) throws InstallerException {
        String connectionType = installParams.get("db.connectionType");
        if ("customurl".equals(connectionType)) {
            String customUrl = installParams.get("db.customURL");
            if (NullOrEmpty.nullOrEmpty(customUrl)) {
                throw new InstallerException("The db.customURL parameter is missing");
            }
            if (!customUrl.toLowerCase().startsWith("jdbc:oracle")) {
                return ConnectionFactoryType.CUSTOM;
            }
        }
        return ConnectionFactoryType.DEFAULT;
    }

    /**
     * Precedence: the configuration, then an explicit conn.factory.type, then the value derived
     * from the parameters. The moniker is uppercased and passed to valueOf, so an unknown name
     * throws IllegalArgumentException.
     */
    public static ConnectionFactoryType getConnectionFactoryType(Configuration conf,
                                                                 Map<String, String> connParams) {
        ConnectionFactoryType connFactType = null;
        if (conf != null) {
            connFactType = ConnectionFactoryType.connectionFactoryType(conf);
        } else {
            String moniker = connParams.get("conn.factory.type");
            if (NullOrEmpty.nullOrEmpty(moniker)) {
                connFactType = getConnectionFactoryType(connParams);
            } else {
                connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
            }
        }
        return connFactType;
    }

    /**
     * Precedence: the configuration, then db.url, then a URL built from the parameters. Only a
     * null db.url triggers building; an empty one is returned as is.
     */
    public static String getDBUrl(Configuration conf, Map<String, String> connParams) {
        String url = null;
        if (conf != null) {
            url = getDBUrl(conf);
        } else {
            url = connParams.get("db.url");
            if (url == null) {
                url = getDBUrl(connParams);
            }
        }
        return url;
    }

    /**
     * Matching is trimmed and case-insensitive, so " sys " becomes "SYS AS SYSDBA". Other names
     * come back unchanged and untrimmed, and null stays null.
     */
    public static String checkUsername(String user) {
        if (!NullOrEmpty.nullOrEmpty(user) && "SYS".equals(user.trim().toUpperCase())) {
            return SYS_AS_SYSDBA;
        }
        return user;
    }
}
