/*
 * Updates the rows of a duality view that match the q filter from a merge patch request and
 * reports how many were updated. service checks the request in this order: the Content-Type must
 * match the merge patch type, q must be present, and the metadata must be tabular and also duality
 * view metadata. It then copies the metadata with q set as its JSON filters, and the statements
 * helper builds the patch statement from the copy. The JDBC resources execute that statement with
 * the request. The count is written as a JSON object, with a commit both before and after writing
 * it.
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
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Action generator which patches (updates) a set of rows in a Duality View
 * collection.
 *
 */
@Provides @Named("object/action;type=patch_filter")
public class ObjectFilterPatchGenerator implements ResourceGenerator {

	@Inject
	ObjectFilterPatchGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts, JSONStreams json) {
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.json = json;
	}


	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String filterQuery = request.getParameter("q");
		// A null parsed type is treated like a non-matching one and gets the wrong content type
		// error below.
		ContentType requestContentType = ContentType.contentType(request.getContentType());
		if (requestContentType != null && requestContentType.matches(ContentTypes.JSON_MERGE_PATCH)) {
			if (filterQuery == null) {
				throw new BadRequestException(Reason.reason("q", FILTER_MISSING));
			}
			if (metadata instanceof JDBCTabularGeneratorMetadata) {
				// Tabular metadata that is not duality view metadata is a client error, while
				// non-tabular metadata ends in an IllegalArgumentException.
				if (! (metadata instanceof JDBCDualityViewGeneratorMetadata)) {
					throw new BadRequestException(Reason.reason("PATCH", PATCH_DV_ONLY));
				}
				// The raw q text becomes the JSON filters of a copy built through modify().
				JDBCTabularGeneratorMetadata objectMetadata =
						((JDBCTabularGeneratorMetadata)metadata).modify()
							.jsonFilters(filterQuery)
							.build();

				// patchCollection turns the filtered metadata into the statement executed below.
				metadata = stmts.patchCollection(objectMetadata);
				try (BindableCall call = jdbc.call(metadata, request)) {
					BindableCallResults results = call.execute();
					// The first commit comes straight after execution, before any output is
					// written.
					conn.commit();

					response.setContentType(ContentTypes.JSON.mediaType());

					JSONWriter json = this.json.jsonWriter(response.getWriter());
					json.startObject();
						json.propertyName("rowsUpdated");
						// Element 0 holds the count for the single statement executed.
						json.value(results.rowsAffected()[0]);
					json.endObject();
					conn.commit();
				}
				catch (SQLIntegrityConstraintViolationException e) {
					// Constraint violations are caught ahead of the Throwable clause so they get
					// their own translated error.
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
		else {
			// The message arguments are the received type, which may be null, and the expected
			// merge patch type.
			throw new BadRequestException(Reason.reason("Content-Type", new TranslatableMessage(ResourceGeneratorMessages.class, "WrongContentType", "", new Object[]{requestContentType, ContentTypes.JSON_MERGE_PATCH})));
		}
	}


	/**
	 * Reasons attached to q when it is missing and to PATCH when the metadata is not a duality
	 * view.
	 */
	private static final Translatable FILTER_MISSING = new TranslatableMessage(ResourceGeneratorMessages.class, "PatchMissingFilter", "", new Object[0]);
	private static final Translatable PATCH_DV_ONLY = new TranslatableMessage(ResourceGeneratorMessages.class, "PatchDualityViewOnly", "", new Object[0]);


	private final Connection conn;
	private final JDBCResources jdbc;
	private final ObjectStatements stmts;
	private final JSONStreams json;

}
