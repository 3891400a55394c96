package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver of emulator URLs ({@link OracleEmulatorUrl}), for code that connects through the
 * {@link DriverManager} rather than through the emulator's data source: its connections are
 * sessions of the emulator, with the user and password of the connection properties.
 */
public class OracleEmulatorDriver implements Driver {

    static {
        // Runs when the class loads, so loading the class is enough to register it. A failure
        // leaves the class unusable.
        try {
            DriverManager.registerDriver(new OracleEmulatorDriver());
        } catch (final SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleEmulatorDriver() {
    }

    @Override
    public boolean acceptsURL(final String url) {
        // Trimmed and case-insensitive, the same test as OracleEmulatorUrl.of. PREFIX must
        // therefore stay lower case.
        return url != null && url.trim().toLowerCase(Locale.ROOT).startsWith(OracleEmulatorUrl.PREFIX);
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Per the Driver contract, null tells DriverManager to try the next driver.
            return null;
        }
        // Without info, the session opens with no user and no password.
        final Properties properties = info == null ? new Properties() : info;
        return OracleEmulator.connect(url, properties.getProperty("user"), properties.getProperty("password"));
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleEmulatorDriver.class.getPackageName());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }
}
