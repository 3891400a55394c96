/*
 * Runs an operation named in the path on a stored diagram. doGet goes through the inherited
 * handle, which answers 503 without a connection and 500 when respond throws a runtime exception.
 * respond matches the operation and lets DiagramProcessor write either the SVG thumbnail or the
 * HTML report; any other operation gets a 404 with a plain-text message.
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
 * An operation on a diagram stored in the database: "thumbnail" gives the SVG thumbnail (as a symbol with symbol=true), "report" the HTML report of its tables and views. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/diagrams/:id/:operation", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class DiagramByIdAndOperation extends DMWServlet {

    private static final long serialVersionUID = 1L;

    private final PathTemplates pathTemplates;

    @Inject
    public DiagramByIdAndOperation(final Connection conn, final Logger log, final PathTemplates pathTemplates) {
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
        String operation = param(rqst, "operation");
        // equalsIgnoreCase makes THUMBNAIL and Thumbnail match as well. A null operation matches
        // neither branch and falls through to the 404.
        if ("thumbnail".equalsIgnoreCase(operation)) {
            resp.setContentType("image/svg+xml;charset=UTF-8");
            // symbol passes false as its fallback, so a request that omits it gets a plain SVG
            // rather than a symbol.
            DiagramProcessor.createThumbnailTestfromDB(conn, resp.getWriter(), id, DMWUtil.getBoolean(rqst.getParameter("symbol"), false));
        } else if ("report".equalsIgnoreCase(operation)) {
            resp.setContentType(DMWUtil.CT_HTML);
            // The report goes to the output stream, not the writer. A response hands out only one
            // of the two, so nothing in this branch may call getWriter first. Every report flag
            // passes true as its fallback.
            DiagramProcessor.returnReport(conn, resp.getOutputStream(), id, DMWUtil.getBoolean(rqst.getParameter("toc"), true),
                    DMWUtil.getBoolean(rqst.getParameter("tables"), true), DMWUtil.getBoolean(rqst.getParameter("views"), true),
                    DMWUtil.getBoolean(rqst.getParameter("diagram"), true), DMWUtil.getBoolean(rqst.getParameter("select"), true),
                    DMWUtil.getBoolean(rqst.getParameter("dmwdef"), true));
        } else {
            // The status is set before the body is written, because once the response is committed
            // its status can no longer change. For example, operation pdf gives 404 with the text
            // "operation pdf is not supported".
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.setContentType(DMWUtil.CT_TEXT);
            resp.getWriter().print("operation " + operation + " is not supported");
        }
    }

    /**
     * The value of the path's variable, decoded.
     */
    private String param(HttpServletRequest rqst, String name) {
        return pathTemplates.matchedTemplate(rqst).parameters(true).get(name);
    }
}
