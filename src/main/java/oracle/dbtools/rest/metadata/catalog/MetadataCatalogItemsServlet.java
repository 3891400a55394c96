/*
 * Serves the list of enabled objects in the metadata catalog as JSON: an items array with one
 * entry for each enabled object alias. Each entry holds the alias and two links built with the
 * shared link helper, which MetadataCatalogServlet also uses. The query runs on the injected
 * connection for each request, and rows are streamed straight into the response writer.
 */
package oracle.dbtools.rest.metadata.catalog;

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
 * Lists the REST enabled objects of the schema, each with the link to its resources and to its
 * description in the catalog.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/metadata-catalog/"))
public class MetadataCatalogItemsServlet extends HttpServlet {

	@Inject
	MetadataCatalogItemsServlet(@Named("ords") Connection conn, JSONStreams json) {
		this.conn = conn;
		this.json = json;
	}

	/**
	 * The response takes the form {items:[{name, links:[{rel, href}, ...]}, ...]}.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		UriRequest uri = UriRequest.uriRequest(request);
		response.setContentType(ContentTypes.JSON.mediaType());
		JSONWriter writer = json.jsonWriter(response.getWriter());
		// The enclosing object and array are opened before the query runs, so each row is written
		// as it is read.
		writer.startObject();
		writer.propertyName("items");
		writer.startArray();
		try (PreparedStatement ps = conn.prepareStatement(OBJECTS); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String alias = rs.getString("object_alias");
				writer.startObject();
				writer.property("name", alias);
				writer.propertyName("links");
				writer.startArray();
				// For alias emp, the canonical link resolves emp/ and the describes link resolves
				// ../emp/, both relative to the request's location.
				link(writer, "canonical", uri.resolveLocation(alias + "/"));
				link(writer, "describes", uri.resolveLocation("../" + alias + "/"));
				writer.endArray();
				writer.endObject();
			}
		} catch (SQLException e) {
			// A database failure is turned into an HTTP error by the shared JDBC handler and
			// rethrown.
			throw JDBCServletResponseExceptions.handle(e);
		}
		writer.endArray();
		writer.endObject();
		// Flushes so that the streamed JSON reaches the response.
		writer.flush();
	}

	/**
	 * Writes one {rel, href} link object into whatever array is open at the time.
	 */
	static void link(JSONWriter writer, String rel, String href) {
		writer.startObject();
		writer.property("rel", rel);
		writer.property("href", href);
		writer.endObject();
	}

	/**
	 * Only objects with ENABLED status are listed, in alias order.
	 */
	private static final String OBJECTS = "select o.object_alias from ords_metadata.user_ords_enabled_objects o "
			+ "where o.status = 'ENABLED' order by o.object_alias";

	/**
	 * The connection is injected once and used by every request to this servlet.
	 */
	private final Connection conn;
	private final JSONStreams json;

	private static final long serialVersionUID = 1592873617409815336L;
}
