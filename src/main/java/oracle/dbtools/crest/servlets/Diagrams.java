/*
 * Builds an SVG thumbnail from a posted diagram layout. doPost goes through the inherited handle,
 * which answers 503 without a connection and 500 on a runtime exception. respond reads the JSON
 * body and answers 400 in plain text when the layout is absent. Otherwise it prints what
 * DiagramProcessor builds from the id, the layout and the dmwdef flag.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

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

/**
 * The diagram thumbnail of a layout: POST a JSON object with the diagram's "id" and its "layout"; the reply is the SVG. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/diagrams", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Diagrams extends DMWServlet {

    private static final long serialVersionUID = 1L;


    @Inject
    public Diagrams(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        // A body that is not a JSON object makes readObject throw a runtime exception, which
        // handle logs and turns into a 500.
        JsonObject body = Json.createReader(rqst.getInputStream()).readObject();
        // An id that is missing, or is not a JSON string, becomes the empty string rather than
        // causing a failure.
        String id = body.getString("id", "");
        String layout = body.getString("layout", null);
        // layout is null both when it is absent and when it is not a JSON string, as in {"layout":
        // 5}; either case gives a 400.
        if (layout == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType(DMWUtil.CT_TEXT);
            resp.getWriter().print("layout is missing");
            return;
        }
        boolean dmwdef = DMWUtil.getBoolean(rqst.getParameter("dmwdef"), true);
        resp.setContentType("image/svg+xml;charset=UTF-8");
        resp.getWriter().print(DiagramProcessor.getThumbnailFromLayoutEncoded(id, layout, dmwdef));
    }
}
