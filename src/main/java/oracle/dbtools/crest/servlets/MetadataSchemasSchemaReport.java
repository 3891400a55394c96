/*
 * Serves one GET route that returns an HTML report for a named schema. doGet passes each request
 * to the inherited handle, and respond is this class's override. respond reads the schema name
 * from the matched, decoded path and gives it, with the connection, request and response, to
 * SchemaUtil without the logger. The path templates are injected into each servlet, while the
 * connection and logger live in DMWServlet.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The HTML report of the tables and views of a schema. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // GET only. Renaming :schema means renaming the string in respond as well.
        @PathTemplate(value = "/_sdw/modeler/metadata/schemas/:schema/report", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class MetadataSchemasSchemaReport extends DMWServlet {

    private static final long serialVersionUID = 1L;

    private final PathTemplates pathTemplates;

    @Inject
    public MetadataSchemasSchemaReport(final Connection conn, final Logger log, final PathTemplates pathTemplates) {
        super(conn, log);
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        // The response is neither typed nor written here; SchemaUtil does all the output.
        SchemaUtil.returnSchemaReport(conn, rqst, resp, param(rqst, "schema"));
    }

    /**
     * The value of the path's variable, decoded.
     */
    private String param(HttpServletRequest rqst, String name) {
        return pathTemplates.matchedTemplate(rqst).parameters(true).get(name);
    }
}
