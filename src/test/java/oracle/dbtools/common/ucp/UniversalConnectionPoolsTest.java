package oracle.dbtools.common.ucp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool built with the program's defaults over a jdbc:oracle:thin: URL: the stand-in driver hands
 * it on to the embedded database.
 */
class UniversalConnectionPoolsTest {

    @Test
    void poolRunsStatementsOnTheEmbeddedDatabase() throws Exception {
        UniversalConnectionPools.Builder builder = UniversalConnectionPools.instance().builder()
            .connectionFactoryClassName(oracle.jdbc.datasource.impl.OracleDataSource.class.getName())
            .connectionPoolName("pooltest");
        builder.url("jdbc:oracle:thin:@localhost:1521/pooltest").user("scott").password("tiger");
        PoolDataSource pool = builder.build();
        try (Connection conn = pool.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("create table pool_test (id int, name varchar(20))");
            assertEquals(1, stmt.executeUpdate("insert into pool_test values (1, 'one')"));
            try (ResultSet rs = stmt.executeQuery("select name from pool_test where id = 1")) {
                assertTrue(rs.next());
                assertEquals("one", rs.getString(1));
            }
        }
        try (Connection conn = pool.getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("values current schema")) {
            assertTrue(rs.next());
            assertEquals("SCOTT", rs.getString(1));
        }
    }
}
