package oracle.dbtools.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.rest.SchemaRequests;

/**
 * The pre-dispatch filter: the JavaScript tasks registered for the path and method of a request
 * run with the request as JSON, and the request then reaches its servlet with its body intact.
 */
class EnvoyPreDispatchFilterTest {

    @TempDir
    static Path config;
    private static Connection conn;

    @BeforeAll
    static void database() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:envoyfilter", "HR", "hr");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table tasks_owner.catalog_triggers (trigger_uid varchar(10), method varchar(10), "
                + "context_filter varchar(40), source varchar(400), source_type varchar(20))");
            stmt.execute("create table tasks_owner.seen (name varchar(40))");
        }
        String record = "dbutil.execute('insert into tasks_owner.seen values (:name)', {name: %s}); 'done'";
        String[][] tasks = { { "t1", "POST", "emp/1", String.format(record, "JSON.parse(request).body.name") },
            { "t2", null, "Emp/1?Dept=10", String.format(record, "JSON.parse(request).queryString") },
            { "t3", null, "emp/10", String.format(record, "'emp10'") }, { "t4", "GET", "emp/1", String.format(record, "'get'") },
            { "t5", null, "fail", "throw new Error('no')" } };
        try (PreparedStatement insert = conn.prepareStatement("insert into tasks_owner.catalog_triggers values (?, ?, ?, ?, 'JavaScript')")) {
            for (String[] task : tasks) {
                for (int i = 0; i < task.length; i++) {
                    insert.setString(i + 1, task[i]);
                }
                insert.execute();
            }
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private static HttpTester.Response post(String uri, String body) throws Exception {
        Services.Builder builder = ApplicationContext.using(EnvoyPreDispatchFilterTest.class.getClassLoader());
        ConfigurationContext.builder().using(config).override("js.allowExperimentalOptions", "true").build().inject(builder);
        try (Services services = builder.add(NamedConnections.NAMED_ORDS_ENABLED, conn).build()) {
            EnvoyPreDispatchFilter filter = services.newInstance(EnvoyPreDispatchFilter.class);
            HttpServlet echo = new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                    filter.doFilter(req, resp, (filtered, response) -> filtered.getInputStream().transferTo(response.getOutputStream()));
                }
            };
            HttpTester.Request request = LocalWebApplication.request("POST", uri);
            request.setHeader("Content-Type", "application/json");
            request.setContent(body);
            return SchemaRequests.serve(services, echo, request);
        }
    }

    @Test
    void tasksOfThePathAndMethodRunBeforeTheServlet() throws Exception {
        HttpTester.Response response = post("/ords/hr/emp/1?dept=10", "{\"name\":\"Ann\"}");
        assertEquals(200, response.getStatus());
        assertEquals("{\"name\":\"Ann\"}", response.getContent());
        try (Statement stmt = conn.createStatement(); ResultSet seen = stmt.executeQuery("select name from tasks_owner.seen order by name")) {
            StringBuilder names = new StringBuilder();
            while (seen.next()) {
                names.append(seen.getString(1)).append(';');
            }
            assertEquals("Ann;dept=10;", names.toString());
        }
        assertEquals(500, post("/ords/hr/fail", "{}").getStatus(), "a failing task blocks the request");
    }
}
