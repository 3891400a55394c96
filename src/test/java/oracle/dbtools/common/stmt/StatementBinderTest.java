/*
 * Checks how named binds are found and how they run. NamedBinds gives the bind names in order of
 * appearance, and the statement with each bind turned into a JDBC question mark. The second test
 * builds a query with Statements, runs it through JDBCStatementsProvider on an emulated connection
 * and binds a map of values; the helper then collects the returned names.
 */
package oracle.dbtools.common.stmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Statements written with named binds, as the REST handlers write them, run through JDBC.
 */
class StatementBinderTest {

    @Test
    void bindsAreTheColonNamesOutsideLiteralsCommentsAndQuotedNames() {
        // Only :x, :"Mixed", :x1, :2 and the last :x are binds. Every other colon is inside a
        // string literal, a q-quoted literal, a quoted name, a line comment or a block comment, or
        // is part of the :: cast.
        NamedBinds binds = new NamedBinds("begin :x := 'a:b' || q'[:c']' || :\"Mixed\" || \"T:d\".e; -- :f\n"
            + " /* :g */ x := :x1 || :2 || y::int || :x; end;");
        // A repeated name is listed each time it occurs, and a quoted name keeps its double
        // quotes.
        assertEquals(List.of("x", "\"Mixed\"", "x1", "2", "x"), binds.parameters());
        // Only the five binds change; the literals, comments and cast pass through exactly as
        // written.
        assertEquals("begin ? := 'a:b' || q'[:c']' || ? || \"T:d\".e; -- :f\n /* :g */ x := ? || ? || y::int || ?; end;", binds.convert());
    }

    @Test
    void valuesAreBoundByNameAtEveryPositionAndMissingOnesAsNull() throws Exception {
        Statements statements = Statements.getInstance();
        JDBCStatements jdbc = new JDBCStatementsProvider(FallbackLog.log(), new TimeDuration(10, TimeUnit.SECONDS));
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:stmtsvc", "scott", "tiger");
             java.sql.Statement stmt = conn.createStatement()) {
            stmt.execute("create table emp (id int, name varchar(20))");
            stmt.execute("insert into emp values (7, 'KING'), (8, 'SCOTT'), (9, 'FORD')");
            Statement query = statements.query().append("select name from emp where (id >= :id and id <= :id) or name = :name order by name")
                .parameter("id", Integer.class).build();
            // The key ID finds :id although it is upper case, and its one value fills both :id
            // positions. No name is given, so :name gets null and only id 7, KING, matches.
            assertEquals(List.of("KING"), names(jdbc.query(conn, query).bind(Map.of("ID", "7"))));
            // The extra key other is ignored, and FORD now also matches by name.
            assertEquals(List.of("FORD", "KING"), names(jdbc.query(conn, query).bind(Map.of("id", 7, "name", "FORD", "other", 1))));
        }
    }

    private static List<String> names(BindableQuery query) throws Exception {
        List<String> names = new ArrayList<>();
        // Resources close in reverse order, so the result set closes before the query that made
        // it.
        try (query; ResultSet rs = query.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }
}
