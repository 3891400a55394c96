/*
 * Serves a stored diagram as an HTML page. doGet hands the request to the inherited handle, which
 * answers 503 when no connection was injected and 500 when respond throws a runtime exception.
 * respond reads the id from the matched path template and the toc and dmwdef query flags, then
 * lets DiagramProcessor write the page straight into the response writer.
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

import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * A diagram stored in the database, by its id: the HTML page with the SVG diagram and, unless toc=false, its table of contents. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // The :id segment is the variable that param reads back; GET is the only method routed
        // here, so doGet is the only entry.
        @PathTemplate(value = "/_sdw/modeler/diagrams/:id", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class DiagramById extends DMWServlet {

    private static final long serialVersionUID = 1L;

    private final PathTemplates pathTemplates;

    @Inject
    public DiagramById(final Connection conn, final Logger log, final PathTemplates pathTemplates) {
        super(conn, log);
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        String id = param(rqst, "id");
        // Both flags pass true as the fallback to getBoolean, so a request that omits them asks
        // for the table of contents and dmwdef.
        boolean toc = DMWUtil.getBoolean(rqst.getParameter("toc"), true);
        boolean dmwdef = DMWUtil.getBoolean(rqst.getParameter("dmwdef"), true);
        // The content type is set before DiagramProcessor writes, because a writer takes its
        // charset from the type set before it is first obtained.
        resp.setContentType(DMWUtil.CT_HTML);
        DiagramProcessor.createDiagramFromDB(conn, id, resp.getWriter(), toc, dmwdef);
    }

    /**
     * The value of the path's variable, decoded.
     */
    private String param(HttpServletRequest rqst, String name) {
        return pathTemplates.matchedTemplate(rqst).parameters(true).get(name);
    }
}
