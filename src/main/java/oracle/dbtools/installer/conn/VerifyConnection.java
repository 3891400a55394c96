/*
 * Checks that a database user can log in and returns the settings that worked. verifyUser connects
 * either through CloudConnect (the wallet path) or through UserConnect, with the resolved URL and
 * factory moniker added to the parameters. In interactive mode it prompts for the password again
 * after error 1017, and on success it returns the user type, the password under a chosen key and,
 * if asked, the database release. verifyPublicUser makes one attempt and returns an error code
 * instead of throwing on SQL failure. Instances come from the nested Builder.
 */
package oracle.dbtools.installer.conn;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.Prompt.Type;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class VerifyConnection {
    private final CommandConsole        console;
    private final Log                   log;
    private final Map<String, String>   connParams;
    private final Configuration         conf;
    private final Type                  passwordType;
    private final String                encryptedPassword;
    private final String                passwordKey;
    private final String                promptMessage;
    private final String                username;
    private final String                userType;
    private final int                   maxInputLength;
    private final boolean               includeRelease;
    private final boolean               interactive;
    private final boolean               useAdbConnection;
    /**
     * This PL/SQL block has one out bind that receives sys.dbms_db_version.version;
     * queryDbReleaseYear reads it as an integer.
     */
    private final static String         DB_RELEASE_YEAR_QUERY="begin \n? := sys.dbms_db_version.version;  \nend;  \n";
    
    public VerifyConnection(CommandConsole console, Log log, Map<String, String> connParams, Configuration conf, 
            String username, String encryptedPassword, boolean interactive, String userType, 
                                    String passwordKey, Type passwordType, boolean includeRelease,
                                    boolean useAdbConnection, int maxLength) {
        this.console = console;
        this.log = log;
        this.connParams = connParams;
        this.conf = conf;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.interactive = interactive;
        this.userType = userType;
        this.passwordType = passwordType;
        this.includeRelease = includeRelease;
        this.useAdbConnection = useAdbConnection;
        this.maxInputLength = maxLength;
        // An explicit key wins. Otherwise "sys.user" maps to "sys.password", "gateway.user" to
        // "gateway.password", and any other type, null included, to "db.password"; for example,
        // userType "gateway.user" with no key gives "gateway.password".
        this.passwordKey = (passwordKey != null) ? passwordKey : ("sys.user".equals(userType)) ? "sys.password" :
            ("gateway.user".equals(userType)) ? "gateway.password" : "db.password";
        // Only the gateway user type gets its own prompt text key.
        this.promptMessage=("gateway.user".equals(userType)) ? "PROMPT_GATEWAY_DB_PASSWORD" : "PROMPT_DB_PASSWORD";
    }
    
    public int verifyPublicUser() throws Exception {
        // The encryptedPassword field is not used here: the password comes from the configuration
        // or from the "user.public.password" parameter.
        String password = (conf != null) ? conf.getPassword("db.password") : 
                                                            connParams.get("user.public.password");
        String dbUrl = UserConnect.getDBUrl(conf, connParams);
        
        String moniker = UserConnect.getConnectionFactoryType(conf, connParams).moniker();
        // The resolved URL and factory moniker are added to a copy of the parameters, so the
        // caller's map is not changed.
        Map<String, String> connectionParams = Immutables.<String, String> maps().builder().add(connParams)
                .add("db.url", dbUrl).add("conn.factory.type", moniker).build();
        try (Connection conn = UserConnect.getConnection(console, conf, connectionParams, username, password)) {
            // connect to verify password
            return 0;
        } catch (SQLException se) {
            String errConnMsg = se.getMessage();
            int errCode = 0;
            // The loop walks the chained exceptions and stops at the first 1017; otherwise errCode
            // ends as the code of the last one. For example, 12514 then 1017 gives 1017, and 12514
            // alone gives 12514.
            for (SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException()) {
                errCode = sqlEx.getErrorCode();
                if (errCode == 1017) {
                    break;
                }
            }
            // An invalid password is returned without logging; other failures are logged as a
            // warning and their code is returned. A successful connection returns 0.
            if (errCode == 1017) { // Invalid password 
                return errCode;
            }
            String msg = SetupMessages.format("ERR_CONN_FAILED", username, dbUrl, errConnMsg);
            log.warning(msg);
            return errCode;
        }
    }
    public Map<String, String> verifyUser() throws Exception {

        ImmutableMap.Builder<String, String> connectionMapBldr = Immutables.<String, String> maps().builder();
        connectionMapBldr.add(connParams);

        // Wallet connections skip URL and moniker resolution because CloudConnect reads connParams
        // directly.
        if (!useAdbConnection) {
            String dbUrl = UserConnect.getDBUrl(conf, connParams);
            String moniker = UserConnect.getConnectionFactoryType(conf, connParams).moniker();
            connectionMapBldr.add("db.url", dbUrl).add("conn.factory.type", moniker);
        }
        Map<String, String> connectionParams = connectionMapBldr.build();
        int totalInvalidPwd = 0;
        boolean connected = false;
        String dbPassword = this.encryptedPassword;
        boolean firstTimePrompt = true;
        try {
            // There are at most three attempts. Attempt one fails with 1017 and the count becomes
            // 1; attempt two fails and it becomes 2; on attempt three, 2+1 exceeds 2, so there is
            // no retry and the error is thrown.
            while (!connected && totalInvalidPwd <= 2) {
                // The first pass always uses the supplied password, and prompting starts only from
                // the second pass in interactive mode. A non-interactive failure never sets
                // tryAgain, so it throws after one attempt.
                if (interactive && !firstTimePrompt) {
                    Prompt passwordPrompt = Prompt.builder()
                            .instruction(InstallCommandLineMessages.from(promptMessage, username),
                                    passwordType)
                            .build();
                    dbPassword = passwordPrompt.prompt(this.console, maxInputLength);
                } else {
                    dbPassword = this.encryptedPassword;
                    firstTimePrompt = false;
                }

                // try-with-resources closes the connection after the user info is built, including
                // after the release query.
                try (Connection conn = (useAdbConnection) ? 
                        CloudConnect.builder(log).connectionParameters(connParams)
                                .user(username).encryptedPassword(dbPassword).build().getConnection() :
                        UserConnect.getConnection(this.console, conf, connectionParams, username, dbPassword)) {
                    // connect to verify password
                    if (null == conn) {
                        // A null connection becomes an InstallerException rather than an
                        // SQLException, so it skips the retry handling below.
                        String errMsg = SetupMessages.format("ERR_CONN_FAILED", username, connectionParams.get("db.url"), "");
                        log.warning(errMsg);
                        throw new InstallerException(errMsg);
                    }
                    connected = true;
                    ImmutableMap.Builder<String, String> dbUserInfoBldr = Immutables.<String, String> maps().builder();
                    // The returned map holds only the user under its type, the password that
                    // succeeded (prompted or supplied) under passwordKey, and the optional
                    // release. It does not include the connection parameters.
                    dbUserInfoBldr.add(userType, username).add(passwordKey, dbPassword);
                    if (includeRelease) {
                        String dbReleaseYear = queryDbReleaseYear(conn);
                        if (!NullOrEmpty.nullOrEmpty(dbReleaseYear)) {
                            dbUserInfoBldr.add("db.release.year", dbReleaseYear);
                        }
                    }
                    Map<String, String> dbUserInfo = dbUserInfoBldr.build();
                    return dbUserInfo;
                } catch (SQLException se) {
                    boolean tryAgain = false;
                    String errMsg = null;
                    int errCode = 0;
                    // The walk stops at the first 1017, 1031 or 1403 and otherwise keeps the last
                    // code; only 1017 can lead to a retry.
                    for (SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException()) {
                        errCode = sqlEx.getErrorCode();
                        if (errCode == 1017 || errCode == 1031 || errCode == 1403) {
                            break;
                        }
                    }
                    if (interactive) {
                        // A retry needs interactive mode, code 1017, and fewer than two earlier
                        // retries; the driver message and the try-again text are printed first.
                        if (errCode == 1017 && (totalInvalidPwd + 1) <= 2) { // Invalid password
                            errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
                            console.println(Translatables.notTranslatable(errMsg));
                            totalInvalidPwd++;
                            tryAgain = true;
                        }
                    }
                    if (!tryAgain) {
                        // connected is true here only when the release query failed after login.
                        // In that case the error is logged only for codes 1017 or 12514; otherwise
                        // every failure is logged.
                        if (errCode == 1017 || errCode == 12514 || !connected) {
                            // Wallet connections name the wallet service parameter; other
                            // connections name the URL and the driver message.
                            errMsg = (useAdbConnection) ? 
                                InstallCommandLineMessages.format("ERR_ADB_CONNECT_ERR", username, connParams.get("db.wallet.zip.service")) :
                                SetupMessages.format("ERR_CONN_FAILED", username,connectionParams.get("db.url"), se.getMessage());
                            log.severe(errMsg);
                        }
                        // The original SQLException is wrapped, so callers can still reach its
                        // code and chain.
                        throw new InstallerException(se);
                    }
                }
            }
        } finally {
            dbPassword = null;
        }
        // This is reached only if the loop ends without returning or throwing.
        return Maps.<String,String>empty();
    }
    
    /**
     * The result is the decimal text of the out value, so a NULL version reads as "0".
     */
    private String queryDbReleaseYear(Connection conn) throws Exception {
        int releaseYear = 0;
        
        try (CallableStatement callStmt = conn.prepareCall(DB_RELEASE_YEAR_QUERY)) {
            // The out bind must be registered before execute, or getInt has nothing to read.
            callStmt.registerOutParameter(1, Types.INTEGER);
            callStmt.execute();
            releaseYear = callStmt.getInt(1);
        }
        return String.valueOf(releaseYear);
    }
    
    public static Builder builder(final CommandConsole console, final Log log) throws IOException {
        return new Builder(console, log);
    }
   
    /**
     * Setters may be called in any order and are all optional. Unset fields stay null, false or 0,
     * and a null passwordKey is filled in from userType by the constructor.
     */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        private Map<String, String> connParams;
        private Configuration conf;
        private Type passwordType;
        private String encryptedPassword;
        private String passwordKey;
        private String username;
        private String userType;
        private int maxLength;
        private boolean includeRelease;
        private boolean interactive;
        private boolean useAdbConnection;

        /**
         * Package-private, so code outside the package gets a Builder only through
         * VerifyConnection.builder.
         */
        Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public VerifyConnection build() {
            return new VerifyConnection(console, log, connParams, conf, username, encryptedPassword,
                    interactive, userType, passwordKey, passwordType, includeRelease, useAdbConnection, maxLength);
        }

            
        public Builder configuration(final Configuration conf) {
            this.conf = conf;
            return this;
        }

        public Builder connectionParameters(final Map<String, String> connParams) {
            this.connParams = connParams;
            return this;
        }
        public Builder encryptedPassword(final String password) {
            this.encryptedPassword = password;
            return this;
        }
        public Builder includeDbRelease(final boolean includeRelease) {
            this.includeRelease = includeRelease;
            return this;
        }
        public Builder interactive(final boolean interactive) {
            this.interactive = interactive;
            return this;
        }
        public Builder maxInputLength(final int maxLength) {
            this.maxLength = maxLength;
            return this;
        }
        public Builder passwordKey(final String passwordKey) {
            this.passwordKey = passwordKey;
            return this;
        }
        public Builder passwordType(final Type passwordType) {
            this.passwordType = passwordType;
            return this;
        }
        public Builder useAdbConnection(boolean useAdbConnection) {
            this.useAdbConnection = useAdbConnection;
            return this;
        }
        public Builder username(final String username) {
            this.username = username;
            return this;
        }
        public Builder userType(final String userType) {
            this.userType = userType;
            return this;
        }
    }

}
