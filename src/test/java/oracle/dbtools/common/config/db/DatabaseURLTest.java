/*
 * Checks the JDBC URL that DatabaseURLs builds from pool settings for each connection type, and
 * which ConnectionFactoryType the settings select. conf turns alternating key/value arguments into
 * a ConfigurationMap, and url passes that map to a new DatabaseURLs.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;

/**
 * The database URL and connection factory a pool's settings give.
 */
class DatabaseURLTest {

    private static String url(String... settings) {
        return new DatabaseURLs().getURL(conf(settings));
    }

    /**
     * Arguments are read in pairs; an odd count throws on the missing value.
     */
    private static ConfigurationMap conf(String... settings) {
        ConfigurationMap.Builder conf = ConfigurationMap.builder();
        for (int i = 0; i < settings.length; i += 2) {
            conf.add(settings[i], settings[i + 1]);
        }
        return conf.build();
    }

    @Test
    void settingsGiveTheUrlOfTheirConnectionType() {
        // With no connection type and no port, the URL uses the thin driver, port 1521 and the
        // //host:port/service form.
        assertEquals("jdbc:oracle:thin:@//localhost:1521/orcl", url("db.hostname", "localhost", "db.servicename", "orcl"));
        // The type name matches regardless of case, the port is trimmed and a SID gives the
        // host:port:SID form; jdbc.DriverType replaces thin.
        assertEquals("jdbc:oracle:oci8:@localhost:1522:ORCL",
            url("db.connectionType", "Basic", "jdbc.DriverType", "oci8", "db.hostname", "localhost", "db.port", " 1522 ", "db.sid", "ORCL"));
        // With the emulator factory the host is dropped and only the service name or SID is kept.
        assertEquals("jdbc:emulator:orcl", url("jdbc.connectionFactory", "emulator", "db.hostname", "localhost", "db.servicename", "orcl"));
        assertEquals("jdbc:emulator:ORCL", url("jdbc.connectionFactory", "emulator", "db.sid", "ORCL"));
        assertEquals("jdbc:oracle:thin:@sales?TNS_ADMIN=/opt/tns",
            url("db.connectionType", "tns", "db.tnsAliasName", " sales ", "db.tnsDirectory", "/opt/tns"));
        assertEquals("jdbc:emulator:orcl", url("db.connectionType", "customurl", "db.customURL", " jdbc:emulator:orcl "));
        // A missing service name, SID or TNS alias gives null rather than a partial URL, while an
        // unknown connection type throws.
        assertNull(url("db.hostname", "localhost"));
        assertNull(url("db.connectionType", "tns"));
        assertThrows(IllegalArgumentException.class, () -> url("db.connectionType", "ldap"));
    }

    @Test
    void connectionFactoryIsTheNamedOneElseFollowsTheUrl() {
        // An explicit jdbc.connectionFactory wins. Otherwise a custom thin URL stays DEFAULT even
        // with a driver name, while a non-Oracle URL or a driver name alone gives CUSTOM, and
        // plain settings give DEFAULT.
        assertEquals(ConnectionFactoryType.EMULATOR, ConnectionFactoryType.connectionFactoryType(conf("jdbc.connectionFactory", "emulator")));
        assertEquals(ConnectionFactoryType.DEFAULT, ConnectionFactoryType.connectionFactoryType(
            conf("db.connectionType", "customurl", "db.customURL", " jdbc:oracle:thin:@sales", "jdbc.driverName", "x.Driver")));
        assertEquals(ConnectionFactoryType.CUSTOM, ConnectionFactoryType.connectionFactoryType(conf("db.connectionType", "customurl", "db.customURL", "jdbc:derby:x")));
        assertEquals(ConnectionFactoryType.CUSTOM, ConnectionFactoryType.connectionFactoryType(conf("jdbc.driverName", "x.Driver")));
        assertEquals(ConnectionFactoryType.DEFAULT, ConnectionFactoryType.connectionFactoryType(conf("db.servicename", "orcl")));
    }
}
