/*
 * Answers two routes with DDL for the tables, views and external tables a request names. The mdddl
 * path asks DMWUtil for the database's DDL, and any other path gets DDL made from the design. Both
 * branches take their names and options from the inherited lists method.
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
 * DDL of tables and views imported from the database: made from the design (ddl) or by the database (mdddl); the objects as for details. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/ddl", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/mdddl", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Metadata_cpDDL extends Metadata_cpServlet {

    private static final long serialVersionUID = 1L;

    @Inject
    public Metadata_cpDDL(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        Lists lists = lists(rqst);
        // The test uses the longer suffix because the mdddl path also ends in ddl.
        if (rqst.getRequestURI().endsWith("mdddl")) {
            // This branch passes the lists themselves, which are empty when no JSON body names
            // anything. The other branch passes arrays, which are null in that case.
            DMWUtil.returnDBMS_MD_DDL(conn, rqst, resp, lists.tableList, lists.viewList, lists.extTableList, lists.options, log);
        } else {
            DMWUtil.returnDDL(conn, rqst, resp, lists.tables(), lists.views(), lists.extTables(), lists.options, log);
        }
    }
}
