/*
 * Serves APEX static resources for requests that match r/:path* by running a database call and
 * rendering its output through an Oracle Web Agent. The constructor fixes the connection, the
 * agent and one of two SQL calls once for the servlet's lifetime. Each GET binds the matched path
 * as url, executes the call, renders the result and then cleans up the connection. When no
 * connection was injected at all, every GET is refused as forbidden.
 */
package oracle.dbtools.apex.support.resources;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.ucp.ConnectionCleanup;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * ApexStaticResourcesServlet
 *
 * Serves Apex Static Resources.
 */
@Provides @Dispatches(@PathTemplate("r/:path*"))
public class ApexStaticResourcesServlet extends HttpServlet {
	@Inject
    ApexStaticResourcesServlet(Log log,
                               @Optional @Named("apex") Connection apexWorkspaceSchema,
                               @Named("plsql") Connection plsqlGateway,
                               JDBCStatements jdbc,
                               IOStreams streams,
                               PathTemplates pathTemplates,
                               @Named("owa.trace.sql") boolean trace) {
        // The APEX workspace connection is preferred, and the PL/SQL gateway connection is used
        // only when that one is absent; both may be null.
        conn = apexWorkspaceSchema == null ? plsqlGateway : apexWorkspaceSchema;
        // No connection means no cleanup and no agent, and doGet checks owa to detect that case.
        cleanup = conn == null ? null : new ConnectionCleanup(log, true);
        this.jdbc = jdbc;
        owa = conn == null ? null : new OracleWebAgent(log, new ResourceGeneratorConnections(conn, null, null, null), jdbc, streams, trace);
        this.pathTemplates = pathTemplates;
        // The statement choice follows whether the APEX schema connection was supplied, not which
        // connection ended up in conn.
        handlerStatement = apexWorkspaceSchema == null ? NO_SCHEMA_HANDLER_STMT : SCHEMA_HANDLER_STMT;
    }

    @Override
    @FrameOptions(FramePolicy.ALLOW)
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This check runs before the try, so a forbidden request never reaches the cleanup in
        // finally.
        if(owa == null) {
            throw new ForbiddenException();
        }
        // For a request to r/a/b.css, the :path* template captures the remainder after r/, and
        // that value is bound below as url.
        MultiMap<String, String> uriParameters = pathTemplates.matchedTemplate(request).parameters();
        try (BindableCall call = jdbc.call(conn, handlerStatement)) {
            // The agent is initialised from the request before the call runs, and renderResponse
            // writes the response only if execute returned without error.
            owa.init(request);
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("url", uriParameters.get("path"));
            call.bind(params);
            call.execute();
            owa.renderResponse(response);
        } catch (SQLException e) {
            // Database failures surface as an HTTP internal server error.
            throw new InternalServerException(e);
        } finally {
            // Cleanup runs on every way out of the try, whether it succeeds or fails.
            if(cleanup != null) {
                cleanup.cleanup(conn);
            }
        }
    }

    /**
     * One connection shared by all requests, null when neither connection was injected.
     */
    private final Connection conn;
    private final ConnectionCleanup cleanup;
    private final Statement handlerStatement;
    private final JDBCStatements jdbc;
    private final OracleWebAgent owa;
    private final PathTemplates pathTemplates;

    private static final Statement NO_SCHEMA_HANDLER_STMT, SCHEMA_HANDLER_STMT;
    private static final String NO_SCHEMA_HANDLER_STMT_SQL = Text.load(ApexStaticResourcesServlet.class, "apex_noschema_static_resource.sql");
    private static final String SCHEMA_HANDLER_STMT_SQL = Text.load(ApexStaticResourcesServlet.class, "apex_schema_static_resource.sql");
    static {
        // Both calls are built once at class load, and this works only because the SQL string
        // fields above are declared earlier, so static initialisation has already filled them.
        NO_SCHEMA_HANDLER_STMT = Statements.getInstance().call().append(NO_SCHEMA_HANDLER_STMT_SQL).build();
        SCHEMA_HANDLER_STMT = Statements.getInstance().call().append(SCHEMA_HANDLER_STMT_SQL).build();
    }

    private static final long serialVersionUID = 1633951978302063749L;
}
