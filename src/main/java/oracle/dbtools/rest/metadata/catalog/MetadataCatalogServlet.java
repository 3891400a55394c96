/*
 * Describes one enabled object, chosen by its alias in the path, as JSON: its database name,
 * primary key and members, plus catalog links. The alias is first mapped to the object name
 * through the enabled-objects view; an unknown alias gives Not Found before anything is written.
 * The columns are then read from the JDBC metadata of the connection's own schema, and
 * AliasingGenerator derives one alias map from them. That map renames both the primary key columns
 * and the members, so the two lists use the same names.
 */
package oracle.dbtools.rest.metadata.catalog;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Describes a REST enabled object of the schema, by its alias: its name, its primary key and its
 * members, each with its database type.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/metadata-catalog/:object/"))
public class MetadataCatalogServlet extends HttpServlet {

	@Inject
	MetadataCatalogServlet(@Named("ords") Connection conn, JSONStreams json, PathTemplates pathTemplates) {
		this.conn = conn;
		this.json = json;
		this.pathTemplates = pathTemplates;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The alias comes from the :object segment of the dispatched path template.
		String alias = pathTemplates.matchedTemplate(request).parameters().get("object");
		UriRequest uri = UriRequest.uriRequest(request);
		try {
			String objectName = objectName(alias);
			// Throwing here comes before the content type is set or any JSON is written.
			if (objectName == null) {
				throw new NotFoundException();
			}
			DatabaseMetaData metadata = conn.getMetaData();
			// The connected user's name is used as the schema, so only objects of that schema are
			// found.
			String schema = metadata.getUserName();
			Map<String, String> members = new LinkedHashMap<>();
			// A null column pattern returns every column; the LinkedHashMap keeps the order the
			// driver returns them in, mapping each column name to its type name.
			try (ResultSet columns = metadata.getColumns(null, schema, objectName, null)) {
				while (columns.next()) {
					members.put(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"));
				}
			}
			// The aliases are derived from a copy of the columns, so members itself is left as it
			// is.
			Map<String, String> aliasing = AliasingGenerator.ALIASINGGENERATOR
					.generateAliasings(AliasingGenerator.NAME2ALIASING, new LinkedHashMap<String, String>(members));
			response.setContentType(ContentTypes.JSON.mediaType());
			JSONWriter writer = json.jsonWriter(response.getWriter());
			writer.startObject();
			writer.property("name", objectName);
			writer.propertyName("primarykey");
			writer.startArray();
			try (ResultSet keys = metadata.getPrimaryKeys(null, schema, objectName)) {
				while (keys.next()) {
					// Primary key columns are written by alias, using the same map as the members
					// below.
					writer.value(AliasingGenerator.getAlias(aliasing, keys.getString("COLUMN_NAME")));
				}
			}
			writer.endArray();
			writer.propertyName("members");
			writer.startArray();
			// Members are written in column order, as alias and database type.
			for (Map.Entry<String, String> member : members.entrySet()) {
				writer.startObject();
				writer.property("name", AliasingGenerator.getAlias(aliasing, member.getKey()));
				writer.property("type", member.getValue());
				writer.endObject();
			}
			writer.endArray();
			writer.propertyName("links");
			writer.startArray();
			// The links relative to this object's URL are the list (../), the object itself (its
			// absolute location) and the data (../../alias/).
			MetadataCatalogItemsServlet.link(writer, "collection", uri.resolveLocation("../"));
			MetadataCatalogItemsServlet.link(writer, "canonical", uri.getAbsoluteLocation());
			MetadataCatalogItemsServlet.link(writer, "describes", uri.resolveLocation("../../" + alias + "/"));
			writer.endArray();
			writer.endObject();
			writer.flush();
		} catch (SQLException e) {
			// Database failures, including those from the lookup and the metadata calls, go
			// through the shared JDBC error handler.
			throw JDBCServletResponseExceptions.handle(e);
		}
	}

	/**
	 * @return the name of the object of the alias, null when no enabled object has it
	 */
	private String objectName(String alias) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(OBJECT)) {
			ps.setString(1, alias);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row is read; when no enabled object has the alias, the result is
				// null.
				return rs.next() ? rs.getString("parsing_object") : null;
			}
		}
	}

	/**
	 * The alias is bound as a parameter, and the object must be ENABLED.
	 */
	private static final String OBJECT = "select o.parsing_object from ords_metadata.user_ords_enabled_objects o "
			+ "where o.status = 'ENABLED' and o.object_alias = ?";

	private final Connection conn;
	private final JSONStreams json;
	private final PathTemplates pathTemplates;

	private static final long serialVersionUID = -7040116290262845591L;
}
