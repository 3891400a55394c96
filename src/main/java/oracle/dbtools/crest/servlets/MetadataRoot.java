/*
 * Answers the entry point of the metadata services with a JSON document of links that
 * SchemaUtil.getMetadataDirects builds from the request's base URL. respond never touches the
 * connection, but it still runs through the inherited handle, so the reply is 503 whenever no
 * connection was injected.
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
 * The entry of the metadata services: links to the schemas, tablespaces and directories. Needs the feature.sdw setting.
 */
@Provides(HttpServlet.class)
@Dispatches({
        // Routed both with and without the trailing slash; base removes the slash so both forms
        // give the same links.
        @PathTemplate(value = "/_sdw/modeler/metadata/", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
        @PathTemplate(value = "/_sdw/modeler/metadata", methods = "GET", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@EnabledBy("feature.sdw")
public class MetadataRoot extends DMWServlet {

    private static final long serialVersionUID = 1L;


    @Inject
    public MetadataRoot(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    void respond(HttpServletRequest rqst, HttpServletResponse resp) throws IOException {
        resp.setContentType(DMWUtil.CT_JSON_UTF8);
        resp.getWriter().print(SchemaUtil.getMetadataDirects(base(rqst), log));
    }

    /**
     * The request's URL without a trailing slash: the base of the links of the reply.
     */
    private static String base(HttpServletRequest rqst) {
        // For example, a request for /_sdw/modeler/metadata/ gets the same base as one for
        // /_sdw/modeler/metadata. The query string is not part of getRequestURL, so it never
        // reaches the links.
        String url = rqst.getRequestURL().toString();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
