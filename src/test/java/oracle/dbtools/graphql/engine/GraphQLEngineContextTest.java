/*
 * Creates DEPT and EMP with rows in an emulator database once for the class and wraps that
 * connection in an ORDSConnection. Each test instance gets a fresh GraphQLEngineContext, output
 * buffer and response. The engine works from the fixed METADATA string, not from metadata read out
 * of the database. A proxied HttpServletResponse hands out writers over the body StringWriter, so
 * tests read the engine's output as plain text. query empties that buffer before each call and
 * stores the Validator from executeQuery in a one-element array, so a test can inspect its errors
 * after the call.
 */
package oracle.dbtools.graphql.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.connection.ORDSConnection;
import oracle.dbtools.validator.Validator;

/**
 * The GraphQL engine the servlets share: the schema of the enabled tables and queries over them,
 * run in the JavaScript engine on the connection. The metadata is what the web service schema
 * writes for EMP and DEPT, whose loading needs a data dictionary the database's stand-in lacks.
 */
class GraphQLEngineContextTest {

    /**
     * One relationship, EMP.DEPTNO to DEPT.DEPTNO, which the engine turns into the dept_deptno
     * field on EMP and emp_deptno on DEPT; the column lists come from the column helper.
     */
    private static final String METADATA = "{\"RELATIONSHIPS\":[{\"objectName\":\"EMP\",\"columnName\":[\"DEPTNO\"],"
        + "\"relationObjectName\":\"DEPT\",\"relationColumnName\":[\"DEPTNO\"]}],\"TABLES\":{"
        + "\"EMP\":[" + column("EMPNO", "0", "0", "1") + "," + column("ENAME", "0", "1", "0") + "," + column("SAL", "2", "1", "0") + ","
        + column("DEPTNO", "0", "1", "0") + "],\"DEPT\":[" + column("DEPTNO", "0", "0", "1") + "," + column("DNAME", "0", "1", "0") + "]}}";

    private static Connection conn;
    private static ORDSConnection connection;
    /**
     * Instance fields, so each test gets its own engine, body and response, since JUnit creates
     * one instance per test.
     */
    private final GraphQLEngineContext engine = new GraphQLEngineContext(new LogRecorder());
    private final StringWriter body = new StringWriter();
    /**
     * Every getWriter call returns a new auto-flushing PrintWriter over the same body, so all
     * output lands there however often the engine fetches it; other methods return null.
     */
    private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(body, true) : null);

    /**
     * The type is chosen by name: ENAME and DNAME are VARCHAR2 and the rest NUMBER. The schema
     * test shows that scale "2" on SAL gives Float, and that EMPNO, not nullable and a key, gives
     * Int!.
     */
    private static String column(String name, String scale, String nullable, String primaryKey) {
        String type = name.equals("ENAME") || name.equals("DNAME") ? "VARCHAR2" : "NUMBER";
        return "{\"columnName\":\"" + name + "\",\"columnType\":\"" + type + "\",\"scale\":\"" + scale + "\",\"isNullable\":\"" + nullable
            + "\",\"isPK\":\"" + primaryKey + "\"}";
    }

    @BeforeAll
    static void createTables() throws Exception {
        // The emulator database is named graphqlengine in the URL and opened as SCOTT; the same
        // connection backs every test and is closed in close.
        conn = OracleEmulator.connect("jdbc:emulator:graphqlengine", "SCOTT", "tiger");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table DEPT (DEPTNO integer primary key, DNAME varchar(20))");
            s.executeUpdate("create table EMP (EMPNO integer primary key, ENAME varchar(20), SAL decimal(8,2), DEPTNO integer)");
            s.executeUpdate("insert into DEPT values (10, 'ACCOUNTING'), (20, 'RESEARCH')");
            s.executeUpdate("insert into EMP values (1, 'KING', 5000, 10), (2, 'SMITH', 800, 20), (3, 'FORD', 3000, 20)");
        }
        connection = new ORDSConnection(conn);
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private String query(String request, int maxDepth, boolean introspection, Validator[] validator) {
        body.getBuffer().setLength(0);
        // maxDepth and introspection pass straight to executeQuery; the returned Validator
        // replaces whatever the array held from an earlier call.
        validator[0] = engine.executeQuery(request, METADATA, response, false, maxDepth, connection, introspection);
        return body.toString();
    }

    @Test
    void theSchemaDefinitionListsTablesColumnsAndRelations() throws Exception {
        engine.getSchemaDefinition(METADATA, connection, response);
        String schema = body.toString();
        assertTrue(schema.contains("emp(where: JSON, sort: JSON, limit: Int, offset: Int): [EMP]"), schema);
        assertTrue(schema.contains("type EMP {\\n  empno: Int!\\n  ename: String\\n  sal: Float\\n  deptno: Int\\n  dept_deptno("), schema);
        assertTrue(schema.contains("emp_deptno(where: JSON"), schema);
    }

    @Test
    void queriesRunOnTheConnectionWithinTheirLimits() {
        Validator[] validator = new Validator[1];
        // Tracing the query: sal > 900 keeps KING (5000) and FORD (3000) and drops SMITH (800).
        // Sorting by ename asc puts FORD first, and each employee joins its DEPT row by deptno, so
        // FORD gets RESEARCH and KING gets ACCOUNTING.
        assertEquals("{\"data\":{\"emp\":[{\"ename\":\"FORD\",\"sal\":3000,\"dept_deptno\":[{\"dname\":\"RESEARCH\"}]},"
            + "{\"ename\":\"KING\",\"sal\":5000,\"dept_deptno\":[{\"dname\":\"ACCOUNTING\"}]}]}}",
            query("{\"query\":\"{ emp(where: {sal: {gt: 900}}, sort: [{ename: \\\"asc\\\"}]) { ename sal dept_deptno { dname } } }\"}", 5, false, validator));
        // The variable d=20 selects RESEARCH, whose employees are SMITH and FORD; limit 1 leaves
        // only SMITH in the result.
        assertEquals("{\"data\":{\"dept\":[{\"dname\":\"RESEARCH\",\"emp_deptno\":[{\"ename\":\"SMITH\"}]}]}}",
            query("{\"query\":\"query Q($d: Int) { dept(where: {deptno: {eq: $d}}) { dname emp_deptno(limit: 1) { ename } } }\",\"variables\":{\"d\":20}}", 5, false, validator));
        assertFalse(validator[0].hasErrors());

        // The selection nests emp, dept_deptno, emp_deptno and ename, deeper than the allowed 2,
        // so the error names the limit.
        assertTrue(query("{\"query\":\"{ emp { dept_deptno { emp_deptno { ename } } } }\"}", 2, false, validator).contains("more than the 2 allowed"));
        assertTrue(query("{\"query\":\"{ __schema { queryType { name } } }\"}", 5, false, validator).contains("Introspection is not allowed"));
        // The same __schema query that was refused with introspection off is answered with
        // introspection on, giving the query type name Query.
        assertTrue(query("{\"query\":\"{ __schema { queryType { name } } }\"}", 5, true, validator).contains("{\"queryType\":{\"name\":\"Query\"}}"));
        // An unclosed selection produces an errors array beginning with a syntax error rather than
        // data.
        assertTrue(query("{\"query\":\"{ emp { ename \"}", 5, false, validator).startsWith("{\"errors\":[{\"message\":\"Syntax error"));
    }

    @Test
    void objectsThatAreNotEnabledAreLeftToTheValidator() {
        Validator[] validator = new Validator[1];
        // BONUS is not in METADATA and bonus is not a field of EMP, so the engine writes nothing.
        // The validator records errors, and its enabled-objects map holds BONUS and EMP.
        assertEquals("", query("{\"query\":\"{ bonus { amount } emp { ename bonus } }\"}", 5, false, validator));
        assertTrue(validator[0].hasErrors());
        // Copying the keys into a TreeSet sorts them, so the string does not depend on the map's
        // order.
        assertEquals("[BONUS, EMP]", new TreeSet<>(validator[0].getEnabledObjects().keySet()).toString());
    }
}
