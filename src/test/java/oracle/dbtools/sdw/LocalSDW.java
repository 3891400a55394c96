package oracle.dbtools.sdw;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.http.HttpTester;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * The web application under /ords with the web development services on or off (feature.sdw), its
 * default pool the database's stand-in (the named database, user HR), its services under
 * /ords/_sdw/ called by the user scott of {@link LocalWebApplication.Users}.
 */
public final class LocalSDW implements AutoCloseable {

    private final LocalWebApplication app;

    public LocalSDW(Path config, String service, boolean sdw) throws Exception {
        Properties global = new Properties();
        global.setProperty("feature.sdw", String.valueOf(sdw));
        Properties pool = new Properties();
        pool.putAll(Map.of("db.connectionType", "basic", "db.hostname", "localhost", "db.port", "1521", "db.servicename", service,
            "db.username", "HR", "db.password", "hr"));
        Files.createDirectories(config.resolve("databases/default"));
        ConfigFiles.save(global, Files.createDirectories(config.resolve("global")).resolve("settings.xml"));
        ConfigFiles.save(pool, config.resolve("databases/default/pool.xml"));
        app = new LocalWebApplication(config);
    }

    /**
     * @param path under /ords/_sdw/, with its query
     * @param json the body, or null for none
     */
    public HttpTester.Response send(String method, String path, String json) throws Exception {
        HttpTester.Request request = LocalWebApplication.request(method, "/ords/_sdw/" + path);
        request.setHeader("Authorization", "Basic c2NvdHQ6dGlnZXI=");
        if (json != null) {
            request.setHeader("Content-Type", "application/json");
            request.setContent(json);
        }
        return app.send(request);
    }

    @Override
    public void close() throws Exception {
        app.close();
    }
}
