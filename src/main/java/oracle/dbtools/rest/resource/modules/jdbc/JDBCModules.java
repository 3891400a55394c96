/*
 * Reads the RESTful service definitions of the connected schema and turns them into dispatch
 * metadata. metadata() runs handlers() and then objects() against one insertion-ordered map from
 * route pattern to template builder, so definitions that land on the same pattern merge into one
 * template. handlers() turns each published handler row into a method of its template. objects()
 * expands each enabled object into the operations its type gets, asking subprograms() for the
 * names a package exposes.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * The resources defined in the REST enabled schema of a request: the templates of its published
 * resource modules, each method of a template served by its handler, and the operations of its
 * REST enabled objects: for a table or view {@code alias/} (GET the collection, POST an item),
 * {@code alias/:id} (GET, PUT and DELETE an item) and {@code alias/batchload} (POST rows); for a
 * subprogram {@code alias/} (POST runs it) and for a package {@code alias/subprogram}.
 */
@Provides
public class JDBCModules {

	/**
	 * The connection is optional; without it metadata() skips both queries and returns metadata
	 * with no templates.
	 */
	@Inject
	public JDBCModules(@Optional @Named("ords") Connection conn, ResourceModulePatterns routes) {
		this.conn = conn;
		this.routes = routes;
	}

	/**
	 * @return the resources of the schema, none when the request has no REST enabled schema
	 * @throws ORDSMetadataNotFoundException if the schema holds no metadata of RESTful services
	 */
	public DispatchMetaData metadata() {
		// LinkedHashMap keeps templates in the order their patterns were first seen: module
		// handlers first, then objects, each in its query's order.
		Map<RoutePattern, PathTemplateMetaData.Builder> templates = new LinkedHashMap<>();
		if (conn != null) {
			try {
				// Handlers go in before objects, so a pattern a handler already created gets the
				// object's methods added to that same builder.
				handlers(templates);
				objects(templates);
			} catch (SQLException e) {
				// Only the error code held by TABLE_OR_VIEW_DOES_NOT_EXIST becomes
				// ORDSMetadataNotFoundException; any other SQL failure goes through the generic
				// JDBC response mapping.
				if (SQLExceptions.getErrorCode(e) == TABLE_OR_VIEW_DOES_NOT_EXIST) {
					throw new ORDSMetadataNotFoundException(e);
				}
				throw JDBCServletResponseExceptions.handle(e);
			}
		}
		DispatchMetaData.Builder metadata = DispatchMetaData.builder();
		for (PathTemplateMetaData.Builder template : templates.values()) {
			metadata.pathTemplate(template.build());
		}
		return metadata.build();
	}

	private void handlers(Map<RoutePattern, PathTemplateMetaData.Builder> templates) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(HANDLERS); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String sourceType = rs.getString("source_type");
				String method = rs.getString("method");
				// Read with getObject rather than getInt, so a null page size stays null and
				// pagination() applies the default instead of seeing 0.
				Number pageSize = (Number) rs.getObject("items_per_page");
				RoutePattern pattern = routes.servicePattern(rs.getString("uri_prefix"), rs.getString("uri_template"),
						rs.getInt("priority"));
				PathTemplateMetaData.Builder template = template(templates, pattern);
				// Set for every handler row, so when several rows share a pattern the last row
				// read decides the origins.
				template.allowedOrigins(Text.commaDelimited(rs.getString("origins_allowed")));
				// editable is true unless HttpMethod.isRead accepts the method.
				add(template, JDBCChosenResource.builder().id(rs.getBigDecimal("id")).moduleId(rs.getBigDecimal("module_id"))
						.method(method).pattern(pattern).sourceType(sourceType)
						.pagination(pagination(sourceType, pageSize)).editable(!HttpMethod.isRead(method)));
			}
		}
	}

	private void objects(Map<RoutePattern, PathTemplateMetaData.Builder> templates) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(OBJECTS); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				BigDecimal id = rs.getBigDecimal("id");
				String alias = rs.getString("object_alias");
				String type = rs.getString("type");
				Number pageSize = (Number) rs.getObject("items_per_page");
				// A standalone procedure or function gets one POST at the alias root; id is 0 and
				// moduleId carries the enabled object's id.
				if ("PROCEDURE".equals(type) || "FUNCTION".equals(type)) {
					RoutePattern pattern = routes.servicePattern(alias, "");
					add(template(templates, pattern), JDBCChosenResource.builder().id(0).moduleId(id).method("POST")
							.pattern(pattern).sourceType(BuiltInResourceGenerators.OBJECT_EXECUTE)
							.pagination(PaginationMetadata.NOT_PAGINATED).editable(true));
				} else if ("PACKAGE".equals(type)) {
					// A package exposes each subprogram name that the SUBPROGRAMS query returns as
					// its own path under the alias.
					subprograms(templates, id, alias, rs.getString("parsing_object"));
				} else {
					// Any other type gets six methods on three patterns; only the collection GET
					// is paginated.
					PaginationMetadata collection = pagination(BuiltInResourceGenerators.OBJECT_COLLECTION, pageSize);
					RoutePattern collectionPattern = routes.servicePattern(alias, "");
					// The text has no brace, so servicePattern uses the route pattern syntax,
					// where :id names a path parameter.
					RoutePattern itemPattern = routes.servicePattern(alias, ":id");
					RoutePattern batchPattern = routes.servicePattern(alias, "batchload", 1);
					object(templates, collectionPattern, id, "GET", BuiltInResourceGenerators.OBJECT_COLLECTION, collection);
					object(templates, collectionPattern, id, "POST", BuiltInResourceGenerators.OBJECT_ITEM_CREATE,
							PaginationMetadata.NOT_PAGINATED);
					object(templates, itemPattern, id, "GET", BuiltInResourceGenerators.OBJECT_ITEM,
							PaginationMetadata.NOT_PAGINATED);
					object(templates, itemPattern, id, "PUT", BuiltInResourceGenerators.OBJECT_ITEM_UPDATE,
							PaginationMetadata.NOT_PAGINATED);
					object(templates, itemPattern, id, "DELETE", BuiltInResourceGenerators.OBJECT_ITEM_DELETE,
							PaginationMetadata.NOT_PAGINATED);
					object(templates, batchPattern, id, "POST", BuiltInResourceGenerators.OBJECT_BATCH_LOAD,
							PaginationMetadata.NOT_PAGINATED);
				}
			}
		}
	}

	private void subprograms(Map<RoutePattern, PathTemplateMetaData.Builder> templates, BigDecimal id, String alias,
			String packageName) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(SUBPROGRAMS)) {
			ps.setString(1, packageName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String subprogram = rs.getString("procedure_name");
					// The path segment is the lower-cased name, while sourceHead keeps the name as
					// returned. For example, alias emp/ and subprogram GET_PAY in package PKG give
					// the joined path /emp/get_pay and the head PKG.GET_PAY.
					RoutePattern pattern = routes.servicePattern(alias, subprogram.toLowerCase(Locale.ROOT));
					add(template(templates, pattern), JDBCChosenResource.builder().id(0).moduleId(id).method("POST")
							.pattern(pattern).sourceType(BuiltInResourceGenerators.OBJECT_EXECUTE)
							.sourceHead(packageName + "." + subprogram).pagination(PaginationMetadata.NOT_PAGINATED)
							.editable(true));
				}
			}
		}
	}

	/**
	 * Object operations use the object's id as both the handler id and the module id, and all are
	 * marked editable.
	 */
	private void object(Map<RoutePattern, PathTemplateMetaData.Builder> templates, RoutePattern pattern, BigDecimal id,
			String method, String sourceType, PaginationMetadata pagination) {
		add(template(templates, pattern), JDBCChosenResource.builder().id(id).moduleId(id).method(method)
				.pattern(pattern).sourceType(sourceType).pagination(pagination).editable(true));
	}

	private static void add(PathTemplateMetaData.Builder template, JDBCChosenResource.Builder chosen) {
		JDBCChosenResource resource = chosen.build();
		// The method entry takes its name from the built resource, so the method set on the
		// builder decides which method of the template this handler serves.
		template.add(MethodMetaData.builder(resource.method()).handle(resource).build());
	}

	private static PathTemplateMetaData.Builder template(Map<RoutePattern, PathTemplateMetaData.Builder> templates,
			RoutePattern pattern) {
		// Creates a builder the first time a pattern is seen and returns that same builder
		// afterwards; RoutePattern equality decides what counts as the same pattern.
		return templates.computeIfAbsent(pattern, PathTemplateMetaData::builder);
	}

	/**
	 * The handlers giving collections of rows are paginated by item offset; others are not.
	 */
	private static PaginationMetadata pagination(String sourceType, Number pageSize) {
		// Five source types count as collections; any other type, null included, is not paginated.
		boolean collection = BuiltInResourceGenerators.JSON_COLLECTION.equals(sourceType)
				|| BuiltInResourceGenerators.JSON_QUERY.equals(sourceType)
				|| BuiltInResourceGenerators.JSON_FEED.equals(sourceType)
				|| BuiltInResourceGenerators.CSV.equals(sourceType)
				|| BuiltInResourceGenerators.OBJECT_COLLECTION.equals(sourceType);
		if (!collection) {
			return PaginationMetadata.NOT_PAGINATED;
		}
		// A null page size falls back to 25: null gives 25 items per page and 10 gives 10, both by
		// item offset.
		return new PaginationMetadataImpl(pageSize == null ? DEFAULT_PAGE_SIZE : pageSize.longValue(),
				PaginationStrategy.ITEM_OFFSET);
	}

	private static final long DEFAULT_PAGE_SIZE = 25;

	/**
	 * Only handlers of published modules are read, and a handler without its own page size
	 * inherits the module's. Rows are ordered by module, template and handler id, which fixes the
	 * order of templates in the map.
	 */
	private static final String HANDLERS = "select h.id, m.id module_id, m.uri_prefix, m.origins_allowed, t.uri_template, "
			+ "nvl(t.priority, 0) priority, h.method, h.source_type, nvl(h.items_per_page, m.items_per_page) items_per_page "
			+ "from ords_metadata.user_ords_modules m, ords_metadata.user_ords_templates t, ords_metadata.user_ords_handlers h "
			+ "where m.status = 'PUBLISHED' and t.module_id = m.id and h.template_id = t.id order by m.id, t.id, h.id";

	/**
	 * Only enabled objects are read, ordered by id; unlike handlers, there is no module page size
	 * to fall back to.
	 */
	private static final String OBJECTS = "select o.id, o.parsing_object, o.object_alias, o.type, o.items_per_page "
			+ "from ords_metadata.user_ords_enabled_objects o where o.status = 'ENABLED' order by o.id";

	/**
	 * distinct folds overloaded subprograms into one name, so each gets a single path. Rows
	 * without a name are excluded, which lets subprograms() lower-case every name.
	 */
	private static final String SUBPROGRAMS = "select distinct procedure_name from user_procedures "
			+ "where object_name = ? and procedure_name is not null";

	private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

	private final Connection conn;
	private final ResourceModulePatterns routes;
}
