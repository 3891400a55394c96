/*
 * Reads a JSON object from a configured URL, turns each top-level entry into a global, public
 * UserOrdsProperty, and caches the resulting list for fifteen minutes. The constructor parses the
 * optional URL setting once. getProperties reads through a memoizing supplier, which calls
 * loadProperties when nothing is cached or the cache has expired. loadProperties opens the stream
 * through getInputStream. Failures are logged and produce an empty or partial list, which is
 * cached like any other result, so a failed fetch is not retried until the cache expires.
 */
package oracle.dbtools.rest.userproperties;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import oracle.dbtools.common.config.db.UserOrdsProperty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

@Provides
@ApplicationScoped
public class GlobalPublicProperties {
    private static final int CACHE_EXPIRE_MINS = 15; // 15 minutes
    private final Log log;
    private final URL publicPropUrl;
    private final ObjectMapper jsonMapper;
    private final Supplier<List<UserOrdsProperty>> cache;

    @Inject
    public GlobalPublicProperties(@Optional @Named(RESTfulServicesSettings.PUBLIC_PROPERTIES_URL) String configURL,
                                  Log log, ObjectMapper jsonMapper) {
        this.log = log;
        URL url = null;
        try {
            if (configURL != null) {
                // A malformed value leaves url null, so the constructor still succeeds but every
                // load returns an empty list.
                url = new URL(configURL);
            }
        } catch (MalformedURLException e) {
            log.warning(String.format("%s is invalid: %s", RESTfulServicesSettings.PUBLIC_PROPERTIES_URL,
                    e.getMessage()));
        }
        this.jsonMapper = jsonMapper;
        this.publicPropUrl = url;
        // memoizeWithExpiration keeps the first returned list for CACHE_EXPIRE_MINS minutes, and
        // every caller in that window gets the same list instance.
        this.cache = Suppliers.memoizeWithExpiration(this::loadProperties, CACHE_EXPIRE_MINS, TimeUnit.MINUTES);
    }

    public List<UserOrdsProperty> getProperties() {
        return cache.get();
    }

    private List<UserOrdsProperty> loadProperties() {
        List<UserOrdsProperty> properties = new ArrayList<>();
        if (publicPropUrl != null) {
            try (InputStream is = getInputStream(publicPropUrl)) {
                // Indentation is turned off so non-string values become compact one-line JSON
                // text.
                ObjectWriter jsonWriter =
                        jsonMapper.writer().without(SerializationFeature.INDENT_OUTPUT);
                // The root must be a JSON object; an array or a scalar fails here and ends up in
                // the catch below with an empty list.
                Map<String, Object> props = jsonMapper.readValue(is, new TypeReference<Map<String, Object>>() {});
                for (Map.Entry<String, Object> entry : props.entrySet()) {
                    Object obj = entry.getValue();
                    // keep string value unquoted, but write all other values as JSON
                    String value = obj instanceof String ? (String)obj : jsonWriter.writeValueAsString(obj);
                    // Example: {"a":"x","b":{"c":1}} yields key a with value x and key b with
                    // value {"c":1}, both with scope GLOBAL and visibility PUBLIC.
                    properties.add(
                            UserOrdsProperty.builder()
                                            .key(entry.getKey())
                                            .value(value)
                                            .scope("GLOBAL")
                                            .visibility("PUBLIC")
                                            .build()
                    );
                }
            } catch (Exception e) {
                // Catching Exception also covers the RuntimeException thrown by getInputStream for
                // a non-200 status; entries added before the failure are still returned.
                log.warning(String.format("Cannot load global public properties: %s", e));
            }
        }
        return properties;
    }

    private InputStream getInputStream(URL publicConfigUrl) throws IOException, URISyntaxException {
        // Schemes supported by the WebClient go through it; any other scheme falls back to
        // URL.openStream.
        if (WebClient.SUPPORTED_SCHEMES.contains(publicConfigUrl.getProtocol())) {
            URI uri = publicConfigUrl.toURI();
            WebRequest request = WebClients.getInstance()
                                           .client(uri.resolve("/"))
                                           .request(uri).build();
            WebResponse response = request.call();
            // Only status 200 returns the body; any other code, including other 2xx codes, is
            // logged and then thrown.
            if (200 == response.status()) {
                return response.body();
            } else {
                log.warning(String.format("Cannot read global public properties, got status code: %d", response.status()));
                throw new RuntimeException("Web request returned an unexpected status code");
            }
        }
        return publicConfigUrl.openStream();
    }
}
