package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The JDBC URL of a pool's database, made from its connection settings:
 * <ul>
 * <li>basic: <code>jdbc:oracle:&lt;driver&gt;:@//&lt;host&gt;:&lt;port&gt;/&lt;service&gt;</code>,
 * or <code>jdbc:oracle:&lt;driver&gt;:@&lt;host&gt;:&lt;port&gt;:&lt;sid&gt;</code> with a SID; for the
 * emulator (connection factory type <code>emulator</code>) the emulator URL of the service (or
 * SID)</li>
 * <li>tns: <code>jdbc:oracle:&lt;driver&gt;:@&lt;alias&gt;</code>, with
 * <code>?TNS_ADMIN=&lt;folder&gt;</code> when the folder of the tnsnames.ora is given</li>
 * <li>customurl: the URL as given</li>
 * </ul>
 */
public final class DatabaseURL {

    /**
     * The ways a pool names its database (db.connectionType).
     */
    public enum ConnectionType {
        BASIC, CUSTOMURL, TNS;

        /**
         * @param text the setting, in any case; null gives BASIC.
         * @return the connection type.
         * @throws IllegalArgumentException for an unknown type.
         */
        public static ConnectionType from(final String text) {
            // Trimmed and upper-cased with Locale.ROOT, so " tns " gives TNS. Blank text is not
            // null, so it reaches valueOf and throws.
            return text == null ? BASIC : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The kinds of driver (jdbc.DriverType).
     */
    public enum DriverType {
        OCI8, THIN;

        /**
         * @param text the setting, in any case; null gives THIN.
         * @return the driver type.
         * @throws IllegalArgumentException for an unknown type.
         */
        public static DriverType from(final String text) {
            // Parses the same way as ConnectionType.from: " thin " gives THIN, and blank text
            // throws.
            return text == null ? THIN : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }

        String moniker() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final String url;

    private DatabaseURL(final String url) {
        this.url = url;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hash use only the URL text, so any two settings that yield no URL compare
        // equal.
        return obj instanceof DatabaseURL && java.util.Objects.equals(url, ((DatabaseURL) obj).url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * @return the URL, null when the settings name no database.
     */
    public String url() {
        return url;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @param conf a pool's configuration.
     * @return the URL of its database.
     */
    public static DatabaseURL from(final Configuration conf) {
        final Builder b = builder();
        b.connectionFactoryType(ConnectionFactoryType.connectionFactoryType(conf));
        b.connectionType(ConnectionType.from(conf.get(DatabaseConstants.DB_CONNECTION_TYPE)));
        b.driverType(DriverType.from(conf.get(DatabaseConstants.JDBC_DRIVERTYPE)));
        b.host(conf.get(DatabaseConstants.DB_HOST));
        final String port = conf.get(DatabaseConstants.DB_PORT);
        // A missing or blank port keeps the default 1521. Text that is not a number makes parseInt
        // throw NumberFormatException.
        if (port != null && !port.trim().isEmpty()) {
            b.port(Integer.parseInt(port.trim()));
        }
        b.service(conf.get(DatabaseConstants.DB_SERVICENAME));
        b.sid(conf.get(DatabaseConstants.DB_SID));
        b.tnsAliasName(conf.get(DatabaseConstants.DB_TNSALIASNAME));
        final String tnsFolder = conf.get(DatabaseConstants.DB_TNSDIRECTORY);
        // A blank folder is left unset, so no TNS_ADMIN parameter is appended.
        if (tnsFolder != null && !tnsFolder.trim().isEmpty()) {
            b.tnsFolder(Paths.get(tnsFolder.trim()));
        }
        b.customURL(conf.get(DatabaseConstants.DB_CUSTOMURL));
        return b.build();
    }

    /**
     * Builder of URLs. The connection type is BASIC, the driver THIN and the port 1521 unless
     * set.
     */
    public static final class Builder {
        private ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.DEFAULT;
        private ConnectionType connectionType = ConnectionType.BASIC;
        private String customURL;
        private DriverType driverType = DriverType.THIN;
        private String host;
        private int port = DEFAULT_PORT;
        private String service;
        private String sid;
        private String tnsAliasName;
        private Path tnsFolder;

        private Builder() {
        }

        public DatabaseURL build() {
            switch (connectionType) {
            case CUSTOMURL:
                // A null or blank custom URL gives a URL of null.
                return new DatabaseURL(trimmed(customURL));
            case TNS:
                // The setter already trimmed the alias, so null here also covers a blank one.
                if (tnsAliasName == null) {
                    return new DatabaseURL(null);
                }
                final StringBuilder tns = new StringBuilder(prefix()).append(tnsAliasName.trim());
                if (tnsFolder != null) {
                    // For example, alias "db1" with the thin driver and folder /etc/tns gives
                    // jdbc:oracle:thin:@db1?TNS_ADMIN=/etc/tns.
                    tns.append("?TNS_ADMIN=").append(tnsFolder);
                }
                return new DatabaseURL(tns.toString());
            default:
                // The service name wins when both a service and a SID are set.
                final String name = trimmed(service) != null ? trimmed(service) : trimmed(sid);
                // The emulator URL uses only the name. Host, port and driver type are not read.
                if (ConnectionFactoryType.EMULATOR == connectionFactoryType) {
                    return new DatabaseURL(name == null ? null : OracleEmulator.url(name));
                }
                if (trimmed(service) != null) {
                    // Service form: host "db", port 1521 and service "orcl" with the thin driver
                    // give jdbc:oracle:thin:@//db:1521/orcl.
                    return new DatabaseURL(prefix() + "//" + trimmed(host) + ':' + port + '/' + trimmed(service));
                } else if (trimmed(sid) != null) {
                    // The SID form has no slashes and a colon before the SID:
                    // jdbc:oracle:thin:@db:1521:orcl.
                    return new DatabaseURL(prefix() + trimmed(host) + ':' + port + ':' + trimmed(sid));
                }
                return new DatabaseURL(null);
            }
        }

        public Builder connectionFactoryType(final ConnectionFactoryType connectionFactoryType) {
            // Null restores the default instead of being stored, so the field is never null.
            this.connectionFactoryType = connectionFactoryType == null ? ConnectionFactoryType.DEFAULT : connectionFactoryType;
            return this;
        }

        public Builder connectionType(final ConnectionType connectionType) {
            // Null restores BASIC. build() switches on this field, and a switch on a null enum
            // throws NullPointerException.
            this.connectionType = connectionType == null ? ConnectionType.BASIC : connectionType;
            return this;
        }

        public Builder customURL(final String customURL) {
            this.customURL = customURL;
            return this;
        }

        public Builder driverType(final DriverType driverType) {
            // Null restores THIN, since prefix() calls moniker() on this field.
            this.driverType = driverType == null ? DriverType.THIN : driverType;
            return this;
        }

        public Builder host(final String host) {
            this.host = host;
            return this;
        }

        public Builder port(final int port) {
            this.port = port;
            return this;
        }

        public Builder service(final String service) {
            this.service = service;
            return this;
        }

        public Builder sid(final String sid) {
            this.sid = sid;
            return this;
        }

        public Builder tnsAliasName(final String tnsAliasName) {
            // Trimmed on the way in, so a blank alias is stored as null.
            this.tnsAliasName = trimmed(tnsAliasName);
            return this;
        }

        public Builder tnsFolder(final Path tnsFolder) {
            this.tnsFolder = tnsFolder;
            return this;
        }

        private String prefix() {
            return "jdbc:oracle:" + driverType.moniker() + ":@";
        }

        private static String trimmed(final String text) {
            // Null or all-whitespace text gives null. Anything else is returned trimmed.
            return text == null || text.trim().isEmpty() ? null : text.trim();
        }
    }

    private static final int DEFAULT_PORT = 1521;
}
