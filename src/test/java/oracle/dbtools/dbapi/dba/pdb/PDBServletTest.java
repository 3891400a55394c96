/*
 * Writes a whole configuration into the per-test temporary directory with chained config calls,
 * all before serve, so the server starts with every setting in place. The settings turn on the
 * database API, use the emulator connection factory and a custom JDBC URL whose container
 * parameter is cdb$root, set the pool user HR, and add a separate CDB admin user with its password
 * from standard input. A dba user is added last. GET requests to the list routes go out with basic
 * credentials only. post sends JSON bodies to the 19.1.0 pdbs route, both for the refused bodies
 * and for the accepted getScript request, whose answer carries statement text and binds.
 */
package oracle.dbtools.dbapi.dba.pdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The pluggable databases of the database API, served by {@code serve} on a pool that is the root
 * of a container database (the stand-in's), its administrator's connection the only one of those
 * routes: the list reaches the container's dictionary, which the stand-in has not; a request to
 * create one is checked before any statement runs, and its statement given back when asked for.
 */
class PDBServletTest {

    @TempDir
    Path config;

    private static final String PDBS = "/ords/_/db-api/19.1.0/database/pdbs/";

    private HttpResponse<String> post(Program.Server server, String body) throws Exception {
        return server.send(Program.Server.basic(server.request(PDBS), "dba:secret").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void listReachesTheContainerAndCreateRequestsAreCheckedBeforeTheirStatement() throws Exception {
        Program program = new Program(config).config("", "set", "--global", "database.api.enabled", "true")
            .config("", "set", "jdbc.connectionFactory", "emulator").config("", "set", "db.connectionType", "customurl")
            .config("", "set", "db.customURL", "jdbc:emulator:dbapipdbs?container=cdb$root").config("", "set", "db.username", "HR")
            .config("hr\n", "secret", "--password-stdin", "db.password").config("", "set", "db.cdb.adminUser", "CDBADMIN")
            .config("secret\n", "secret", "--password-stdin", "db.cdb.adminUser.password").user("dba", "secret", "SQL Administrator");
        try (Program.Server server = program.serve()) {
            // Both the version-specific list and a single PDB by name under stable reach the
            // container dictionary and answer 555.
            for (String list : new String[] { PDBS, "/ords/_/db-api/stable/database/pdbs/PDB1/" }) {
                HttpResponse<String> pdbs = server.send(Program.Server.basic(server.request(list), "dba:secret"));
                assertEquals(555, pdbs.statusCode(), pdbs.body());
                // the stand-in has no gv$pdbs
                assertTrue(pdbs.body().contains("Lexical error at line") && pdbs.body().contains("(36)"), pdbs.body());
            }

            // Nine refused bodies, in order: no method; drop with nothing else; create without
            // pdb_name; a name that starts with a digit; a 31-character name (P plus 30 x); an
            // admin name starting with #; a password holding a double quote; totalSize with no
            // tempSize; and totalSize "5 GB" with a tempSize.
            for (String refused : new String[] { "{}", "{\"method\":\"drop\"}",
                "{\"method\":\"create\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
                "{\"method\":\"create\",\"pdb_name\":\"1pdb\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
                "{\"method\":\"create\",\"pdb_name\":\"P" + "x".repeat(30) + "\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
                "{\"method\":\"create\",\"pdb_name\":\"pdb1\",\"adminName\":\"#ADMIN\",\"adminPwd\":\"Secret_1\",\"unlimitedStorage\":\"true\"}",
                "{\"method\":\"create\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"se\\\"cret\",\"unlimitedStorage\":\"true\"}",
                "{\"method\":\"create\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"totalSize\":\"2G\"}",
                "{\"method\":\"create\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\",\"adminPwd\":\"Secret_1\",\"totalSize\":\"5 GB\",\"tempSize\":\"1G\"}" }) {
                assertEquals(400, post(server, refused).statusCode(), refused);
            }

            // The method is upper case and the sizes lower case with spaces around 500m; getScript
            // true asks for the statement and its binds instead of running it.
            HttpResponse<String> script = post(server, "{\"method\":\"CREATE\",\"pdb_name\":\"pdb1\",\"adminName\":\"pdbadmin\","
                + "\"adminPwd\":\"Secret_1\",\"totalSize\":\"2g\",\"tempSize\":\" 500m \",\"getScript\":\"true\"}");
            assertEquals(200, script.statusCode(), script.body());
            JsonObject statement = Json.createReader(new StringReader(script.body())).readObject();
            // The PDB name reaches the statement only through the g__pdbName bind, concatenated
            // inside a quoted identifier.
            assertTrue(statement.getString("statementText").contains("'CREATE PLUGGABLE DATABASE \"' || :g__pdbName || '\""), script.body());
            StringBuilder binds = new StringBuilder();
            // get("value") keeps each value as a JSON value, so string values print with their
            // quotes, as in g__pdbName="pdb1".
            statement.getJsonArray("binds").forEach(bind -> binds.append(bind.asJsonObject().getString("name")).append('=')
                .append(bind.asJsonObject().get("value")).append(' '));
            // The request was normalised before binding: adminName pdbadmin became PDBADMIN, 2g
            // became 2G, and " 500m " became 500M with no spaces. g__filenameConversion is NONE
            // although the body never set it.
            assertEquals("g__pdbName=\"pdb1\" g__adminUsername=\"PDBADMIN\" g__totalSize=\"2G\" g__tempSize=\"500M\" "
                + "g__adminPassword=\"Secret_1\" g__filenameConversion=\"NONE\" ", binds.toString());
        }
    }
}
