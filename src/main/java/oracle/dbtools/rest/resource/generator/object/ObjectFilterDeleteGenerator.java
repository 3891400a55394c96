/*
 * Deletes every row of a tabular object that matches the filter in the request's q parameter and
 * reports how many rows were removed. service takes the collection query from the statements
 * helper with pagination turned off. The JDBC resources turn that query into a statement and a
 * parameter map for the request. The statement is then wrapped as a delete over the query and run
 * on the injected connection. The count is written as a JSON object before the commit, and the
 * call is closed in a finally block whatever the outcome.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Action generator which deletes the rows of a collection matching a filter.
 *
 */
@Provides @Named("object/action;type=delete_filter")
public class ObjectFilterDeleteGenerator implements ResourceGenerator {

	@Inject
	ObjectFilterDeleteGenerator(Connection conn, JDBCResources jdbc, JDBCStatements jdbcStatements, JSONStreams json, ObjectStatements stmts) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.jdbcStatements = jdbcStatements;
		this.json = json;
		this.stmts = stmts;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String filterQuery = request.getParameter("q");
		// A missing q is rejected before the metadata type is checked, so a request without q gets
		// a bad request even for unsupported metadata.
		if (filterQuery == null) {
			throw new BadRequestException(Reason.reason("q", FILTER_MISSING));
		}
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata)metadata;

			// Pagination is switched off so the wrapped query covers every matching row rather
			// than a single page.
			JDBCTabularGeneratorMetadata collectionQuery = stmts.collectionQuery(objectMetadata)
				.modify().pagination(PaginationMetadata.NOT_PAGINATED).build();
			// Both the statement and its bind values are derived from the same unpaginated
			// metadata and the request.
			Statement queryStmt = jdbc.queryStatement(collectionQuery, request);
			ImmutableMap<String, Object> parameters = jdbc.parameters(collectionQuery, request);

			// Wraps the query as an inline view: a query Q becomes delete from(Q), so the delete
			// targets the rows the filtered query selects.
			Statement stmt = queryStmt.modify().prepend("delete from(").append(")").build();
			// Declared outside the try so the finally block can reach it; it stays null if
			// creating the call throws.
			BindableCall call = null;
			try {
				call = jdbcStatements.call(conn, stmt);
				// The parameters bound here are the map computed from the request above.
				call.bind(parameters);

				BindableCallResults results = call.execute();

				response.setContentType(ContentTypes.JSON.mediaType());

				JSONWriter json = this.json.jsonWriter(response.getWriter());
				json.startObject();
					json.propertyName("rowsDeleted");
					// Element 0 holds the count for the single statement executed.
					json.value(results.rowsAffected()[0]);
				json.endObject();
				// Commit follows writing the count; a failure there is passed to the generic
				// handler.
				conn.commit();
			}
			catch (SQLIntegrityConstraintViolationException e) {
				throw IntegrityConstraintViolations.handle(e);
			}
			catch (Throwable t) {
				throw AutoRestGeneratorErrors.getInstance().handle(t);
			}
			finally {
				// The null check covers the case where the call was never created.
				if (call != null) {
					try {
						call.close();
					}
					catch (Exception e) {
						// the response is already decided; a failure to release is not reported
					}
				}
			}		}
		else {
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Message for the bad-request reason when q is absent.
	 */
	private static final Translatable FILTER_MISSING = new TranslatableMessage(ResourceGeneratorMessages.class, "DeleteMissingFilter", "", new Object[0]);


	private final Connection conn;
	private final JDBCResources jdbc;
	private final JDBCStatements jdbcStatements;
	private final JSONStreams json;
	private final ObjectStatements stmts;

}
