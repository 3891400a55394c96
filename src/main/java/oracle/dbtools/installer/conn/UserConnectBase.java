/*
 * Opens a JDBC connection for one user and hands it to the caller, who then owns it and must close
 * it. getDbConnection resolves the URL and factory type from the configuration or parameter map,
 * picks the password, and builds a ConnectionFactory that creates the connection. The private
 * helper unwraps a password only when no configuration is given.
 */
package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.conf.Configuration;

public abstract class UserConnectBase {
    
    private static final Log LOG = Log.get(UserConnectBase.class);
    
    protected Connection getDbConnection(CommandConsole console, Configuration conf,
            Map<String, String> connParams, String username, String encryptedPassword, boolean showConnectMsg)
            throws Exception {
        String url = UserConnect.getDBUrl(conf, connParams);
        // A missing URL stops the method before any password is read or any message is printed.
        if (url == null) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_DB_URL_NULL"));
        }

        ConnectionFactoryType connFactType = UserConnect.getConnectionFactoryType(conf, connParams);

        Class<?> factoryType = connFactType.factoryType();

        // The properties object is passed to the builder empty.
        Properties props = new Properties();
        // With a configuration, its stored "db.password" is used and encryptedPassword is ignored;
        // without one, the passed value goes through getPassword.
        String password = (conf != null) ? conf.getPassword("db.password") : getPassword(encryptedPassword);
        Connection conn = null;
        try {
            if (showConnectMsg) {
                console.printToCommandLine(InstallCommandLineMessages.format("DB_CONN_USER_URL", username, url));
            }
            ConnectionFactory connFactory = ConnectionFactory.builder().factoryType(factoryType)
                    .user(username, password).url(url).properties(props) .build();

            conn = connFactory.getConnection();  // may fail with SQLException
        } catch (Exception e) {
            // Closing here keeps a partly opened connection from staying open while the same
            // exception is rethrown to the caller.
            Closeables.close(conn);
            throw e;
        } finally {
            //now clear passwords
            password = null;
        }

        return conn;
    }

    private String getPassword(final String value) {
        // Only a value starting with "@" is treated as encoded: for "@abc", the text "abc" goes to
        // Passwords.comingIn. Any other value, null included, is returned unchanged.
        if (value != null && value.startsWith("@")) {
            return Passwords.comingIn(value.substring(1));
        }
        return value;
    }

}
