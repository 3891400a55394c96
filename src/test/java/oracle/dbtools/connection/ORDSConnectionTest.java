/*
 * Wraps an emulated connection in an ORDSConnection, reads from a statement, closes it, and checks
 * that the open result set then fails with SQLException.
 */
package oracle.dbtools.connection;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

class ORDSConnectionTest {

    @Test
    void closingTheStatementReleasesItsResultSet() throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:ordsconnection", "SCOTT", "tiger")) {
            ORDSStatement statement = new ORDSConnection(conn).createStatement();
            // "values 1" yields one row, so the first next() must be true.
            ORDSResultSet rows = statement.executeQuery("values 1");
            assertTrue(rows.next());
            statement.close();
            assertThrows(SQLException.class, rows::next);
        }
    }
}
