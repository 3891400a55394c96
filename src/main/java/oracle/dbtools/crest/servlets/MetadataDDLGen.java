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

/**
 * DDL of an object described by the JSON body (type, schema and name as parameters): the CREATE statement, or the ALTER statements that turn the existing object into the described one. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // Only POST is routed here, since the object to compare comes as the JSON body.
        @PathTemplate(value = "/_sdw/modeler/metadata/ddlgen", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class MetadataDDLGen extends DMWServlet {

    private static final long serialVersionUID = 1L;


    @Inject
    public MetadataDDLGen(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        // The utility gets the response too and may write to it itself, which is why the reply is
        // checked before printing.
        String ddl = DMWUtil.getEditedObjectDDL(conn, rqst, resp, log);
        // an empty result leaves the reply as the check of the constraints wrote it (text or JSON)
        if (ddl != null && !ddl.isEmpty() && !resp.isCommitted()) {
            // The content type is set only on this path, so any reply the utility wrote keeps its
            // own type.
            resp.setContentType(DMWUtil.CT_TEXT);
            resp.getWriter().print(ddl);
        }
    }
}
