package oracle.dbtools.dbapi.dba.pdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpResponses;

/**
 * POST /database/pdbs/ of the database API, to the servlet the application's services build on a
 * connection to the root of a container database (the emulator's): the request's fields are
 * checked before any statement runs, and the statement is given back when asked for.
 */
class PDBServletTest {

    @TempDir
    Path config;

    private final AtomicReference<ServletResponseException> refused = new AtomicReference<>();

    private HttpTester.Response post(String body) throws Exception {
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        ConfigurationContext.builder().using(config).build().inject(builder);
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:dbapipdbs?container=cdb$root", "CDBADMIN", "secret")) {
            builder.set(Connection.class, conn);
            try (Services services = builder.build()) {
                PatternDispatchScore score = new PatternDispatchScore(RoutePatterns.getInstance().routePattern(PDBServlet.URI), "", false);
                // as the program's entry point: the normalized response, the request's services and dispatch score
                Filter dispatcher = (request, response, chain) -> {
                    request.setAttribute(Services.SERVICES_ATTRIBUTE, services);
                    request.setAttribute("oracle.dbtools.http.servlet.dispatch.score", score);
                    HttpServletResponse normalized = services.acquire(HttpResponses.class).normalize((HttpServletRequest) request, (HttpServletResponse) response);
                    try {
                        chain.doFilter(request, normalized);
                    } catch (ServletResponseException e) {
                        refused.set(e);
                        e.service(request, normalized);
                    }
                    normalized.flushBuffer();
                };
                HttpTester.Request request = LocalWebApplication.request("POST", "/ords/database/pdbs/");
                request.setHeader("Content-Type", "application/json");
                request.setContent(body);
                return LocalWebApplication.serve(dispatcher, services.newInstance(PDBServlet.class), request);
            }
        }
    }

    private void assertRefused(String body, String reason) throws Exception {
        refused.set(null);
        assertEquals(400, post(body).getStatus(), body);
        assertTrue(refused.get().getMessage().contains(reason), refused.get().getMessage());
    }

    @Test
    void createRequestWithAMissingOrInvalidFieldIsRefused() throws Exception {
        assertRefused("{}", "The method is required");
        assertRefused("{\"method\":\"drop\"}", "The method is not valid here");
        assertRefused("{\"method\":\"create\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
            "(pdb_name) is required");
        assertRefused("{\"method\":\"create\",\"pdb_name\":\"1pdb\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
            "pdb_name: The value of pdb_name is not valid");
        assertRefused("{\"method\":\"create\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"totalSize\":\"2G\"}",
            "totalSize and tempSize are required");
    }

    @Test
    void createRequestAskingForTheScriptGetsTheStatementAndItsBinds() throws Exception {
        HttpTester.Response response = post("{\"method\":\"CREATE\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\","
            + "\"totalSize\":\"2g\",\"tempSize\":\"500M\",\"getScript\":\"true\"}");
        assertNull(refused.get());
        assertEquals(200, response.getStatus(), response.getContent());
        JsonObject script = Json.createReader(new StringReader(response.getContent())).readObject();
        assertTrue(script.getString("statementText").contains("'CREATE PLUGGABLE DATABASE \"' || :g__pdbName || '\""), script.toString());
        StringBuilder binds = new StringBuilder();
        script.getJsonArray("binds").forEach(bind -> binds.append(bind.asJsonObject().getString("name")).append('=')
            .append(bind.asJsonObject().get("value")).append(' '));
        assertEquals("g__pdbName=\"pdb1\" g__adminUsername=\"PDBADMIN\" g__totalSize=\"2G\" g__tempSize=\"500M\" "
            + "g__adminPassword=\"Secret_1\" g__filenameConversion=\"NONE\" ", binds.toString());
    }
}
