/*
 * Returns scheduler DDL as text for the type, schema and name query parameters, handing the work
 * to SDW_SchedUtil over the injected connection. GET returns the DDL of an existing object and
 * also accepts the schema-wide DDL type. POST reads a JSON description from the body and returns
 * creation DDL, or, when schema and name are both non-empty, DDL that compares it with the
 * existing object. An unsupported type gets 501 with a plain message before the body is read.
 */
package oracle.dbtools.scheduling;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.imports.metadata.scheduling.SDW_SchedUtil;
import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

/**
 * POST only. The DDL of a scheduler object described by the JSON body: the object's creation, or,
 * with schema and name of an existing object, the calls that turn it into the described one. GET
 * gives the DDL of an existing object.
 */
@Provides
@Dispatches({
        @PathTemplate(name = "sdw_scheduling_ddlgen", value = "/_sdw/scheduling/ddlgen"),
})
@EnabledBy("feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SchedulingDDLGen extends HttpServlet {

    private static final long serialVersionUID = 1L;
    // The connection is injected; each handler returns at once, writing nothing, when it is null.
    private final Connection conn;
    private final Logger log;

    @Inject
    public SchedulingDDLGen(final Connection conn, final Logger log) {
        this.conn = conn;
        this.log = log;
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        if (conn == null) {
            return;
        }
        String type = rqst.getParameter("type");
        resp.setContentType(DMWUtil.CT_TEXT);
        // GET accepts the schema-wide DDL type in addition to the object types that SDW_SchedUtil
        // supports; POST below does not.
        if (!SDW_SchedUtil.isSupportedType(type) && !SDW_SchedUtil.SCHEMA_DDL.equals(type)) {
            resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            resp.getWriter().print("object type " + (type != null ? type : "") + " is not supported");
            return;
        }
        resp.getWriter().print(SDW_SchedUtil.getExistingObjectDDL(conn, type, rqst.getParameter("schema"), rqst.getParameter("name"), log));
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        if (conn == null) {
            return;
        }
        String type = rqst.getParameter("type");
        resp.setContentType(DMWUtil.CT_TEXT);
        if (!SDW_SchedUtil.isSupportedType(type)) {
            resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            resp.getWriter().print("object type " + (type != null ? type : "") + " is not supported");
            return;
        }
        try {
            // The body must be a JSON object. A parse failure, like any other failure in this
            // block, is logged and answered with 400.
            JsonObject jdoc = Json.createReader(rqst.getInputStream()).readObject();
            String schema = rqst.getParameter("schema");
            String name = rqst.getParameter("name");
            String ddl;
            // Both schema and name must be non-empty to compare against an existing object; if
            // either is missing, the JSON is treated as a new object.
            if (schema != null && !schema.isEmpty() && name != null && !name.isEmpty()) {
                ddl = SDW_SchedUtil.getCompareObjectDDL(conn, type, jdoc, schema, name);
            } else {
                ddl = SDW_SchedUtil.getNewObjectDDL(conn, type, jdoc);
            }
            resp.getWriter().print(ddl);
        } catch (Exception e) {
            // The logger is injected and may be null, so logging is skipped in that case rather
            // than failing the error path.
            if (log != null) {
                log.log(Level.SEVERE, "Scheduler object support: doPost()", e);
            }
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
