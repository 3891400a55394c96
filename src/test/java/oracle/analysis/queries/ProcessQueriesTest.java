/*
 * Checks that ProcessQueries, given SQL text and a default schema through addQuery, records which
 * schemas, tables and columns the queries use and which columns they join. The three tables are
 * made once in an emulated connection that all tests share. Each test builds its own
 * ProcessQueries on that connection, so what one test records never carries into another. The
 * joins helper flattens the recorded joins into sorted text so that whole lists can be compared at
 * once.
 */
package oracle.analysis.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;

/**
 * A SQL workload analysed into the schemas, tables, columns and joins its queries use.
 */
class ProcessQueriesTest {

    /**
     * Opened before the first test and closed after the last, so it must not be closed inside a
     * test.
     */
    private static Connection conn;

    @BeforeAll
    static void createTables() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:queryworkload", "HR", "hr");
        try (Statement s = conn.createStatement()) {
            // The types declared here are what the analysis reports for a column; SAL is declared
            // decimal and is read back as DECIMAL in the first test.
            s.executeUpdate("create table DEPT (DEPTNO integer primary key, DNAME varchar(20), LOC varchar(20))");
            s.executeUpdate("create table EMP (EMPNO integer primary key, ENAME varchar(20), SAL decimal(8,2), DEPTNO integer)");
            s.executeUpdate("create table BONUS (EMPNO integer, AMOUNT decimal(8,2))");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /**
     * Each join is recorded on both of its columns, so one equality in a query gives two lines,
     * such as "HR.EMP.DEPTNO = HR.DEPT.DEPTNO" and its reverse.
     */
    private static List<String> joins(ProcessQueries queries) {
        List<String> joins = new ArrayList<>();
        for (Schema schema : queries.getSchemas().values()) {
            for (Table table : schema.getTables()) {
                for (Column column : table.getColumns()) {
                    for (Column other : column.getJoinColumn()) {
                        joins.add(column.getFullName() + " = " + other.getFullName());
                    }
                }
            }
        }
        // Sorting in natural order keeps the result independent of the order in which schemas,
        // tables and columns are handed back.
        joins.sort(null);
        return joins;
    }

    @Test
    void twoJoinedQueriesGiveTheTablesColumnsAndJoins() {
        ProcessQueries queries = new ProcessQueries(conn);
        assertTrue(queries.addQuery("select EMP.ENAME, DEPT.DNAME, sum(EMP.SAL) from EMP, DEPT where EMP.DEPTNO = DEPT.DEPTNO group by EMP.ENAME, DEPT.DNAME", "HR"));
        assertTrue(queries.addQuery("select EMP.ENAME, BONUS.AMOUNT from EMP, BONUS where EMP.EMPNO = BONUS.EMPNO and BONUS.AMOUNT > 100", "HR"));

        assertEquals(Set.of("HR"), queries.getSchemas().keySet());
        // Two queries give four lines: the DEPTNO join and the EMPNO join, each seen from both
        // ends.
        assertEquals(List.of("HR.BONUS.EMPNO = HR.EMP.EMPNO", "HR.DEPT.DEPTNO = HR.EMP.DEPTNO", "HR.EMP.DEPTNO = HR.DEPT.DEPTNO",
            "HR.EMP.EMPNO = HR.BONUS.EMPNO"), joins(queries));
        Table emp = queries.getSchemas().get("HR").getTable("EMP");
        assertEquals(List.of("sum"), emp.getColumn("SAL").getAggragate());
        assertEquals("DECIMAL", emp.getColumn("SAL").getType());
        assertTrue(emp.getColumn("ENAME").isGroupBy());
        // DEPTNO appears in the first query only in the where condition, and isJoinOnly holds for
        // it.
        assertTrue(emp.getColumn("DEPTNO").isJoinOnly());
    }

    @Test
    void aJoinChainWithLowercaseAliasesGivesTheJoinAndColumns() {
        ProcessQueries queries = new ProcessQueries(conn);
        // Lowercase aliases in an ANSI join resolve to the uppercase tables created above.
        assertTrue(queries.addQuery("select d.dname, sum(e.sal) from emp e join dept d on e.deptno = d.deptno group by d.dname", "HR"));
        assertEquals(List.of("HR.DEPT.DEPTNO = HR.EMP.DEPTNO", "HR.EMP.DEPTNO = HR.DEPT.DEPTNO"), joins(queries));
        assertEquals(List.of("sum"), queries.getSchemas().get("HR").getTable("EMP").getColumn("SAL").getAggragate());
    }

    @Test
    void aliasesAndCommentsKeepTheJoinAndOtherStatementsAddNoTable() {
        ProcessQueries joined = new ProcessQueries(conn);
        // Block and line comments inside the text do not hide the tables or the join condition.
        assertTrue(joined.addQuery("/* by department */ select D.DNAME, count(*) from EMP E, DEPT D -- every one\n"
            + " where E.DEPTNO = D.DEPTNO group by D.DNAME", "HR"));
        assertEquals(List.of("HR.DEPT.DEPTNO = HR.EMP.DEPTNO", "HR.EMP.DEPTNO = HR.DEPT.DEPTNO"), joins(joined));

        ProcessQueries queries = new ProcessQueries(conn);
        // addQuery returns false for this query on a dictionary view, and true for the update and
        // the query on an unknown table; none of the three adds a schema.
        assertFalse(queries.addQuery("select TABLE_NAME from ALL_TAB_COLUMNS", "HR"));
        assertTrue(queries.addQuery("update EMP set SAL = 0", "HR"));
        assertTrue(queries.addQuery("select X.A from NOSUCH X", "HR"));
        assertTrue(queries.getSchemas().isEmpty(), queries.getSchemas().toString());
    }
}
