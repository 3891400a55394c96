/*
 * Serves PUT on a single object item. It requires a JSON body and the PUT method. It binds the
 * upsert statement for tabular metadata, executes it, commits, and forwards to the item's own URI.
 * It follows the same call, commit and error-mapping path as the PATCH generator, but it has no
 * duality-view restriction.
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

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Generator of update actions for object item resources. Uses {@code upsertItem} templates.
 * Implemented with JDBC.
 */
@Provides @Named("object/action;type=update")
public class ObjectItemUpdateGenerator
    implements ResourceGenerator {

    @Inject
    ObjectItemUpdateGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        ContentType requestContentType = ContentType.contentType(request.getContentType());
        // Three conditions lead to the same 400 with an empty reason list: a null content type, a
        // non-JSON type, or any method other than PUT. For example, a POST with a JSON body is
        // still rejected.
        if (requestContentType == null
                || !requestContentType.matches(ContentTypes.JSON)
                || !HttpMethod.PUT.equals(request.getMethod())) {
            throw new BadRequestException(new Reason[0]);
        }
        if (metadata instanceof JDBCTabularGeneratorMetadata) {
            JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
            // The upsert statement is bound rather than the update statement, so the one PUT path
            // covers both replacing and creating the item, depending on what that statement does.
            metadata = stmts.upsertItem(objectMetadata);

            try(BindableCall call = jdbc.call(metadata, request)) {
                call.execute();
                // Commit follows a successful execute only. On failure no commit is issued by this
                // method.
                conn.commit();

                UriRequest uri = UriRequest.uriRequest(request);
                InternalHeaders.FORWARD.set(response, uri.getAbsoluteLocation());
            } catch (SQLIntegrityConstraintViolationException e) {
                // Checked before Throwable so that constraint violations are mapped by
                // IntegrityConstraintViolations and not by the generic handler.
                throw IntegrityConstraintViolations.handle(e);
            } catch (Throwable t) {
                throw AutoRestGeneratorErrors.getInstance().handle(t);
            }
        } else {
            // Metadata that is not tabular cannot be bound to an upsert statement and is rejected
            // outright.
            throw new IllegalArgumentException();
        }
    }

    private final Connection conn;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
