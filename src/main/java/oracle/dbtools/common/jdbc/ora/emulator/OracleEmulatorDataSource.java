package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Data source of the emulator: its connections are sessions of the service its URL names, see
 * {@link OracleEmulator}. Pools create it by class name (the connection factory type
 * <code>emulator</code>) and set its properties by name, so it is a plain bean.
 */
public class OracleEmulatorDataSource implements DataSource {

    /**
     * Never null: the setter replaces null with an empty set.
     */
    private Properties connectionProperties = new Properties();
    private PrintWriter logWriter;
    /**
     * Stored for the pool only. getConnection never reads the timeout or the log writer.
     */
    private int loginTimeout;
    private String password;
    private String url;
    private String user;

    public OracleEmulatorDataSource() {
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(final String user, final String password) throws SQLException {
        // Connection properties are not passed on. A null user or password goes through as null.
        return OracleEmulator.connect(url, user, password);
    }

    public Properties getConnectionProperties() {
        // Returns the held object itself, so changes made by the caller stick.
        return connectionProperties;
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger(OracleEmulatorDataSource.class.getPackageName());
    }

    public String getURL() {
        return url;
    }

    public String getUser() {
        return user;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        // True only for types this object itself implements. unwrap accepts exactly the same
        // types.
        return iface.isInstance(this);
    }

    /**
     * The emulated sessions take no connection properties; they are kept for the pool.
     */
    public void setConnectionProperties(final Properties connectionProperties) {
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
    }

    @Override
    public void setLogWriter(final PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    @Override
    public void setLoginTimeout(final int seconds) {
        this.loginTimeout = seconds;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setURL(final String url) {
        this.url = url;
    }

    public void setUser(final String user) {
        this.user = user;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
    }
}
