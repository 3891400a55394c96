/*
 * Runs scripts through SQLScripts on a connection from DriverManager. execute returns the runner's
 * output text, and executeWithResponse returns a pair of a success flag and that text. count reads
 * back row counts to show which statements took effect.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Scripts run by the script runner on a connection of the stand-in driver, as the database API
 * runs them.
 */
class SQLScriptsTest {

    private static Connection connect() throws SQLException {
        // Each test opens its own connection from this URL and closes it when done.
        return DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/sqlscripts", "scott", "tiger");
    }

    private static int count(Connection conn, String table) throws SQLException {
        // The table name is pasted into the SQL text, so callers pass plain names like the ones in
        // these tests.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select count(*) from " + table)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void scriptRunsEveryStatementAndGivesTheRunnersOutput() throws Exception {
        try (Connection conn = connect()) {
            // Four statements, one per line, each ending with a semicolon.
            String out = SQLScripts.execute(conn, "create table scripted (id int, name varchar(20));\n"
                + "insert into scripted values (1, 'one');\n"
                + "insert into scripted values (2, 'two');\n"
                + "select name from scripted order by id;\n");
            assertEquals(2, count(conn, "scripted"));
            assertTrue(out.contains("Table SCRIPTED created."), out);
            // (?s) lets . match across line ends. The pattern checks that both insert messages
            // come before the query's NAME heading, and that the rows follow in id order.
            assertTrue(out.matches("(?s).*1 row inserted\\..*1 row inserted\\..*NAME.*one.*two.*"), out);
        }
    }

    @Test
    void scriptWithResponseStopsAtTheFirstError() throws Exception {
        try (Connection conn = connect()) {
            Pair<Boolean, String> result = SQLScripts.executeWithResponse(conn, "create table stopped (id int);\n"
                + "insert into no_such_table values (1);\n"
                + "insert into stopped values (1);\n");
            // false marks a run that hit an error.
            assertFalse(result.first());
            assertTrue(result.second().contains("NO_SUCH_TABLE"), result.second());
            // The count is zero: the table was created, but the insert after the failing one never
            // ran.
            assertEquals(0, count(conn, "stopped"));
        }
    }
}
