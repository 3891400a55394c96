/*
 * Deletes one table row identified by the request and reports the count as JSON. service builds
 * the delete statement from the tabular metadata through the statements helper. The JDBC resources
 * execute it with the request, and the connection is committed before the affected row count is
 * written. Metadata that is not tabular ends in an IllegalArgumentException.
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

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Action generator which deletes a table record given a record identifier.
 *
 */
@Provides @Named("object/action;type=delete")
public class ObjectItemDeleteGenerator implements ResourceGenerator {

	@Inject
	ObjectItemDeleteGenerator(Connection conn, JDBCResources jdbc, JSONStreams json, ObjectStatements stmts) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.json = json;
		this.stmts = stmts;
	}


	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata)metadata;

			// Only the metadata shapes the statement; request values enter when jdbc.call binds
			// them.
			metadata = stmts.deleteItem(objectMetadata);

			try (BindableCall call = jdbc.call(metadata, request)) {
				BindableCallResults results = call.execute();
				// Commit comes before writing, so a failure while writing the body leaves the
				// delete in place.
				conn.commit();

				response.setContentType(ContentTypes.JSON.mediaType());

				JSONWriter json = this.json.jsonWriter(response.getWriter());
				json.startObject();
					json.propertyName("rowsDeleted");
					// A count of 0 still produces a normal JSON response, for example
					// {"rowsDeleted":0}.
					json.value(results.rowsAffected()[0]);
				json.endObject();
			}
			catch (SQLIntegrityConstraintViolationException e) {
				// Constraint violations are caught ahead of the Throwable clause so they get their
				// own translated error.
				throw IntegrityConstraintViolations.handle(e);
			}
			catch (Throwable t) {
				throw AutoRestGeneratorErrors.getInstance().handle(t);
			}
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	private final Connection conn;
	private final JDBCResources jdbc;
	private final JSONStreams json;
	private final ObjectStatements stmts;

}
