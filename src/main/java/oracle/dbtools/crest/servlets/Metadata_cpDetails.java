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
 * Design details (JSON) of tables and views imported from the database; the objects come from the JSON body (POST) or the request parameters (table, view, schema). Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // Both the body and the request parameters can name the objects.
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/details", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Metadata_cpDetails extends Metadata_cpServlet {

    private static final long serialVersionUID = 1L;

    @Inject
    public Metadata_cpDetails(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        // The objects come from the body or from the table, view and schema parameters.
        Lists lists = lists(rqst);
        // The content type is set before the utility writes, because it gets the response and
        // writes the body.
        resp.setContentType(DMWUtil.CT_JSON_UTF8);
        DMWUtil.returnDetails(conn, rqst, resp, lists.tables(), lists.views(), lists.extTables(), log);
    }
}
