/*
 * All tests share one server. @BeforeAll creates emp and dept as HR in the emulated database
 * restsql, then serves with REST-enabled SQL on, and @AfterAll closes it. Requests go to
 * /ords/_/sql through send, which adds basic authentication for scott and the X-Forwarded-Proto
 * header that the settings require to treat a request as HTTPS. The tests check substrings of the
 * JSON result. JUnit fixes no order between test methods, and each shared table is written by a
 * single test: emp by the first and dept by the batch test.
 */
package oracle.dbtools.restsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.install.InstallConstants;

/**
 * REST-enabled SQL of the default pool, on the database's stand-in: POST and GET /_/sql and POST
 * /_/sql/export of the server that {@code serve} starts, reached over HTTPS as its proxy tells.
 */
class SQLServletTest {

    /**
     * Static, so the one folder holds the configuration of the shared server.
     */
    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void serve() throws Exception {
        // The tables must exist before serve starts, and try closes this connection first.
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:restsql", "HR", "hr"); Statement stmt = conn.createStatement()) {
            stmt.execute("create table emp(id int, name varchar(20))");
            stmt.execute("create table dept(id int, name varchar(20))");
        }
        server = program(config, "true").serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * This method also builds the disabled server, over its own folder, so that setting never
     * reaches the shared configuration.
     */
    private static Program program(Path config, String active) throws Exception {
        return new Program(config).emulator("restsql").config("", "set", "restEnabledSql.active", active)
            .config("", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https").user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE);
    }

    private static HttpResponse<String> send(Program.Server server, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = Program.Server.basic(server.request("/ords/_/" + path), "scott:tiger").header("X-Forwarded-Proto", "https");
        // A null body makes a plain GET; any other body is POSTed with the given Content-Type.
        return server.send(body == null ? request : request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static String sql(String contentType, String body) throws Exception {
        HttpResponse<String> response = send(server, "sql", contentType, body);
        // Any status other than 200 fails the test; a failing statement still answers 200 and
        // reports its error in the body.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void scriptThenStatementsWithBindsPagedAndAFailingStatement() throws Exception {
        String script = sql("application/sql", "insert into emp values (1, 'Ann');\ninsert into emp values (2, 'Bob');\n"
            + "select count(*) as n from emp;");
        assertTrue(script.contains("\"statementId\":2,\"statementType\":\"dml\",\"statementPos\":{\"startLine\":2,\"endLine\":2}"), script);
        assertTrue(script.contains("\"statementId\":3,\"statementType\":\"query\""), script);
        // The two inserts just run give a count of 2.
        assertTrue(script.contains("\"items\":[{\"n\":2}],\"hasMore\":false"), script);

        // The insert adds row 3, Cyd, and the select keeps id > 3 - 3 = 0, which is Ann, Bob and
        // Cyd. Offset 1 with limit 1 skips Ann and returns Bob, and hasMore is true because Cyd
        // remains.
        String statements = sql("application/json", "{\"statementText\":\"insert into emp values (:id, :name);\\n"
            + "select name from emp where id > :id - 3 order by id\",\"offset\":1,\"limit\":1,\"binds\":["
            + "{\"name\":\"id\",\"data_type\":\"NUMBER\",\"value\":3},{\"name\":\"name\",\"data_type\":\"VARCHAR2\",\"value\":\"Cyd\"}]}");
        assertTrue(statements.contains("\"response\":[\"\\n1 row inserted.\\n\\n\"],\"result\":1"), statements);
        assertTrue(statements.contains("\"items\":[{\"name\":\"Bob\"}],\"hasMore\":true,\"limit\":1,\"offset\":1,\"count\":1"), statements);

        // The error of the statement comes back inside a 200 answer as errorMessage.
        String failed = sql("application/json", "{\"statementText\":\"select * from nosuchtable\"}");
        assertTrue(failed.contains("\"errorMessage\":\"Table/View 'NOSUCHTABLE' does not exist.\""), failed);
    }

    @Test
    void batchPositionalAndPaginationBinds() throws Exception {
        // Both bind arrays have three values, so the statement runs three times and result holds
        // one count per row.
        String batch = sql("application/json", "{\"statementText\":\"insert into dept values (:id, :name)\",\"binds\":["
            + "{\"name\":\"id\",\"data_type\":\"NUMBER\",\"batch\":true,\"value\":[10,20,30]},"
            + "{\"name\":\"name\",\"batch\":true,\"value\":[\"Sales\",\"Ops\",\"Sales\"]}]}");
        assertTrue(batch.contains("\"response\":[\"\\n3 rows inserted.\\n\\n\"],\"result\":[1,1,1]"), batch);

        // Binds go by index here. The ? inside quotes is literal text, so id > 10 with name Sales
        // leaves only 30: row 10 fails the first test and row 20 is Ops.
        String positional = sql("application/json", "{\"statementText\":\"select id, '?' as q from dept where id > ? and name = ?\","
            + "\"binds\":[{\"index\":1,\"value\":10},{\"index\":2,\"data_type\":\"VARCHAR2\",\"value\":\"Sales\"}]}");
        assertTrue(positional.contains("\"items\":[{\"id\":30,\"q\":\"?\"}]"), positional);

        // the query that binds the range of its rows itself is not paginated again
        String manual = sql("application/json", "{\"statementText\":\"select id from dept order by id "
            + "offset :row_offset rows fetch next :row_count rows only\",\"binds\":[{\"name\":\"row_offset\",\"value\":1},"
            + "{\"name\":\"row_count\",\"value\":1}]}");
        // Of rows 10, 20 and 30, offset 1 fetching 1 gives 20, and no page of the server's own is
        // added, so hasMore stays false.
        assertTrue(manual.contains("\"items\":[{\"id\":20}],\"hasMore\":false"), manual);
    }

    @Test
    void workOfARequestIsCommittedWhenItsScriptEnds() throws Exception {
        // Neither statement commits, so any commit must come from the request itself.
        sql("application/sql", "create table committed_rows (id int);\ninsert into committed_rows values (1);");
        try (Connection other = OracleEmulator.connect("jdbc:emulator:restsql", "HR", "hr"); Statement stmt = other.createStatement()) {
            // a row still locked by the request's transaction would keep this waiting, then fail
            stmt.execute("call syscs_util.syscs_set_database_property('derby.locks.waitTimeout', '5')");
            try (ResultSet rows = stmt.executeQuery("select count(*) from committed_rows")) {
                rows.next();
                // A count of 1 on another connection shows the row was committed.
                assertEquals(1, rows.getInt(1));
            }
        }
    }

    @Test
    void sqlPlusWordsWithoutACommandAreNoSqlPlusCommandsAndRestrictedOnesAreRefused() throws Exception {
        // The four lines are an unknown SQL*Plus word, disconnect, a describe and a restricted
        // show command, each reported as its own statement.
        String script = sql("application/sql", "variable x number\ndisconnect\ndesc emp;\nshow java");
        assertTrue(script.contains("\"statementId\":1,\"statementType\":\"other\",\"statementPos\":{\"startLine\":1,\"endLine\":1},"
            + "\"statementText\":\"variable x number\",\"response\":[\"\\nError starting at line : 1 in command -\\nvariable x number\\n"
            + "Error report -\\nUnknown Command\\n\"]"), script);
        assertTrue(script.contains("\"statementId\":2,\"statementType\":\"other\""), script);
        // DESCRIBE is a statement of the database, which gives its own error
        assertTrue(script.contains("\"statementId\":3,\"statementType\":\"query\",\"statementPos\":{\"startLine\":3,\"endLine\":3},"
            + "\"statementText\":\"desc emp\",\"errorCode\":20000"), script);
        // The restricted command is refused with SP2-0738 instead of being run.
        assertTrue(script.contains("\"statementText\":\"show java\",\"response\":[\"SP2-0738: Restricted command: \\\"show java\\\" not available\\n\"]"), script);
    }

    @Test
    void substitutionVariablesTakeTheRunnersValuesAndNoneIsAskedFor() throws Exception {
        // _PWD is defined by the runner; the server has no terminal to ask for a value
        String script = sql("application/sql", "select '&&_pwd..x' as p from sysibm.sysdummy1;\n"
            + "select '&who' as w from sysibm.sysdummy1;\ncreate table sub_&who (x int);");
        // In &&_pwd..x the first period ends the variable name and the second stays, so the value
        // becomes the server's working directory followed by .x.
        assertTrue(script.contains("\"items\":[{\"p\":\"" + Paths.get(".").toRealPath() + ".x\"}]"), script);
        // The undefined &who is left as literal text, and the output also notes that substituting
        // who was cancelled.
        assertTrue(script.contains("\"items\":[{\"w\":\"&who\"}]"), script);
        assertTrue(script.contains("Substitution cancelled: who"), script);
    }

    @Test
    void getDescribesTheDatabaseAndADisabledServiceRefuses(@TempDir Path off) throws Exception {
        // With no body this is a GET, which describes the database.
        HttpResponse<String> described = send(server, "sql", null, null);
        assertEquals("application/json", described.headers().firstValue("Content-Type").orElse(null));
        assertTrue(described.body().startsWith("{\"database_product_name\":\"Apache Derby\""), described.body());
        assertTrue(described.body().contains("\"database_major_version\":10,"), described.body());
        // JSON text sent as application/sql is refused with 400.
        assertEquals(400, send(server, "sql", "application/sql", "{\"statementText\":\"select 1\"}").statusCode());

        // The server is built over a separate folder with REST-enabled SQL off, and even GET gets
        // 503.
        try (Program.Server disabled = program(off, "false").serve()) {
            assertEquals(503, send(disabled, "sql", null, null).statusCode());
        }
    }

    @Test
    void exportsAQueryAsCsv() throws Exception {
        // The export takes form data whose data field holds the URL-encoded JSON request with its
        // format details.
        HttpResponse<String> csv = send(server, "sql/export", "application/x-www-form-urlencoded",
            "data=" + URLEncoder.encode("{\"statementText\":\"select 1 as id, 'Ann' as name from sysibm.sysdummy1\","
                + "\"formatDetails\":{\"format\":\"csv\",\"header\":true}}", StandardCharsets.UTF_8));
        assertEquals(200, csv.statusCode(), csv.body());
        assertEquals("attachment; filename=\"export.csv\"", csv.headers().firstValue("Content-Disposition").orElse(null));
        // Column names come upper-case and quoted, the text value is quoted and the number is not.
        assertEquals("\"ID\",\"NAME\"\n1,\"Ann\"\n", csv.body());
    }
}
