/*
 * Serves PATCH on a single object item. It rejects any body that is not a JSON merge patch, and it
 * accepts only duality-view metadata. For that metadata it binds the patch statement through
 * ObjectStatements, then runs it with JDBCResources and commits. Finally it forwards the response
 * to the item's own URI. Constraint violations and any other failure are turned into HTTP errors
 * by the two error helpers.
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
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Generator of PATCH actions for object item resources. Uses {@code patchItem} templates.
 * Implemented with JDBC.
 */
@Provides @Named("object/action;type=patch")
public class ObjectItemPatchGenerator
    implements ResourceGenerator {

    /**
     * The connection is the one the statement runs on and the one committed here, so both must
     * come from the same injection scope.
     */
    @Inject
    ObjectItemPatchGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Content type is checked before the metadata, so a wrong body type gets a 400 even for
        // metadata this generator would otherwise refuse.
        ContentType requestContentType = ContentType.contentType(request.getContentType());
        if (requestContentType == null
            || !requestContentType.matches(ContentTypes.JSON_MERGE_PATCH)) {
            throw new BadRequestException(
                Reason.reason("Content-Type", new TranslatableMessage(ResourceGeneratorMessages.class, "WrongContentType", "", requestContentType, ContentTypes.JSON_MERGE_PATCH))
            );
        }
        // Non-tabular metadata is treated as a caller error and throws IllegalArgumentException.
        // Tabular metadata that is not a duality view is a client error and gets a 400 with the
        // PatchDualityViewOnly reason.
        if (metadata instanceof JDBCTabularGeneratorMetadata) {
            if (metadata instanceof JDBCDualityViewGeneratorMetadata) {
                JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
                // The parameter is reassigned to the metadata bound with the patch statement, so
                // jdbc.call builds the call from that statement and not from the object-level
                // metadata.
                metadata = stmts.patchItem(objectMetadata);
                try(BindableCall call = jdbc.call(metadata, request)) {
                    call.execute();
                    // Commit runs only after execute returns normally. A failing statement skips
                    // both the commit and the forward header.
                    conn.commit();

                    UriRequest uri = UriRequest.uriRequest(request);
                    // Points the internal FORWARD header at the absolute URI of this same request.
                    InternalHeaders.FORWARD.set(response, uri.getAbsoluteLocation());
                } catch (SQLIntegrityConstraintViolationException e) {
                    // This catch comes before the Throwable catch so that integrity violations get
                    // their own mapping. Any other failure, including one from the commit or the
                    // header step, goes to AutoRestGeneratorErrors.
                    throw IntegrityConstraintViolations.handle(e);
                } catch (Throwable t) {
                    throw AutoRestGeneratorErrors.getInstance().handle(t);
                }
            } else {
                throw new BadRequestException(Reason.reason("PATCH", PatchDualityViewOnly));
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private final Connection conn;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;

    /**
     * Reason message used when PATCH targets tabular metadata that is not a duality view.
     */
    private static final Translatable PatchDualityViewOnly = new TranslatableMessage(ResourceGeneratorMessages.class, "PatchDualityViewOnly", "");
}
