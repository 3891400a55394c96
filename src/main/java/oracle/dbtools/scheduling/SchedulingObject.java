/*
 * Answers GET with the details of a scheduler object as JSON, for the type, schema and name query
 * parameters, using SDW_SchedUtil over the injected connection. The schema-wide DDL type is
 * handled first and returns text. Other types must be a supported object type or one of the two
 * chain types, or the reply is 501. Otherwise the details are written, and a false result from
 * addObjectDetails turns into 404.
 */
package oracle.dbtools.scheduling;

import jakarta.inject.Inject;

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
 * GET only. The details (JSON) of a scheduler object given by type, schema and name, or with
 * type=schema_ddl the DDL of all scheduler objects of the schema.
 */
@Provides
@Dispatches({
        @PathTemplate(name = "sdw_scheduling_object_details", value = "/_sdw/scheduling/object"),
})
@EnabledBy("feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SchedulingObject extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final Connection conn;
    private final Logger log;

    @Inject
    public SchedulingObject(final Connection conn, final Logger log) {
        this.conn = conn;
        this.log = log;
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        // With no injected connection, nothing is written.
        if (conn == null) {
            return;
        }
        String type = rqst.getParameter("type");
        String schema = rqst.getParameter("schema");
        String name = rqst.getParameter("name");
        try {
            // This case is checked before the type test and is answered as text rather than JSON.
            if (SDW_SchedUtil.SCHEMA_DDL.equals(type)) {
                resp.setContentType(DMWUtil.CT_TEXT);
                resp.getWriter().print(SDW_SchedUtil.getExistingObjectDDL(conn, type, schema, name, log));
                return;
            }
            // The chain types are compared ignoring case here, while SCHEMA_DDL above must match
            // exactly.
            if (!SDW_SchedUtil.isSupportedType(type) && !SDW_SchedUtil.CHAIN_ALL_JSON.equalsIgnoreCase(type)
                    && !SDW_SchedUtil.CHAIN_RULES.equalsIgnoreCase(type)) {
                resp.setContentType(DMWUtil.CT_TEXT);
                resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                resp.getWriter().print("object type " + (type != null ? type : "") + " is not supported");
                return;
            }
            // The JSON content type is set before addObjectDetails writes, since headers cannot
            // change once the body is committed.
            resp.setContentType(DMWUtil.CT_JSON_UTF8);
            if (!SDW_SchedUtil.addObjectDetails(conn, resp.getWriter(), type, schema, name, log)) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            // Failures are logged only when a logger was injected.
            if (log != null) {
                log.log(Level.SEVERE, "Scheduler object support: doGet()", e);
            }
        }
    }
}
