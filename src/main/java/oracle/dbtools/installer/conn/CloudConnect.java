/*
 * Opens a database connection described by a wallet zip path and a service name, using a user and
 * a password that may carry an @ prefix. getConnection first runs validate, which gathers every
 * missing input into one error. It then hands the values to OraclePoolConfiguration, which
 * configures an OracleDataSource. verifyConnection wraps getConnection and turns a SQL failure
 * into its error code, logging a warning unless the failure is a bad user name or password.
 */
package oracle.dbtools.installer.conn;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.OraclePoolConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.datasource.impl.OracleDataSource;

public class CloudConnect {
    private final Log log;
    private final Map<String,String> connParams;
    /**
     * A value starting with @ is passed to Passwords.comingIn without the @ before use; any other
     * value is used as is.
     */
    private final String encryptedPwd;
    private final String user;
    private final boolean showConnecting;


    public CloudConnect(Log log, Map<String,String> connParams, String user,
                        String encryptedPwd, boolean showConnecting) {
        this.log = log;
        this.connParams = connParams;
        this.user = user;
        this.encryptedPwd = encryptedPwd;
        this.showConnecting = showConnecting;
    }

    /**
     * Reports every problem at once, one per line. For example, a missing user and a missing
     * wallet path give two lines in a single InstallerException. connParams must not be null here,
     * or the lookup throws NullPointerException.
     */
    private void validate() {
        StringBuilder errMsg = new StringBuilder();

        if (NullOrEmpty.nullOrEmpty(user)) {
            errMsg.append(InstallCommandLineMessages.format("ERR_DB_USER_MISSING", ""));
        }

        if (NullOrEmpty.nullOrEmpty(encryptedPwd)) {
            if (errMsg.length() > 0) {
                errMsg.append("\n");
            }
            errMsg.append(InstallCommandLineMessages.format("ERR_DB_PASSWORD_MISSING", user));
        }

        if (NullOrEmpty.nullOrEmpty(connParams.get("db.wallet.zip.path"))) {
            if (errMsg.length() > 0) {
                errMsg.append("\n");
            }
            errMsg.append(InstallCommandLineMessages.getString("ERR_WALLET_ZIP_PATH_MISSING"));
        }

        if (NullOrEmpty.nullOrEmpty(connParams.get("db.wallet.zip.service"))) {
            if (errMsg.length() > 0) {
                errMsg.append("\n");
            }
            errMsg.append(InstallCommandLineMessages.getString("ERR_WALLET_ZIP_SERVICE_MISSING"));
        }

        if (errMsg.length() > 0) {
           throw new InstallerException(errMsg.toString());
        }
    }

    /**
     * The password is resolved and the wallet entries are read before any connection attempt. On
     * failure the connection is closed and the same exception is rethrown.
     */
    public Connection getConnection() throws Exception {
        validate();
        Properties props = new SortedProperties(new String[]{
                "user",                   user,
                "password",               getPassword(encryptedPwd),
                "db.wallet.zip.service", connParams.get("db.wallet.zip.service"),
                "db.wallet.zip.path", connParams.get("db.wallet.zip.path")
        });

        Connection conn = null;
        try {
            OraclePoolConfiguration opc = new OraclePoolConfiguration(null, null, props);
            OracleDataSource ods = new OracleDataSource();
            conn = opc.configure(ods).getConnection();
            String msg = InstallCommandLineMessages.format("ADB_DB_CONN",
                    user, connParams.get("db.wallet.zip.service"));
            if (showConnecting) {
                log.info(msg);
            } else {
                log.fine(msg);
            }
        } catch (Exception e) {
            // conn is still null if getConnection itself threw; it is set only when a later step,
            // such as formatting the message, fails.
            Closeables.close(conn);
            throw e;
        } finally {
            // Drops this method's reference to the properties holding the resolved password.
            props = null;
        }
        return conn;
    }

    /**
     * Returns 0 on success. On SQLException it walks the getNextException chain and stops at
     * INVALID_USERNAME_PASSWORD, which it returns without a warning. Otherwise it returns the code
     * of the last exception in the chain and logs a warning. For example, codes 100 then 1017
     * return 1017, while 100 alone warns and returns 100. Exceptions that are not SQLException,
     * such as validate's InstallerException, propagate.
     */
    public int verifyConnection() throws Exception {
        log.info(InstallCommandLineMessages.format("VERFIY_ADB_DB_CONN",
                user, connParams.get("db.wallet.zip.service")));
        // The connection is closed right away; only the ability to connect is tested.
        try (Connection conn = getConnection()) {
            return 0;
        } catch(SQLException se) {
            String errConnMsg = se.getMessage();
            int errCode = 0;
            for(SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException()) {
                errCode = sqlEx.getErrorCode();
                if(errCode == UserConnect.INVALID_USERNAME_PASSWORD) {
                    break;
                }
            }

            if(errCode == UserConnect.INVALID_USERNAME_PASSWORD) {
                return errCode;
            } else {
                //If the connection fails with another exception, log a warning.
                String msg = InstallCommandLineMessages.format("ERR_ADB_CONN_FAILED",
                                              user, connParams.get("db.wallet.zip.service"), errConnMsg);
                log.warning(msg);
                return errCode;
            }
        }
    }

    private String getPassword(String value) {
        if (value != null && value.startsWith("@")) {
            return Passwords.comingIn(value.substring(1));
        }
        return value;
    }

    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        private Map<String,String> connParams;
        private String user;
        private String encryptedPwd;
        /**
         * The connecting message is logged at info level unless turned off; otherwise it goes to
         * fine.
         */
        private boolean showConnecting = true;

        Builder(Log log) {
            this.log = log;
        }

        public CloudConnect build() {
            return new CloudConnect(log, connParams, user, encryptedPwd, showConnecting);
        }

        public Builder connectionParameters(Map<String,String> connParams) {
            this.connParams = connParams;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder encryptedPassword(String encryptedPwd) {
            this.encryptedPwd = encryptedPwd;
            return this;
        }

        public Builder showConnectingMessage(boolean showConnecting) {
            this.showConnecting = showConnecting;
            return this;
        }
    };
}
