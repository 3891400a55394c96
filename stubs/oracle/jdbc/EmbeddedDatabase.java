// Part of the stand-in for the vendor JDBC driver: hands a jdbc:oracle: URL on to the embedded Apache
// Derby database that stands in for the database server.
package oracle.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * A {@code jdbc:oracle:<driverType>:[user[/password]]@<connect>[?name=value&...]} URL and the
 * embedded database it names. The connect part may be {@code host:port/service},
 * {@code //host:port/service}, {@code host:port:SID}, a {@code (DESCRIPTION=...)} descriptor, a
 * net service alias (looked up in the tnsnames.ora of TNS_ADMIN when there is one), or empty (the
 * local database named by ORACLE_SID). The service name, or else the SID, names the database:
 * {@code jdbc:derby:<NAME>;create=true} (the name in upper case), relative to Derby's own {@code derby.system.home}.
 * Host and port are not used. User and password go with the connection; the embedded database takes
 * any user when it has no authentication, and its default schema is the user's name.
 */
final class EmbeddedDatabase {

    static final String URL_PREFIX = "jdbc:oracle:";

    private static final Pattern URL = Pattern.compile("jdbc:oracle:([A-Za-z0-9]+):(.*)", Pattern.DOTALL);

    private static final Pattern EZCONNECT = Pattern.compile(
            "(?:[A-Za-z]+://)?(\\[[^\\]]*\\]|[^:/]+)(?::(\\d+))?(?:([:/])([^:/?]+))?(?:[:/].*)?");

    private final String name;

    private final String user;

    private final String password;

    private EmbeddedDatabase(String name, String user, String password) {
        this.name = name;
        this.user = user;
        this.password = password;
    }

    static EmbeddedDatabase of(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url.trim());
        if (!m.matches()) {
            throw invalid(url, "expected jdbc:oracle:<driver type>:@<connect string>");
        }
        String driverType = m.group(1).toLowerCase(Locale.ROOT);
        if ("kprb".equals(driverType)) {
            throw new SQLNonTransientConnectionException(
                    "No server-side connection: this program does not run inside the database", "08001");
        }
        String rest = m.group(2);
        Properties parameters = new Properties();
        int query = rest.indexOf('?');
        if (query >= 0) {
            // Only TNS_ADMIN is read from these parameters; the rest are dropped, where the real
            // driver takes them as connection properties.
            for (String pair : rest.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.setProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
            rest = rest.substring(0, query);
        }
        String user = null;
        String password = null;
        String connect = rest;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            String credentials = rest.substring(0, at);
            connect = rest.substring(at + 1);
            int slash = credentials.indexOf('/');
            user = slash >= 0 ? credentials.substring(0, slash) : credentials;
            password = slash >= 0 ? credentials.substring(slash + 1) : null;
        }
        String name = databaseName(url, connect.trim(), parameters, info);
        return new EmbeddedDatabase(name, emptyToNull(user), emptyToNull(password));
    }

    /**
     * Opens (creating it on first use) the embedded database. The user and password of the
     * properties win over those of the URL.
     */
    Connection open(Properties info) throws SQLException {
        Properties properties = new Properties();
        String connectUser = info.getProperty("user", user);
        String connectPassword = info.getProperty("password", password);
        // The role is dropped, so the connection has only the user's own rights, not the
        // privileges the role gives on a real server.
        if (connectUser != null && !connectUser.isEmpty()) {
            // "SYS AS SYSDBA": the driver takes the role from the user name, the user is SYS
            properties.setProperty("user", connectUser.replaceFirst("(?i)\\s+as\\s+sys\\w+$", ""));
        }
        if (connectPassword != null) {
            properties.setProperty("password", connectPassword);
        }
        // service names and SIDs are not case sensitive: the database is named in upper case, as
        // the program's emulator names it
        Connection conn;
        try {
            conn = new EmbeddedDriver().connect("jdbc:derby:" + name.toUpperCase(Locale.ROOT) + ";create=true", properties);
        } catch (SQLException e) {
            // a refused login reports the driver's error code for it
            throw "08004".equals(e.getSQLState()) ? new SQLNonTransientConnectionException(e.getMessage(), e.getSQLState(), 1017, e) : e;
        }
        SQLWarning existed = conn.getWarnings();
        // Derby reports 01J01 when create=true finds the database already there; without that
        // warning the database was made just now.
        if (existed == null || !"01J01".equals(existed.getSQLState())) {
            // a database made now holds the banner that its metadata reports (see JdbcProxies)
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("create table \"PUBLIC\".\"v$version\" (banner varchar(80))");
            }
            try (PreparedStatement stmt = conn.prepareStatement("insert into \"PUBLIC\".\"v$version\" values (?)")) {
                stmt.setString(1, "Embedded database\nVersion 19.0.0");
                stmt.executeUpdate();
            }
        }
        return conn;
    }

    private static String databaseName(String url, String connect, Properties parameters, Properties info)
            throws SQLException {
        if (connect.isEmpty()) {
            String sid = System.getenv("ORACLE_SID");
            if (sid == null || sid.isEmpty()) {
                throw invalid(url, "no connect string, and no ORACLE_SID names a local database");
            }
            return sid;
        }
        if (connect.startsWith("(")) {
            return descriptorName(url, connect);
        }
        if (connect.indexOf(':') < 0 && connect.indexOf('/') < 0) {
            String descriptor = tnsDescriptor(url, connect, parameters, info);
            return descriptor == null ? connect : descriptorName(url, descriptor);
        }
        Matcher m = EZCONNECT.matcher(connect.startsWith("//") ? connect.substring(2) : connect);
        // A service name and a SID name the database alike, unlike on a real server:
        // host:1521/orcl and host:1521:ORCL both open ORCL.
        if (m.matches() && m.group(4) != null) {
            return m.group(4);
        }
        throw invalid(url, "no service name or SID in the connect string");
    }

    private static String descriptorName(String url, String descriptor) throws SQLException {
        for (String key : new String[] { "SERVICE_NAME", "SID", "ORACLE_SID" }) {
            Matcher m = Pattern.compile("(?i)[(,]\\s*" + key + "\\s*=\\s*([^)\\s,]+)").matcher(descriptor);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw invalid(url, "the connect descriptor names no SERVICE_NAME or SID");
    }

    /**
     * The descriptor of the alias in tnsnames.ora of the TNS_ADMIN folder, or null when there is no
     * such file.
     *
     * @throws SQLException if the file does not hold the alias
     */
    private static String tnsDescriptor(String url, String alias, Properties parameters, Properties info)
            throws SQLException {
        String tnsAdmin = parameters.getProperty("TNS_ADMIN", info.getProperty("oracle.net.tns_admin",
                System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"))));
        if (tnsAdmin == null) {
            return null;
        }
        Path tnsnames = Paths.get(tnsAdmin, "tnsnames.ora");
        if (!Files.isRegularFile(tnsnames)) {
            return null;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(tnsnames), StandardCharsets.UTF_8).replaceAll("(?m)#.*$", "");
        } catch (IOException e) {
            throw new SQLNonTransientConnectionException("Cannot read " + tnsnames, "08001", e);
        }
        Matcher entry = Pattern.compile("(?m)^\\s*([^=()#\\s][^=()#]*?)\\s*=\\s*\\(").matcher(text);
        while (entry.find()) {
            int start = entry.end() - 1;
            int end = closing(text, start);
            for (String name : entry.group(1).split(",")) {
                if (name.trim().equalsIgnoreCase(alias)) {
                    return text.substring(start, end);
                }
            }
        }
        throw invalid(url, "the alias " + alias + " is not in " + tnsnames);
    }

    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    private static SQLException invalid(String url, String reason) {
        return new SQLNonTransientConnectionException("Invalid connection URL " + url + ": " + reason, "08001");
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
