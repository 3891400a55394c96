/*
 * Serves the OpenAPI catalog as JSON: one item for each published resource module and each enabled
 * object, each with a canonical link to its OpenAPI document. A single query merges both kinds
 * into name and base-path rows. doGet streams each row into the response as an item whose link is
 * resolved from the base path. The link targets the path handled by SwaggerCatalogServlet, which
 * treats module prefixes and object aliases alike as base paths.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Lists the resource modules and REST enabled objects of the schema, each with the link to its
 * OpenAPI document.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/"))
public class SwaggerCatalogItemsServlet extends HttpServlet {

    @Inject
    SwaggerCatalogItemsServlet(@Named("ords") Connection conn, JSONStreams json) {
        this.conn = conn;
        this.json = json;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        UriRequest uri = UriRequest.uriRequest(request);
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter writer = json.jsonWriter(response.getWriter());
        writer.startObject();
        writer.propertyName("items");
        writer.startArray();
        // A single query and result set serve all items, and both are closed when the loop ends or
        // fails.
        try (PreparedStatement ps = conn.prepareStatement(CATALOG); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String basePath = rs.getString("base_path");
                // The leading slash is dropped so that the base path resolves relative to this
                // catalog's location. For example, /hr/ becomes hr/.
                String relative = basePath.startsWith("/") ? basePath.substring(1) : basePath;
                writer.startObject();
                writer.property("name", rs.getString("name"));
                writer.propertyName("links");
                writer.startArray();
                writer.startObject();
                writer.property("rel", "canonical");
                writer.property("href", uri.resolveLocation(relative));
                writer.endObject();
                writer.endArray();
                writer.endObject();
            }
        } catch (SQLException e) {
            // SQL failures become HTTP errors through the shared JDBC handler.
            throw JDBCServletResponseExceptions.handle(e);
        }
        writer.endArray();
        writer.endObject();
        writer.flush();
    }

    /**
     * Union all keeps both rows when a module and an object share a name. An object's base path is
     * built as /alias/, to match the form of module prefixes. Order by 1 sorts the combined list
     * by name.
     */
    private static final String CATALOG = "select m.name, m.uri_prefix base_path from ords_metadata.user_ords_modules m "
            + "where m.status = 'PUBLISHED' union all "
            + "select o.object_alias name, '/' || o.object_alias || '/' base_path from ords_metadata.user_ords_enabled_objects o "
            + "where o.status = 'ENABLED' order by 1";

    private final Connection conn;
    private final JSONStreams json;

    private static final long serialVersionUID = -3094356470683427207L;
}
