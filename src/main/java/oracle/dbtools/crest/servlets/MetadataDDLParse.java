/*
 * Reports the design of the tables and views that a posted query uses. doPost passes the request
 * to the inherited handle, which answers 503 without a connection and 500 when a runtime exception
 * escapes. respond leaves reading the body and writing the reply wholly to
 * DMWUtil.osddmw_metadata_ddlparse, which receives the response itself.
 */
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
 * Tables and views used by a query (the body): their design details. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        @PathTemplate(value = "/_sdw/modeler/metadata/ddlparse", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class MetadataDDLParse extends DMWServlet {

    private static final long serialVersionUID = 1L;


    @Inject
    public MetadataDDLParse(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        // No content type is set here, so whatever type the reply carries comes from the callee.
        DMWUtil.osddmw_metadata_ddlparse(conn, rqst, resp, log);
    }
}
