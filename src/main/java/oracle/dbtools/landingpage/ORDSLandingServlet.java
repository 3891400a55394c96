/*
 * Serves the landing page at /_/landing and its static assets under /_/landing/, with names looked
 * up under the landing-page/ classpath base. Each GET first asks the optional database connection
 * whether it is a CDB, and the answer may be true, false, or null when there is no connection or
 * the query fails. That answer sets a PDB input status and the CSS class given to the OAuth, SDW
 * and APEX cards. Index requests render the localized index.html template and fill its
 * placeholders by plain string replacement; any other matched template goes to the shared resource
 * handler. Feature flags and the gateway mode are read once, at construction.
 */
package oracle.dbtools.landingpage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.util.ServletContextUtil;

/**
 * doGet switches on the template name: "index" renders the page and "resources" falls to the
 * default branch, which serves assets.
 */
@Provides
@Dispatches(
        value = {
                @PathTemplate(
                        name = "resources",
                        value = "/_/landing/:resourcePath*"),
                @PathTemplate(
                        name = "index",
                        value = "/_/landing")})
@NodeMappingSupport(value = NodeMappingPolicy.NOT_ALLOWED)
public class ORDSLandingServlet extends HttpServletBase {
    private final HttpResourceHandler httpResources;
    private final Log log;
    private final Connection conn;
    // Assigned through booleanValue() in the constructor, so the injected flags must be non-null
    // or construction throws NullPointerException.
    private final Boolean sdwEnabled;
    private final Boolean restSqlEnabled;
    // Read once from configuration and may be null; isCdbAndServicesAreDisabled treats null the
    // same as "disabled".
    private final String plsqlGatewayMode;

    private final ResourcesContainer resources;
    private final IOStreams streams;
    private final PathTemplates pathTemplates;
    private final Configuration conf;
    private static final String TEMPLATE_FILENAME = "index.html";
    private static final String DISABLED_CARD_CLASS = "card--disabled";
    private static final String CDB_CARD_CLASS = "card--cdb";

    // Each placeholder is matched as a literal substring of the rendered template, not as a
    // template expression.
    private static final String SDW_CLASS_PLACEHOLDER = "{{SdwCardClass}}";
    private static final String OAUTH_CLASS_PLACEHOLDER = "{{OauthCardClass}}";
    private static final String APEX_CLASS_PLACEHOLDER = "{{ApexCardClass}}";
    private static final String PDB_INPUT_PLACEHOLDER = "{{pdbInputStatus}}";

    private static final String PLSQL_GATEWAY_MODE_DISABLED = "disabled";
    private static final String PLSQL_GATEWAY_MODE_PROXIED = "proxied";
    private static final String PLSQL_GATEWAY_MODE_DIRECT = "direct";

    // PDB_INPUT_OPTIONAL => it could not be determined whether the database is a CDB
    private static final String PDB_INPUT_OPTIONAL = "optional";

    // PDB_INPUT_REQUIRED => the connected database is a CDB
    private static final String PDB_INPUT_REQUIRED = "required";

    // PDB_INPUT_DISABLED => the connected database is not a CDB
    private static final String PDB_INPUT_DISABLED = "disabled";

    // Has no leading slash; it is the base path given to the asset handler.
    public static final String LANDING_PAGE_URI = "_/landing";

    private static final long serialVersionUID = -7142876878758842456L;


    @Inject
    ORDSLandingServlet(
            Log log,
            PathTemplates pathTemplates,
            IOStreams streams,
            ClassLoaderResources classLoaderResources,
            @Named("feature.sdw") Boolean sdwEnabled,
            @Named("restEnabledSql.active") Boolean restSQLEnabled,
            Configuration conf,
            HttpResources httpResources,
            @Optional Connection conn,
            @Optional @Named("db.serviceNameSuffix") String suffix)
    {
        this.log = log;
        this.conn = conn;
        this.pathTemplates = pathTemplates;
        this.streams = streams;
        this.conf = conf;
        this.sdwEnabled = sdwEnabled.booleanValue();
        this.restSqlEnabled = restSQLEnabled.booleanValue();
        this.plsqlGatewayMode = this.conf.get("plsql.gateway.mode");
        // Both the page template and the served assets resolve against this container.
        resources = ResourcesContainer.builder(classLoaderResources).base("landing-page/").build();
        this.httpResources =
                httpResources.serve(resources).basePath(ORDSLandingServlet.LANDING_PAGE_URI).build();

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        Boolean isCdb = null;
        // A SQLException is swallowed and leaves isCdb null, which later reads as "unknown CDB
        // status".
        try {
            if (this.conn != null) {
                isCdb = ServletContextUtil.isCDB(this.conn);
            }
        } catch (SQLException exception) {
        }

        String pdbInput = shouldDisplayPDBInput(isCdb);

        switch (match.name()) {
            case "index":
                // The redirect adds redirect=true, and the parameter check stops the redirected
                // request from redirecting again.
                if (this.isCdbAndServicesAreDisabled(isCdb)) {
                    if (!"true".equalsIgnoreCase(req.getParameter("redirect"))) {
                        try {
                            resp.sendRedirect((req.getRequestURI() + "?redirect=true"));
                            // we don't want the servlet to fail if it cannot redirect!
                        } catch (Exception exception) {
                        }
                    }
                }
                // Requests that are not schema-less get a 404, even after a redirect was sent.
                if (!ServletContextUtil.isSchemaLess(req)) {
                    throw new NotFoundException();
                }
                serveLandingPage(req, resp, pdbInput);
                break;
            default:
                // Every template other than "index" ends up here, and the asset handler resolves
                // the path.
                resource(req, resp);
        }
    }

    // Returns the servlet context path unchanged.
    String getContextPath(HttpServletRequest request) {
        return request.getContextPath();
    }


    private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp, String pdbInput)
            throws IOException {
        // The locale picked from the request chooses which localized variant of the resources is
        // used.
        Localization localization = Localization.choose(req);
        Resources resources = localization.resources(this.resources);
        TashResources templates = new TashResources(this.log, resources);

        TashTemplate landingPage = getLandingPageTemplate(templates, req);
        String replacementClass = "";

        // Known CDB ("required") and unknown ("optional") both set card--cdb on all three cards. A
        // known non-CDB ("disabled") leaves the class empty, so the placeholders are simply
        // removed.
        if (pdbInput.equals(PDB_INPUT_REQUIRED) || pdbInput.equals(PDB_INPUT_OPTIONAL)) {
            replacementClass = CDB_CARD_CLASS;
        }

        String html = landingPage.toString();
        // The status string is put into the page as it is, for example "optional" when there is no
        // connection.
        html = html.replace(PDB_INPUT_PLACEHOLDER, pdbInput);

        html = html.replace(OAUTH_CLASS_PLACEHOLDER, replacementClass);
        html = html.replace(SDW_CLASS_PLACEHOLDER, replacementClass);
        html = html.replace(APEX_CLASS_PLACEHOLDER, replacementClass);

        StringReader htmlReader = new StringReader(html);
        resp.setContentType("text/html");
        // The page is written through the response writer, and the buffer is flushed so the full
        // page is committed before returning.
        this.streams.copy(htmlReader, resp.getWriter());
        resp.flushBuffer();
    }

    private TashTemplate getLandingPageTemplate(TashResources resources, HttpServletRequest req)
            throws IOException {
        TashTemplate landingPageTemplate = resources.template(TEMPLATE_FILENAME);
        return landingPageTemplate;
    }

    private Boolean isCdbAndServicesAreDisabled(Boolean isCdb) {
        // Unknown status counts as a CDB here. For example, with no connection, SDW off and no
        // gateway mode configured, this returns true and the index request is redirected once.
        boolean isCdbInstance = (isCdb == null || Boolean.TRUE.equals(isCdb));
        boolean isPlsqlDisabled =
                (this.plsqlGatewayMode == null
                        || PLSQL_GATEWAY_MODE_DISABLED.equals(this.plsqlGatewayMode));
        return (isCdbInstance && !this.sdwEnabled && isPlsqlDisabled);
    }

    private void resource(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Delegates to the handler built with LANDING_PAGE_URI as its base path.
        this.httpResources.service(req, resp);
    }

    // Maps true to "required", false to "disabled" and null to "optional". The empty initial value
    // is always overwritten.
    private String shouldDisplayPDBInput(Boolean isCdb) {
        String pdbInput = "";
        if (isCdb != null) {
            if (isCdb) {
                pdbInput = PDB_INPUT_REQUIRED;
            } else {
                pdbInput = PDB_INPUT_DISABLED;
            }
        } else {
            pdbInput = PDB_INPUT_OPTIONAL;
        }
        return pdbInput;
    }
}
