/*
 * Opens a database connection with SYSDBA privilege through a local bequeath logon, supplying no
 * user name or password. getBequeathConnection uses the OCI driver. A thin-driver variant builds a
 * bequeath descriptor from the ORACLE_HOME and ORACLE_SID environment variables. Both turn any
 * failure into an InstallerException whose message depends on whether native library loading
 * appears to be the cause. Instances come from Builder, where the connecting message is on by
 * default.
 */
package oracle.dbtools.installer.conn;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

public class BequeathConnect {
    private final Log log;
    private final Map<String,String> connParams; //not used
    private final boolean showConnectMsg;
    /**
     * The DESCRIPTION clause is left open here; bequeathConnectionOnLinux appends the ENVS clause
     * and the two closing parentheses.
     */
    private static final String BEQUEATH_URL = "jdbc:oracle:thin:@(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq))";
    private static final String BEQ_ORACLE_HOME = "(ENVS=ORACLE_HOME=";
    private static final String BEQ_ORACLE_SID = "ORACLE_SID=";
    private static final String ORACLE_HOME = "ORACLE_HOME";
    private static final String ORACLE_SID = "ORACLE_SID";


    public BequeathConnect(Log log, Map<String,String> connParams,
                           boolean showConnectMsg) {
        this.log = log;
        this.connParams = connParams;
        this.showConnectMsg = showConnectMsg;
    }

    /**
     * Always takes the OCI path, so the driver's native client libraries must be loadable.
     */
    public Connection getBequeathConnection() {
        return bequeathConnection();
    }

    private Connection bequeathConnection() {
        // Connect internally as sysdba through the OCI driver
        Properties props = new Properties();
        // No user or password property is set; internal_logon alone asks for a SYSDBA session, so
        // authentication rests on the local operating system account.
        props.put("internal_logon", "sysdba");

        Connection conn = null;
        // Nothing follows the @, so the OCI driver picks the database from the local environment.
        String url = "jdbc:oracle:oci8:@";
        try {
            OracleDataSource ods = new OracleDataSource();
            ods.setConnectionProperties(props);
            ods.setURL(url);
            conn = ods.getConnection();
            if (showConnectMsg) {
                log.info(InstallCommandLineMessages.getString("DB_CONN_BEQUEATH"));
            }
        } catch (Throwable e) {
            String errMsg = bequeathErrorMsg(e);
            throw new InstallerException(errMsg);
        } finally {
            log.fine("Gotten bequeath connection for all other platform");
        }
        return conn;
    }

    private Connection bequeathConnectionOnLinux() {
        Properties props = new Properties();
        props.setProperty(OracleConnection.CONNECTION_PROPERTY_THIN_NET_AUTHENTICATION_SERVICES_DEFAULT, "(BEQ)");
        props.setProperty("oracle.net.authentication_services", "(BEQ)");
        props.put("internal_logon", "sysdba");

        Connection conn = null;
        try {
            SystemState system = SystemState.getInstance();
            String oracleHome = system.getenv().get(ORACLE_HOME);
            String oracleSid = system.getenv().get(ORACLE_SID);

            // The InstallerException thrown here is inside the try. It is caught by the Throwable
            // handler below and rewrapped through bequeathErrorMsg, usually as the general
            // connection-failed message.
            if(oracleHome == null || oracleSid == null) {
                String errMsg = environmentVarErrorMsg(oracleHome, oracleSid);
                throw new InstallerException(errMsg);
            }

            // Example: with home /u01/db and SID ORCL, the URL ends with
            // (PROTOCOL=beq))(ENVS=ORACLE_HOME=/u01/db,ORACLE_SID=ORCL)).
            StringBuilder sb = new StringBuilder(50);
            sb.append(BEQUEATH_URL);
            sb.append(BEQ_ORACLE_HOME).append(oracleHome);
            sb.append(",");
            sb.append(BEQ_ORACLE_SID).append(oracleSid);
            sb.append("))");
            String bequeathUrl = sb.toString();
            log.fine("bequeathConnectionOnLinux, bequeathUrl="+bequeathUrl);

            OracleDataSource ods = new OracleDataSource();
            ods.setConnectionProperties(props);
            ods.setURL(bequeathUrl);
            conn = ods.getConnection();
            if (showConnectMsg) {
                log.info(InstallCommandLineMessages.getString("DB_CONN_BEQUEATH"));
            }
        } catch (Throwable e) {
            String errMsg = bequeathErrorMsg(e);
            throw new InstallerException(errMsg);
        } finally {
            log.fine("Gotten bequeath connection for Linux platform");
        }
        return conn;
    }

    /**
     * Picks the environment message when the cause's class is exactly UnsatisfiedLinkError
     * (subclasses do not match) or the message mentions java.library.path. Any other failure gets
     * the general connection-failed message. Both embed the original message, which may be null.
     */
    private String bequeathErrorMsg(Throwable e) {
        String err = e.getMessage();
        Throwable cause = e.getCause();
        String errMsg = null;

        if ((cause != null && UnsatisfiedLinkError.class == cause.getClass())
                || (err != null && err.contains("java.library.path"))) {
            errMsg = InstallCommandLineMessages.format("ERR_BEQUEATH_ENV_VARS", err);
        } else {
            errMsg = SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", err);
        }
        return errMsg;
    }

    /**
     * Called only when at least one value is null, so envVars is never null at formatting. If both
     * are missing it is "ORACLE_HOME, ORACLE_SID"; if only the SID is missing it is "ORACLE_SID".
     */
    private String environmentVarErrorMsg(String oracleHome, String oracleSid) {
        String envVars = null;
        if(oracleHome == null) {
            envVars = ORACLE_HOME;
        }

        if(oracleSid == null) {
            envVars = (envVars == null) ? ORACLE_SID : (envVars + ", " + ORACLE_SID);
        }

        String errMsg = InstallCommandLineMessages.format("ERR_BEQUEATH_ENV_VARS_UNDEFINED", envVars);
        return errMsg;
    }

    public static Builder builder(Log log) throws IOException {
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        private Map<String,String> connParams;
        private boolean showConnectMsg = true;

        Builder(Log log) {
            this.log = log;
        }

        public BequeathConnect build() {
            return new BequeathConnect(log, connParams, showConnectMsg);
        }

        public Builder connectionParameters(Map<String,String> connParams) {
            this.connParams = connParams;
            return this;
        }

        public Builder showConnectingMsg(boolean showConnectMsg) {
            this.showConnectMsg = showConnectMsg;
            return this;
        }
    };
}
