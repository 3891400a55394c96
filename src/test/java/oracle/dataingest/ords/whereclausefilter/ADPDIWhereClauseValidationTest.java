package oracle.dataingest.ords.whereclausefilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.common.logging.LogRecorder;

/**
 * POST /_adpdi/whereclausevalidation: the filter of a data copy is checked before it goes into
 * SQL. The database's stand-in has no data dictionary, so a clause that passes the checks stops
 * where the table is looked up.
 */
class ADPDIWhereClauseValidationTest {

    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);
    private final LogRecorder log = new LogRecorder();
    private Connection conn;

    @BeforeEach
    void start() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:dataingest", "HR", "hr");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table EMP (EMPNO integer, ENAME varchar(20), SAL decimal(8,2))");
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addServlet(new ServletHolder(new ADPDIWhereClauseValidation(conn, log, new ObjectMapper(new SimpleFilterProvider()))),
            "/_adpdi/whereclausevalidation");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("drop table EMP");
        }
        conn.close();
    }

    private int post(String owner, String table, String filter) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setMethod("POST");
        request.setURI("/ords/_adpdi/whereclausevalidation");
        request.setHeader("Host", "localhost");
        request.setHeader("Content-Type", "application/json");
        request.setContent("{\"owner\":\"" + owner + "\",\"tableName\":\"" + table + "\",\"filter\":\"" + filter + "\",\"linkName\":\"\"}");
        return HttpTester.parseResponse(connector.getResponse(request.generate())).getStatus();
    }

    @Test
    void anUnsafeClauseIsRefusedAndASafeOneGoesOnToTheTableLookup() throws Exception {
        assertEquals(500, post("HR", "EMP", "SAL > 100; drop table EMP"));
        assertTrue(log.toString().contains("security check failed: invalid WHERE_CLAUSE value"), log.toString());
        log.clear();

        assertEquals(500, post("HR", "EMP x", "SAL > 100"));
        assertTrue(log.toString().contains("invalid TABLE value"), log.toString());
        log.clear();

        post("HR", "EMP", "SAL > 100 and ENAME like 'K--%'");
        assertTrue(log.toString().contains("cannot look up HR.EMP: ") && !log.toString().contains("invalid"), log.toString());
    }
}
