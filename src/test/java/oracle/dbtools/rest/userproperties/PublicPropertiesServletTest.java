package oracle.dbtools.rest.userproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.dispatch.LocalDispatch;

/**
 * GET /_/public-properties/: the global public properties, read from the document the
 * public.properties.url setting names, all of them or one by its key.
 */
class PublicPropertiesServletTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path config;

    @Test
    void globalPropertiesListedAndOneByKey() throws Exception {
        Path document = Files.writeString(config.resolve("public.json"), "{\"theme\":\"dark\",\"limits\":{\"rows\":10}}");
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        ConfigurationContext.builder().using(config).override("public.properties.url", document.toUri().toString()).build()
            .inject(builder);
        try (Services services = builder.build();
             LocalDispatch properties = new LocalDispatch(services.newInstance(PublicPropertiesServlet.class))) {
            HttpTester.Response all = properties.send("GET", "/ords/_/public-properties/", null, null);
            assertEquals(200, all.getStatus());
            assertEquals(JSON.readTree("{\"items\":[{\"key\":\"theme\",\"value\":\"dark\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"},"
                + "{\"key\":\"limits\",\"value\":\"{\\\"rows\\\":10}\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"}],"
                + "\"count\":2,\"hasMore\":false}"), JSON.readTree(all.getContent()));
            assertEquals(JSON.readTree("{\"key\":\"theme\",\"value\":\"dark\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"}"),
                JSON.readTree(properties.send("GET", "/ords/_/public-properties/THEME", null, null).getContent()));
            assertEquals("", properties.send("GET", "/ords/_/public-properties/nosuch", null, null).getContent());
        }
    }
}
