package oracle.dbtools.crest.exports.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The tables and result columns of a query: the columns as the web application's service
 * /_sdw/modeler/metadata/ddlparse names them for a view, the tables as the query's dependencies
 * are looked up.
 */
class SQLAnalyzerTest {

    @TempDir
    Path config;

    @Test
    void columnsOfAQueryAreNamedAsItsResultNamesThem() throws Exception {
        // Each test starts its own server on the per-test config folder, and try-with-resources
        // closes it.
        try (Program.Server server = new Program(config).sdw("sqlanalyzer").serve()) {
            // A column is named by its alias when there is one (ename as name, sal * 12 annual).
            // Otherwise it is named by the column without its qualifier, in the case written.
            assertEquals("{\"items\":[\"empno\",\"name\",\"dname\",\"annual\"]}", ddlparse(server,
                "{\"query\":\"select e.empno, e.ename as name, d.dname, sal * 12 annual from hr.emp e join dept d on e.deptno = d.deptno where e.sal > 10\"}"));
            // the columns of the main query, not of its WITH clause nor of its conditions' subqueries
            assertEquals("{\"items\":[\"a\",\"b\"]}", ddlparse(server,
                "{\"query\":\"with x as (select z from t) select x.a, b from x where b in (select c from u)\"}"));
        }
    }

    @Test
    void aStarColumnThatExpandsToNothingLeavesNoEmptyItem() throws Exception {
        try (Program.Server server = new Program(config).sdw("sqlanalyzer").serve()) {
            // x.* expands to no names here, so only a is listed and no empty item takes its place.
            assertEquals("{\"items\":[\"a\"]}", ddlparse(server, "{\"query\":\"select x.*, a from t\"}"));
        }
    }

    private static String ddlparse(Program.Server server, String json) throws Exception {
        return server.send(server.post("/ords/_sdw/modeler/metadata/ddlparse", "scott:tiger", "application/json", json)).body();
    }

    @Test
    void tablesOfAQueryWithTheirSchemasAndAliases() {
        List<SQLAnalyzer.PDescriptor> tables = SQLAnalyzer.getTables("select e.empno, m.c, o.n from hr.emp e join \"Mixed\".\"Tab\" m on e.empno = m.id, "
            + "(select n from other) o where m.c in (select c from hr.other2)");
        // Each table is given as schema.name alias. Unquoted names are upper-cased and quoted
        // names are kept without quotes; null shows where no schema or alias is given. The inline
        // view gives its inner table, and the condition's subquery is included.
        assertEquals(List.of("HR.EMP e", "Mixed.Tab m", "null.OTHER null", "HR.OTHER2 null"),
            tables.stream().map(table -> table.schema + "." + table.name + " " + table.alias).collect(Collectors.toList()));
    }
}
