package oracle.dbtools.restsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.rest.SchemaRequests;
import oracle.dbtools.restsql.export.SQLExportServlet;

/**
 * REST-enabled SQL on a schema of the database's stand-in: POST and GET /_/sql and POST
 * /_/sql/export, by the servlets the application's services build.
 */
class SQLServletTest {

    @TempDir
    static Path config;
    private static Connection conn;

    @BeforeAll
    static void database() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:restsql", "HR", "hr");
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /** The servlet as the services build it with the given restEnabledSql.active, sent one request. */
    private static HttpTester.Response send(String active, Class<? extends HttpServlet> type, String method, String uri,
        String contentType, String body) throws Exception {
        Services.Builder builder = ApplicationContext.using(SQLServletTest.class.getClassLoader());
        ConfigurationContext.builder().using(config).override("restEnabledSql.active", active).build().inject(builder);
        try (Services services = builder.set(Connection.class, conn).build()) {
            HttpTester.Request request = LocalWebApplication.request(method, uri);
            if (body != null) {
                request.setHeader("Content-Type", contentType);
                request.setContent(body);
            }
            return SchemaRequests.serve(services, services.newInstance(type), request);
        }
    }

    private static String sql(String contentType, String body) throws Exception {
        HttpTester.Response response = send("true", SQLServlet.class, "POST", "/ords/hr/_/sql", contentType, body);
        assertEquals(200, response.getStatus(), response.getContent());
        return response.getContent();
    }

    @Test
    void scriptThenStatementsWithBindsPagedAndAFailingStatement() throws Exception {
        String script = sql("application/sql", "create table emp(id int, name varchar(20));\n"
            + "insert into emp values (1, 'Ann');\ninsert into emp values (2, 'Bob');\nselect count(*) as n from emp;");
        assertTrue(script.contains("\"statementId\":2,\"statementType\":\"dml\",\"statementPos\":{\"startLine\":2,\"endLine\":2}"), script);
        assertTrue(script.contains("\"statementId\":4,\"statementType\":\"query\""), script);
        assertTrue(script.contains("\"items\":[{\"n\":2}],\"hasMore\":false"), script);

        String statements = sql("application/json", "{\"statementText\":\"insert into emp values (:id, :name);\\n"
            + "select name from emp where id > :id - 3 order by id\",\"offset\":1,\"limit\":1,\"binds\":["
            + "{\"name\":\"id\",\"data_type\":\"NUMBER\",\"value\":3},{\"name\":\"name\",\"data_type\":\"VARCHAR2\",\"value\":\"Cyd\"}]}");
        assertTrue(statements.contains("\"response\":[\"\\n1 row inserted.\\n\\n\"],\"result\":1"), statements);
        assertTrue(statements.contains("\"items\":[{\"name\":\"Bob\"}],\"hasMore\":true,\"limit\":1,\"offset\":1,\"count\":1"), statements);

        String failed = sql("application/json", "{\"statementText\":\"select * from nosuchtable\"}");
        assertTrue(failed.contains("\"errorMessage\":\"Table/View 'NOSUCHTABLE' does not exist.\""), failed);
    }

    @Test
    void batchPositionalAndPaginationBinds() throws Exception {
        sql("application/sql", "create table dept(id int, name varchar(20))");
        String batch = sql("application/json", "{\"statementText\":\"insert into dept values (:id, :name)\",\"binds\":["
            + "{\"name\":\"id\",\"data_type\":\"NUMBER\",\"batch\":true,\"value\":[10,20,30]},"
            + "{\"name\":\"name\",\"batch\":true,\"value\":[\"Sales\",\"Ops\",\"Sales\"]}]}");
        assertTrue(batch.contains("\"response\":[\"\\n3 rows inserted.\\n\\n\"],\"result\":[1,1,1]"), batch);

        String positional = sql("application/json", "{\"statementText\":\"select id, '?' as q from dept where id > ? and name = ?\","
            + "\"binds\":[{\"index\":1,\"value\":10},{\"index\":2,\"data_type\":\"VARCHAR2\",\"value\":\"Sales\"}]}");
        assertTrue(positional.contains("\"items\":[{\"id\":30,\"q\":\"?\"}]"), positional);

        // the query that binds the range of its rows itself is not paginated again
        String manual = sql("application/json", "{\"statementText\":\"select id from dept order by id "
            + "offset :row_offset rows fetch next :row_count rows only\",\"binds\":[{\"name\":\"row_offset\",\"value\":1},"
            + "{\"name\":\"row_count\",\"value\":1}]}");
        assertTrue(manual.contains("\"items\":[{\"id\":20}],\"hasMore\":false"), manual);
    }

    @Test
    void getDescribesTheDatabaseAndADisabledServiceRefuses() throws Exception {
        HttpTester.Response described = send("true", SQLServlet.class, "GET", "/ords/hr/_/sql", null, null);
        assertEquals("application/json", described.get("Content-Type"));
        assertTrue(described.getContent().startsWith("{\"database_product_name\":\"Apache Derby\""), described.getContent());
        assertTrue(described.getContent().contains("\"database_major_version\":10,"), described.getContent());

        assertEquals(503, send("false", SQLServlet.class, "GET", "/ords/hr/_/sql", null, null).getStatus());
        assertEquals(400, send("true", SQLServlet.class, "POST", "/ords/hr/_/sql", "application/sql", "{\"statementText\":\"select 1\"}").getStatus());
    }

    @Test
    void exportsAQueryAsCsv() throws Exception {
        HttpTester.Response csv = send("true", SQLExportServlet.class, "POST", "/ords/hr/_/sql/export", "application/x-www-form-urlencoded",
            "data=" + URLEncoder.encode("{\"statementText\":\"select 1 as id, 'Ann' as name from sysibm.sysdummy1\","
                + "\"formatDetails\":{\"format\":\"csv\",\"header\":true}}", StandardCharsets.UTF_8));
        assertEquals(200, csv.getStatus(), csv.getContent());
        assertEquals("attachment; filename=\"export.csv\"", csv.get("Content-Disposition"));
        assertEquals("\"ID\",\"NAME\"\n1,\"Ann\"\n", csv.getContent());
    }
}
