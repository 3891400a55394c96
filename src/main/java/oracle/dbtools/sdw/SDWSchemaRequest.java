package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.crest.servlets.SchemaUtil;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * GET only. The schema metadata services addressed by query parameters instead of the path:
 * schema, collection (or col), item and oper (ddl, mdddl, diagram, report, dependencies,
 * details, starschema); links in the replies are query based too.
 */
@Dispatches(@PathTemplate(value = "/_sdw/modeler/schema", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@EnabledBy("feature.sdw")
@Provides
public class SDWSchemaRequest extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Connection conn;
    private final Logger log;

    @Inject
    SDWSchemaRequest(final Connection conn, final Logger log) {
        this.conn = conn;
        this.log = log;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Without a connection the reply is an empty 503, unlike the plan table service, which
        // leaves its response untouched.
        if (conn == null) {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // Set before delegating, so it holds unless processSchemaQueryRequest sets its own type.
        resp.setContentType(DMWUtil.CT_JSON_UTF8);
        // The full request URL is passed so the links in the reply point back to this query-based
        // endpoint.
        SchemaUtil.processSchemaQueryRequest(conn, req, resp, getServletContext(), req.getRequestURL().toString(), true, log);
    }
}
