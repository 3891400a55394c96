/*
 * Answers the report route for tables, views and external tables. respond gathers the names with
 * the inherited lists method and passes the three lists to DMWUtil.returnReport along with the
 * connection, request, response and logger.
 */
package oracle.dbtools.crest.servlets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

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
@Provides(HttpServlet.class)
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/report", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Metadata_cpReport extends Metadata_cpServlet {

    private static final long serialVersionUID = 1L;

    @Inject
    public Metadata_cpReport(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        Lists lists = lists(rqst);
        // The lists go as they are, possibly empty, rather than through tables(), views() and
        // extTables(), which would turn empty into null. The options are not passed.
        DMWUtil.returnReport(conn, rqst, resp, lists.tableList, lists.viewList, lists.extTableList, log);
    }
}
