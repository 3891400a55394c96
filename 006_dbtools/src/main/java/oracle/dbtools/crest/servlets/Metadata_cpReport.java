package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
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
 * HTML report of tables and views imported from the database; the objects as for details. Needs the feature.sdw setting.
 */
@Provides
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/report", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Metadata_cpReport extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final Connection conn;
    private final Logger log;

    @Inject
    public Metadata_cpReport(final Connection conn, final Logger log) {
        this.conn = conn;
        this.log = log;
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    private void handle(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        if (conn == null) {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        try {
            Lists lists = lists(rqst);
            DMWUtil.returnReport(conn, rqst, resp, lists.tableList, lists.viewList, lists.extTableList, log);
        } catch (RuntimeException e) {
            DMWUtil.logError(log, "Metadata_cpReport", e);
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * The tables, views and external tables a request names: from the JSON body of a POST, else
     * none (the request parameters are read by DMWUtil).
     */
    static final class Lists {
        final List<String> tableList = new ArrayList<String>();
        final List<String> viewList = new ArrayList<String>();
        final List<String> extTableList = new ArrayList<String>();
        Map options = new Hashtable<String, Boolean>();

        String[] tables() {
            return tableList.isEmpty() ? null : tableList.toArray(new String[0]);
        }

        String[] views() {
            return viewList.isEmpty() ? null : viewList.toArray(new String[0]);
        }

        String[] extTables() {
            return extTableList.isEmpty() ? null : extTableList.toArray(new String[0]);
        }
    }

    private Lists lists(HttpServletRequest rqst) {
        Lists lists = new Lists();
        if ("POST".equalsIgnoreCase(rqst.getMethod()) && rqst.getContentType() != null
                && rqst.getContentType().indexOf(DMWUtil.CT_JSON) > -1) {
            Map options = DMWUtil.processJSONReqDetails(lists.tableList, lists.viewList, lists.extTableList, rqst, log);
            if (options != null) {
                lists.options = options;
            }
        }
        return lists;
    }
}
