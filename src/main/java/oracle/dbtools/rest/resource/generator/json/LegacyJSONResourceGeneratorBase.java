/*
 * Shared service path of the earlier JSON query formats. A handler whose source is an XML script
 * is first narrowed to the query its script gives for this database. That query is then bound to
 * the request, pagination starts, the query runs, and the subclass's generate writes the rows.
 * Subclasses supply only generate, while the statement and result set are opened and closed here.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The foundation of the generators of the earlier JSON formats of queries: runs the handler's
 * query and hands its rows and page to the resource of the format.
 */
abstract class LegacyJSONResourceGeneratorBase implements ResourceGenerator {

	/**
	 * Package-private, so only generators in this package extend it.
	 */
	LegacyJSONResourceGeneratorBase(JDBCResources jdbc, Pagination pagination, SQLDependencies sqlDeps) {
		this.jdbc = jdbc;
		this.pagination = pagination;
		this.sqlDeps = sqlDeps;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Starts as the given metadata and is replaced only for XML sources.
		ResourceGeneratorMetadata specificMetadata = metadata;
		// Text sources are used as the query as they are; XML means the source parsed as an XML
		// document, such as a script element.
		if (specificMetadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
			// Runs outside the try below, so a script without a query for the database throws its
			// own response error, not one from the AutoRest handler.
			specificMetadata = XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, sqlDeps, request);
		}
		// Binds the chosen query, not the script, to the request.
		try (BindableQuery stmt = jdbc.query(specificMetadata, request)) {
			// Uses the pagination settings of the chosen metadata and starts before the query
			// runs.
			PaginationState state = pagination.startPagination(request, specificMetadata.pagination());
			try (ResultSet rs = stmt.executeQuery()) {
				// The result set closes once generate returns, so subclasses must write every row
				// within it.
				generate(request, response, rs, state);
			}
		} catch (Throwable t) {
			// Any Throwable, from binding, running or writing, becomes the error from the handler,
			// which is thrown.
			throw AutoRestGeneratorErrors.getInstance().handle(t);
		}
	}

	/**
	 * Writes the rows in the format.
	 */
	abstract void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs,
			PaginationState state) throws IOException;

	private final JDBCResources jdbc;
	private final Pagination pagination;
	private final SQLDependencies sqlDeps;
}
