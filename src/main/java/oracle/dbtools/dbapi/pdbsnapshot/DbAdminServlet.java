/*
 * Base servlet for PDB admin endpoints. Each request goes first to a resource module and falls
 * back to normal HttpServlet method dispatch. The constructor builds that module from the XML
 * resource path the subclass returns. service offers only GET requests to the module, and sends
 * all other methods, plus any GET the module declines, to doGet, doPost and the rest. Subclasses
 * run SQL through executeQuery on the shared SQLDependencies connection, which turns a failed
 * script into a 400 error.
 */
package oracle.dbtools.dbapi.pdbsnapshot;

import static oracle.dbtools.http.errors.Reason.reason;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.SQLDependencies;

public abstract class DbAdminServlet extends HttpServlet {
    private static final String JSON_CONTENT_TYPE = ContentTypes.JSON.mediaType();
    private static final long serialVersionUID = -4722026060651993938L;
    /**
     * Built once in the constructor and then used for every GET request.
     */
    public final ResourceModuleDelegate delegate;
    protected final SQLDependencies sqlDeps;
    protected final PathTemplates pathTemplates;

    public DbAdminServlet(
            PathTemplates pathTemplates,
            SQLDependencies sqlDeps,
            ResourceModuleDelegates resourceModules
    ) {
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;

        try {
            // getXMLResources runs during this constructor, before any subclass field initialisers
            // have run, so an implementation must not depend on them.
            delegate = resourceModules.using(getXMLResources());
        } catch (IOException e) {
            // A failure while loading the resources is rethrown unchecked as an internal server
            // error, so the servlet cannot be constructed without its resource module.
            throw new InternalServerException(e, new Reason[0]);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (!(req instanceof HttpServletRequest)) {
            throw new ServletException("non-HTTP request or response");
        }

        HttpServletRequest request = (HttpServletRequest) req;

        // GET requests are first offered to the resource module; anything else goes to the servlet
        boolean isDelegatedToResourceModule =
                request.getMethod().equals("GET")
                && delegate.service(req, resp);
        // A false result from delegate.service means the module did not handle the GET, so it
        // still reaches doGet.
        if (!isDelegatedToResourceModule) {
            super.service(req, resp);
        }
    }

    protected void executeQuery(HttpServletResponse httpResponse, String query) throws IOException {
        // first() is the success flag and second() is the message used as the error reason.
        Pair<Boolean, String> result = SQLScripts.executeWithResponse(sqlDeps.conn, query);
        if (!result.first()) {
            // The JSON content type and the 400 status are set on the response before the
            // exception is thrown, so the response already carries them as the exception
            // propagates.
            httpResponse.setContentType(JSON_CONTENT_TYPE);
            httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new BadRequestException(
                    reason(
                            "request",
                            new TranslatableMessage(result.second())
                    )
            );
        }
    }

    /**
     * Returns the resource path passed to ResourceModuleDelegates.using. It is called from the
     * constructor.
     */
    protected abstract String getXMLResources();
}
