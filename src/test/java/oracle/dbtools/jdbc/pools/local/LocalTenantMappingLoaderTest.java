package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * The pools of a configuration folder at run time: a request goes to the pool its path or its host
 * names, as the landing page shows (served with a database session, without one, or not at all);
 * pools added or mended while the application runs are taken up.
 */
class LocalTenantMappingLoaderTest {

    @TempDir
    Path config;

    /** A pool of the database's stand-in, or of a database no driver reaches when service is null. */
    private void pool(String name, String service, String... files) throws Exception {
        Properties pool = new Properties();
        pool.setProperty("db.username", "ORDS_PUBLIC_USER");
        if (service == null) {
            pool.setProperty("db.connectionType", "customurl");
            pool.setProperty("db.customURL", "jdbc:nosuch:" + name);
        } else {
            pool.setProperty("jdbc.connectionFactory", "emulator");
            pool.setProperty("db.servicename", service);
        }
        Path folder = Files.createDirectories(config.resolve("databases").resolve(name));
        ConfigFiles.save(pool, folder.resolve("pool.xml"));
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
    }

    private static HttpTester.Response landing(LocalWebApplication app, String host, String path) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", "/ords/" + path + "_/landing");
        request.setHeader("Host", host);
        return app.send(request);
    }

    @Test
    void requestsGoToThePoolTheirPathOrHostNamesName() throws Exception {
        pool("sales", "mapsales");
        pool("crm", "mapcrm", "paths", "# base paths\n/customers/\n");
        pool("east", null, "hostnames", "East.Example\n");
        try (LocalWebApplication app = new LocalWebApplication(config)) {
            HttpTester.Response sales = landing(app, "localhost", "sales/");
            assertEquals(200, sales.getStatus());
            assertTrue(sales.getContent().contains("<input id=\"pdb\" disabled>"), sales.getContent());
            assertEquals(200, landing(app, "localhost", "customers/").getStatus());
            assertEquals(404, landing(app, "localhost", "nosuch/").getStatus());
            // no default pool: the landing page has no database
            assertEquals(302, landing(app, "localhost", "").getStatus());

            assertEquals(503, landing(app, "east.example", "").getStatus());
            assertEquals(404, landing(app, "localhost", "east/").getStatus());
        }
    }

    @Test
    void poolsAddedOrMendedWhileRunningAreTakenUp() throws Exception {
        Files.createDirectories(config.resolve("global"));
        Files.writeString(config.resolve("global/settings.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
            + "<properties><entry key=\"db.invalidPoolTimeout\">0s</entry></properties>\n");
        pool("west", null);
        try (LocalWebApplication app = new LocalWebApplication(config)) {
            assertEquals(503, landing(app, "localhost", "west/").getStatus());
            pool("west", "mapwest");
            assertEquals(200, landing(app, "localhost", "west/").getStatus());

            assertEquals(404, landing(app, "localhost", "north/").getStatus());
            pool("north", "mapnorth");
            assertEquals(200, landing(app, "localhost", "north/").getStatus());
        }
    }
}
