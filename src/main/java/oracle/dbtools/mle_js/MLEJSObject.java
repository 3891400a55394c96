/*
 * Servlet at /_sdw/mlejs/object that reads, creates or updates MLE JavaScript objects through
 * MJS_Util. GET, POST and PUT all run the same gates in order: an injected connection must exist,
 * the database major version must be at least 23, and the "type" request parameter must pass
 * MLEJS_Util.isSupportedType. GET fetches object details as JSON, POST calls processObject with
 * update=false and PUT with update=true. The injected connection and logger are shared by every
 * request this instance serves.
 */
package oracle.dbtools.mle_js;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.rest.script.SQLDependencies;

@Provides
@Dispatches({
        @PathTemplate(name = "sdw_mle_js_object_details", value = "/_sdw/mlejs/object"),
})
@EnabledBy("feature.sdw")
@RequiresPrivilege(value = "oracle.dbtools.auth.privileges.builtin.ResourceModules")

public class MLEJSObject extends HttpServlet {

    private static final long     serialVersionUID = 702962599813011653L;
    // Injected once per servlet instance. When it is null, each handler returns without writing
    // any status or body.
    private final Connection      conn;
    private final Logger          log;
    final SQLDependencies         sqlDeps;

    @Inject
    public MLEJSObject(final Connection conn, final Logger log, SQLDependencies sqlDeps) {
        this.conn = conn;
        this.log = log;
        this.sqlDeps = sqlDeps;
    }

    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        try {  
            // No connection means no response is written here.
            if (conn == null) {
                return;
            }
            // check database version >= 23
            int vers = conn.getMetaData().getDatabaseMajorVersion();
            if ( vers >= 23 ) {
                try {
                    // check object type is supported
                    String type = rqst.getParameter("type");
                    if (MLEJS_Util.isSupportedType(type)) {
                        // The JSON content type is set before the delegate writes, because headers
                        // can't change once the response has been committed.
                        resp.setContentType(DMWUtil.CT_JSON_UTF8);
                        MJS_Util.getObjectDetails(conn, rqst, resp, log);
                    } 

                    else {
                        // GET uses the shared 501 helper, while POST and PUT write the same text
                        // inline.
                        MJS_Util.setObjectTypeNotSupported(resp, type);
                    }
                } catch (Exception e) {
                    // Failures after the version check are logged and answered with a 500 unless
                    // the response is already committed.
                    logError("path - MLEJS_object_details", e);
                    // sendError on a committed response would throw, so the 500 is only attempted
                    // while headers are still open.
                    if (!resp.isCommitted()) {
                        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
            } else {
                resp.setContentType(DMWUtil.CT_TEXT);
                resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                resp.getWriter().print("Database version " + vers + " is not supported");
            }
        } 
        catch (Throwable e) {
            // This outer catch covers failures from getMetaData and from writing the version
            // message. It only logs and leaves the response as it is.
            logError("doGet()", e);
        }
    }


    // Same gates as doGet, but it creates rather than reads. A missing connection also ends the
    // request silently here.
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) {
        try {
            if (conn != null) {
                // check database version >= 23
                int vers = conn.getMetaData().getDatabaseMajorVersion();
                if ( vers >= 23 ) {
                    try {
                        // check object type is supported
                        String type = rqst.getParameter("type");
                        if (!MLEJS_Util.isSupportedType(type)) {
                            resp.setContentType(DMWUtil.CT_TEXT);
                            resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                            resp.getWriter().print("object type " + ((type!=null) ? type : "") + " is not supported");
                        } else {
                            // The string returned by processObject is discarded, so anything the
                            // client sees must already have been written through the wrapper.
                            MJS_Util.processObject(conn, rqst, resp, type, false, log);
                        }
                    } catch (Exception e) {
                        // POST and PUT log under the same label, so the HTTP method can't be told
                        // apart from this message alone.
                        logError("path - osddmw_metadata_ddlgen", e);
                        if (!resp.isCommitted()) {
                            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                    }
                } else {
                    resp.setContentType(DMWUtil.CT_TEXT);
                    resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                    resp.getWriter().print("Database version " + vers + " is not supported");
                }
            }
        }
        catch (Throwable e) {
            logError("doPost() ", e);
        }
    }
    
    // Like doPost but with update=true. Its inner catch only logs, so no 500 is sent from here.
    protected void doPut(HttpServletRequest rqst, HttpServletResponse resp)
    {
        try {
            if (conn != null) {
                // check database version >= 23
                int vers = conn.getMetaData().getDatabaseMajorVersion();
                if ( vers >= 23 ) {
                    try {
                        // check object type is supported
                        String type = rqst.getParameter("type");
                        if (!MLEJS_Util.isSupportedType(type)) {
                            resp.setContentType(DMWUtil.CT_TEXT);
                            resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                            resp.getWriter().print("object type " + ((type!=null) ? type : "") + " is not supported");
                        } else {
                            MJS_Util.processObject(conn, rqst, resp, type, true, log);
                        }
                    } catch (Exception e) {
                        logError("path - osddmw_metadata_ddlgen", e);
                    }
                } else {
                    resp.setContentType(DMWUtil.CT_TEXT);
                    resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
                    resp.getWriter().print("Database version " + vers + " is not supported");
                }
            }
        }
        catch (Throwable e) {
            logError("doPost() - SchedulingObject", e);
        }
    }
    
    // With a null logger, errors are dropped. Otherwise each message is logged at SEVERE with a
    // fixed prefix.
    private void logError(String message, Throwable exception) {
        if (log != null) {
            log.log(Level.SEVERE, "MLE object support: " + message, exception);
        }
    }
}
