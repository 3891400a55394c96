/*
 * Serves public properties as JSON: the whole list at /_/public-properties/ and a single item at
 * /_/public-properties/:key. When no "ords" connection is injected, the list comes from
 * GlobalPublicProperties. Otherwise SchemaOverride supplies it for the pool identifier fixed in
 * the constructor. doGet sets the JSON content type and fetches the list, then uses the matched
 * path template to choose between writing the collection envelope and looking up one property by
 * key.
 */
package oracle.dbtools.rest.userproperties;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.config.db.UserOrdsProperty;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Dispatches({
        @PathTemplate("/_/public-properties/"),
        @PathTemplate("/_/public-properties/:key")
})
@Provides(HttpServlet.class)
public class PublicPropertiesServlet extends HttpServletBase {
    // May be null; null makes doGet use the global properties source and leaves poolIdentifier
    // null.
    private final Connection conn;
    private final ObjectMapper jsonMapper;
    private final String poolIdentifier;
    private final SchemaOverride schemaOverride;
    private final GlobalPublicProperties globalPublicProperties;
    private final PathTemplates pathTemplates;
    private static final long serialVersionUID = -6978918525206263140L;

    @Inject
    PublicPropertiesServlet(@Optional @Named("ords") Connection conn, SchemaOverride schemaOverride,
                            ObjectMapper jsonMapper, @Optional URLMappingTargetIdentifier targetIdentifier, GlobalPublicProperties gpp,
                            PathTemplates pathTemplates) throws SQLException {
        this.conn = conn;
        this.schemaOverride = schemaOverride;
        this.jsonMapper = jsonMapper;
        // The pool identifier is null without a connection. Otherwise it is the injected target
        // identifier's text, or the connection's client info when no target identifier is
        // injected; getClientInfo is why the constructor declares SQLException.
        if (conn == null)
            this.poolIdentifier = null; /* builtin */
        else if (targetIdentifier == null)
            this.poolIdentifier = conn.getClientInfo().toString();
        else
            this.poolIdentifier = targetIdentifier.toString();
        this.globalPublicProperties = gpp;
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Set first so it applies to every response, including the empty not-found one.
        resp.setContentType(ContentTypes.JSON.mediaType());
        List<UserOrdsProperty> publicProperties;
        if (conn == null) {
            publicProperties = globalPublicProperties.getProperties();
        } else {
            publicProperties = schemaOverride.publicProperties(poolIdentifier, conn);
        }

        // Closing the generator at the end of the try block flushes everything written to the
        // response writer.
        try (JsonGenerator json = jsonMapper.getFactory().createGenerator(resp.getWriter())) {
            // Null when the request matched the list template, which has no :key parameter.
            String key = key(req);
            if (key == null) {
                // Collection envelope: for example, two properties give
                // {"items":[...],"count":2,"hasMore":false}. hasMore is always false because the
                // whole list is written in one response.
                json.writeStartObject();
                json.writeArrayFieldStart("items");
                for (UserOrdsProperty prop : publicProperties) {
                    jsonMapper.writeValue(json, prop);
                }
                json.writeEndArray();
                json.writeNumberField("count", publicProperties.size());
                json.writeBooleanField("hasMore", false);
                json.writeEndObject();
            } else {
                UserOrdsProperty prop = getProperty(publicProperties, key);
                // For an unknown key nothing is written and the status is set to not found.
                if (prop != null) {
                    json.writeObject(prop);
                } else {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        }
    }

    private String key(HttpServletRequest request) {
        PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        MultiMap<String, String> params = matched.parameters();
        // Returns the :key segment, for example "theme" for /_/public-properties/theme.
        return params.get("key");
    }

    // Keys match case-insensitively and the first match in list order wins, so of two keys
    // differing only in case the earlier one is returned; null when none matches.
    private UserOrdsProperty getProperty(List<UserOrdsProperty> properties, String key) {
        return properties.stream()
                         .filter(p -> p.key().equalsIgnoreCase(key))
                         .findFirst().orElse(null);
    }
}
