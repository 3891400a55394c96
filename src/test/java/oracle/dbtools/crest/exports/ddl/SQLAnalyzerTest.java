package oracle.dbtools.crest.exports.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.sdw.LocalSDW;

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
        try (LocalSDW sdw = new LocalSDW(config, "sqlanalyzer", true)) {
            assertEquals("{\"items\":[\"empno\",\"name\",\"dname\",\"annual\"]}", sdw.send("POST", "modeler/metadata/ddlparse",
                "{\"query\":\"select e.empno, e.ename as name, d.dname, sal * 12 annual from hr.emp e join dept d on e.deptno = d.deptno where e.sal > 10\"}")
                .getContent());
            // the columns of the main query, not of its WITH clause nor of its conditions' subqueries
            assertEquals("{\"items\":[\"a\",\"b\"]}", sdw.send("POST", "modeler/metadata/ddlparse",
                "{\"query\":\"with x as (select z from t) select x.a, b from x where b in (select c from u)\"}").getContent());
        }
    }

    @Test
    void tablesOfAQueryWithTheirSchemasAndAliases() {
        List<SQLAnalyzer.PDescriptor> tables = SQLAnalyzer.getTables("select e.empno, m.c, o.n from hr.emp e join \"Mixed\".\"Tab\" m on e.empno = m.id, "
            + "(select n from other) o where m.c in (select c from hr.other2)");
        assertEquals(List.of("HR.EMP e", "Mixed.Tab m", "null.OTHER null", "HR.OTHER2 null"),
            tables.stream().map(table -> table.schema + "." + table.name + " " + table.alias).collect(Collectors.toList()));
    }
}
