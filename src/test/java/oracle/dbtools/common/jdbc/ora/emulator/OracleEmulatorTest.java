/*
 * Opens emulator sessions through OracleEmulatorDataSource and checks how they handle Oracle-style
 * queries on dual and sys_context, Oracle DDL such as varchar2, and container switches by database
 * name. Also checks the error codes returned when a login or URL is refused. Data written in an
 * emulator session is read back through a thin URL or a Derby URL of the same name, so each
 * service name reaches one database.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;

/**
 * The database's stand-in: sessions of a service as the pools open them through the emulator's
 * data source, and the same database reached through the stand-in driver.
 */
class OracleEmulatorTest {

    /**
     * Asks for container id, container name and session user in one row; row joins them as in
     * 1|CDB$ROOT|HR.
     */
    private static final String CONTAINER_QUERY = "select sys_context('userenv', 'con_id') con_id"
            + " ,sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual";

    /**
     * Each call builds a new data source for the URL and opens one session with the given user and
     * password; the caller must close it.
     */
    private static Connection session(String url, String user, String password) throws SQLException {
        OracleEmulatorDataSource ds = new OracleEmulatorDataSource();
        ds.setURL(url);
        return ds.getConnection(user, password);
    }

    /**
     * Requires at least one row and returns only the first, joining its columns with |, so
     * selecting id and name gives 7|KING; a null in a later column appears as the text null.
     */
    private static String row(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append('|').append(rs.getString(i));
            }
            return row.toString();
        }
    }

    @Test
    void sessionAnswersSessionQueriesAndRewritesSqlForJavaDB() throws Exception {
        try (Connection conn = session("jdbc:emulator:emusvc", "scott", "tiger")) {
            assertTrue(conn instanceof OracleConnection);
            assertEquals("1", row(conn, "select 1 from dual"));
            assertEquals("SCOTT", row(conn, "select sys_context('userenv', 'session_user') user_name from dual"));
            // varchar2 is Oracle syntax, and the test expects the session to accept it on the Java
            // DB underneath.
            try (PreparedStatement ps = conn.prepareStatement("create table emp (id int, name varchar2(20))")) {
                ps.execute();
            }
            try (PreparedStatement ps = conn.prepareStatement("insert into emp values (?, ?)")) {
                ps.setInt(1, 7);
                ps.setString(2, "KING");
                assertEquals(1, ps.executeUpdate());
            }
            // On a plain service the container query is refused with error code 2003, unlike the
            // root container session in the next test.
            assertEquals(2003, assertThrows(SQLException.class, () -> row(conn, CONTAINER_QUERY)).getErrorCode());
        }
        // A thin URL with the same service name reaches the table created through the emulator.
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/emusvc", "scott", "tiger")) {
            assertEquals("7|KING", row(conn, "select id, name from emp"));
        }
    }

    @Test
    void containerSwitchMovesTheSessionToTheDatabaseOfThatName() throws Exception {
        // Seeds dept directly in database EMUPDB so the switched session below can find it.
        try (Connection pdb = session("jdbc:emulator:EMUPDB", "hr", "hr"); Statement stmt = pdb.createStatement()) {
            stmt.execute("create table dept (name varchar(20))");
            stmt.execute("insert into dept values ('SALES')");
        }
        // container=cdb$root in the URL opens the root, which reports its name as CDB$ROOT.
        try (Connection conn = session("jdbc:emulator:emucdb?container=cdb$root", "hr", "hr")) {
            assertEquals("1|CDB$ROOT|HR", row(conn, CONTAINER_QUERY));
            try (PreparedStatement ps = conn.prepareStatement("alter session set container = emupdb")) {
                ps.execute();
            }
            // After the switch the id is 3 and the name EMUPDB, the user is unchanged, and the
            // session sees EMUPDB's tables.
            assertEquals("3|EMUPDB|HR", row(conn, CONTAINER_QUERY));
            assertEquals("SALES", row(conn, "select name from dept"));
            try (PreparedStatement ps = conn.prepareStatement("alter session set container = nopdb")) {
                // Switching to a container with no database behind it fails with error code 65011.
                assertEquals(65011, assertThrows(SQLException.class, ps::execute).getErrorCode());
            }
        }
    }

    @Test
    void refusedConnectionsAnswerWithTheDatabaseErrorCodes() throws Exception {
        try (Connection conn = session("jdbc:emulator:emuauth", "scott", "tiger"); Statement stmt = conn.createStatement()) {
            // Creates SCOTT in the Derby database behind service emuauth.
            stmt.execute("call syscs_util.syscs_create_user('SCOTT', 'tiger')");
        }
        // Shutting EMUAUTH down through Derby throws even on success, so the next emulator session
        // boots that database again.
        SQLException shutdown = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:derby:EMUAUTH;shutdown=true", "scott", "tiger"));
        assertEquals("08006", shutdown.getSQLState());

        // A wrong password gives error code 1017 and a message starting ORA-01017, while the right
        // password still opens a session.
        SQLException refused = assertThrows(SQLException.class, () -> session("jdbc:emulator:emuauth", "scott", "wrong"));
        assertEquals(1017, refused.getErrorCode());
        assertTrue(refused.getMessage().startsWith("ORA-01017"), refused.getMessage());
        session("jdbc:emulator:emuauth", "scott", "tiger").close();

        // A URL with no service name before its query gives 12514, and a thin URL passed to the
        // emulator data source gives 12523.
        assertEquals(12514, assertThrows(SQLException.class, () -> session("jdbc:emulator:?container=x", "scott", "tiger")).getErrorCode());
        assertEquals(12523, assertThrows(SQLException.class, () -> session("jdbc:oracle:thin:@x", "scott", "tiger")).getErrorCode());
    }
}
