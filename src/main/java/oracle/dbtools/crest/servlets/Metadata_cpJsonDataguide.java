/*
 * Answers the dataguide route by handing the whole request to SchemaUtil.processRequest with the
 * connection and logger. The base class routes GET and POST here alike. This class does not call
 * lists, so any body or parameters are read by SchemaUtil.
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
 * The JSON data guide of JSON columns, through the request manager. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // No methods are given here; the base class overrides both doGet and doPost.
        @PathTemplate(value = "/_sdw/modeler/metadata_cp/dataguide", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class Metadata_cpJsonDataguide extends Metadata_cpServlet {

    private static final long serialVersionUID = 1L;

    @Inject
    public Metadata_cpJsonDataguide(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        SchemaUtil.processRequest(conn, rqst, resp, log);
    }
}
