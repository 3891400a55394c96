package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The pools of a configuration folder at run time: a request goes to the pool its path or its host
 * names, as the landing page shows (served with a database session, without one, or not at all);
 * pools added or mended while the server runs are taken up.
 */
class LocalTenantMappingLoaderTest {

    @TempDir
    Path config;

    /** A pool of the database's stand-in, or of a database no driver reaches when service is null. */
    private Program pool(Program program, String name, String service) throws Exception {
        // Every pool gets the same user name; only the connection settings differ.
        program.config("", "--db-pool", name, "set", "db.username", "ORDS_PUBLIC_USER");
        if (service == null) {
            // A "jdbc:nosuch:" URL is one no driver accepts, so the pool is invalid and its
            // requests answer 503.
            return program.config("", "--db-pool", name, "set", "db.connectionType", "customurl")
                .config("", "--db-pool", name, "set", "db.customURL", "jdbc:nosuch:" + name);
        }
        return program.config("", "--db-pool", name, "set", "jdbc.connectionFactory", "emulator")
            .config("", "--db-pool", name, "set", "db.connectionType", "basic").config("", "--db-pool", name, "set", "db.servicename", service);
    }

    private static int landing(Program.Server server, String host, String path) throws Exception {
        // The host picks pools listed by host name, and the path before "_/landing" picks pools by
        // name or base path. A non-empty path must end in "/".
        return server.send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + server.port() + "/ords/" + path + "_/landing"))).statusCode();
    }

    @Test
    void requestsGoToThePoolTheirPathOrHostNamesName() throws Exception {
        Program program = new Program(config);
        // pool() returns the program, so the calls nest; east has no database.
        pool(pool(pool(program, "sales", "mapsales"), "crm", "mapcrm"), "east", null);
        // The "#" line is a comment, and "/customers/" becomes a base path of crm.
        Files.writeString(config.resolve("databases/crm/paths"), "# base paths\n/customers/\n");
        Files.writeString(config.resolve("databases/east/hostnames"), "127.0.0.1\n");
        try (Program.Server server = program.serve()) {
            HttpResponse<String> sales = server.get("/ords/sales/_/landing");
            assertEquals(200, sales.statusCode());
            assertTrue(sales.body().contains("<input id=\"pdb\" disabled>"), sales.body());
            assertEquals(200, landing(server, "localhost", "customers/"));
            assertEquals(404, landing(server, "localhost", "nosuch/"));
            // no default pool: the landing page has no database
            assertEquals(302, landing(server, "localhost", ""));

            assertEquals(503, landing(server, "127.0.0.1", ""));
            // Here east is reached by its host name only; its name as a path gives 404.
            assertEquals(404, landing(server, "localhost", "east/"));
        }
    }

    @Test
    void aBasePathThatThreePoolsListGoesToNone() throws Exception {
        // All three pools list "/shared/", so no pool takes that base path.
        Program program = pool(pool(pool(new Program(config), "one", "mapshared"), "two", "mapshared"), "three", "mapshared");
        for (String name : new String[] {"one", "two", "three"}) {
            Files.writeString(config.resolve("databases/" + name + "/paths"), "/shared/\n");
        }
        try (Program.Server server = program.serve()) {
            assertEquals(404, landing(server, "localhost", "shared/"));
        }
    }

    @Test
    void poolsAddedOrMendedWhileRunningAreTakenUp() throws Exception {
        // The "0s" timeout lets an invalid pool be tried again on the next request; otherwise the
        // first 503 could persist after the pool is mended.
        Program program = pool(new Program(config).config("", "set", "--global", "db.invalidPoolTimeout", "0s"), "west", null);
        try (Program.Server server = program.serve()) {
            assertEquals(503, landing(server, "localhost", "west/"));
            // Rewrites west's settings while the server runs, so it now points at a database.
            pool(program, "west", "mapwest");
            assertEquals(200, landing(server, "localhost", "west/"));

            // A pool that doesn't exist yet gives 404 until it is added.
            assertEquals(404, landing(server, "localhost", "north/"));
            pool(program, "north", "mapnorth");
            assertEquals(200, landing(server, "localhost", "north/"));
        }
    }
}
