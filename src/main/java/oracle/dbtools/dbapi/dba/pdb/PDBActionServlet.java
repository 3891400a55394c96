/*
 * Handles actions on one pluggable database named in the path: DELETE goes to the drop handler,
 * and POST goes to the clone, snapshot or unplug handler. The resource-module delegate is asked
 * first, and only the requests it declines reach doDelete or doPost. Both methods gather the
 * parameters into one map of char arrays, writing the path binds last. They then pass that map,
 * the request, the response and sqlDeps to a single handler.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.queryutils.CDBQueryBase;
import oracle.dbtools.dbapi.util.JSONRequestParameters;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Dispatches(@PathTemplate(value = PDBActionServlet.URI, methods = {"GET", "POST", "DELETE" }))
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
public class PDBActionServlet extends CDBQueryBase {

    private final ClonePDBHandler clonePDBHandler;
    private final ResourceModuleDelegate delegate;
    private final DropPDBHandlerImpl dropPDBHandler;
    // Takes clone requests that carry snapshot details, as decided by containSnapshotInfo.
    private final PluggableDbHandler snapshotDbHandler;
    private final JSONRequestParameters jsonParams;
    private final UnplugPDBHandler unplugPDBHandler;
    // Includes a trailing slash; getBinds returns the :pdb_name value under pdb_name.
    public static final String URI = "/database/pdbs/:pdb_name/";

    private static final long serialVersionUID = -3469708270391640636L;

    @Inject
    PDBActionServlet(CDBSQLDependencies sqlDeps, HttpRequests requests, PathTemplates pathTemplates,
            JSONRequestParameters jsonParams, ClonePDBHandler clonePDBHandler,
            PluggableDbHandler snapshotDbHandler, DropPDBHandlerImpl dropPDBHandler,
            UnplugPDBHandler unplugPDBHandler, RoutePatterns routes,
            ResourceModuleDelegates resourceModules) {
        super(sqlDeps, requests, pathTemplates);
        this.jsonParams = jsonParams;
        this.clonePDBHandler = clonePDBHandler;
        this.snapshotDbHandler = snapshotDbHandler;
        this.dropPDBHandler = dropPDBHandler;
        this.unplugPDBHandler = unplugPDBHandler;
        // If the descriptor cannot be read, construction fails with InternalServerException.
        try {
            delegate = resourceModules.using(new String[] {
                    "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml" });
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        // doDelete and doPost run only when the delegate returns false.
        if (!delegate.service(req, resp)) {
            super.service(req, resp);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.getWriter();

        Map<String, char[]> plainProperties = null;
        // Parameters are merged from the body, then the query string, then the path, and each
        // later put overwrites an earlier one; for /database/pdbs/A/?pdb_name=B the handler sees
        // A.
        plainProperties = jsonParams.extractParameters(req);
        Map<String, String[]> requestParams = req.getParameterMap();
        for (String key : requestParams.keySet()) {
            // Only the first value of a repeated query parameter is kept.
            plainProperties.put(key, requestParams.get(key)[0].toCharArray());
        }
        Map<String, Object> uriBinds = super.getBinds(req);
        for (String key : uriBinds.keySet()) {
            plainProperties.put(key, ((String) uriBinds.get(key)).toCharArray());
        }
        dropPDBHandler.handle(req, resp, plainProperties, sqlDeps);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.getWriter();

        Map<String, char[]> plainProperties = null;
        // Only JSON bodies are accepted; the prefix match allows a charset suffix.
        if (req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
            plainProperties = jsonParams.extractParameters(req);
            // method must come from the body, and this check runs before the path binds are added.
            if (!plainProperties.containsKey("method")) {
                throw new BadRequestException(
                        Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                                "MethodRequired", "Invalid request parameters")));
            }
            Map<String, Object> uriBinds = super.getBinds(req);
            for (String key : uriBinds.keySet()) {
                plainProperties.put(key, ((String) uriBinds.get(key)).toCharArray());
            }
            String internalMethod = new String(plainProperties.get("method"));
            // Method names match in any letter case, so CLONE and Unplug are both accepted.
            if ("clone".equalsIgnoreCase(internalMethod)) {
                // A clone that names a snapshot goes to the snapshot handler; a plain clone goes
                // to clonePDBHandler.
                if (containSnapshotInfo(plainProperties)) {
                    snapshotDbHandler.handle(req, resp, plainProperties, sqlDeps);
                } else {
                    clonePDBHandler.handle(req, resp, plainProperties, sqlDeps);
                }
            } else if ("unplug".equalsIgnoreCase(internalMethod)) {
                unplugPDBHandler.handle(req, resp, plainProperties, sqlDeps);
            } else {
                // Any other method value is rejected with MethodInvalid.
                throw new BadRequestException(
                        Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                                "MethodInvalid", "Invalid request parameters")));
            }
        } else {
            throw new UnsupportedMediaTypeException();
        }
    }

    // True when any one of snapshotName, snapshotTimestamp or snapshotScn is non-null; an absent
    // key and a key mapped to null both count as missing.
    private boolean containSnapshotInfo(Map<String, char[]> plainProperties) {
        return plainProperties.get("snapshotName") != null
                || plainProperties.get("snapshotTimestamp") != null
                || plainProperties.get("snapshotScn") != null;
    }

}
