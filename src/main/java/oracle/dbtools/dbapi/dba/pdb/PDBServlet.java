/*
 * Handles POST on the pluggable-database collection path, with the resource-module delegate asked
 * first. A JSON body whose method is create goes to the create handler, and one whose method is
 * plug goes to the plug handler. Each handler receives the parameter map, the request, the
 * response and sqlDeps. No path binds are merged, because the collection URI has no placeholder.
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
import oracle.dbtools.plugin.api.http.annotations.RemovedSince;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Dispatches(@PathTemplate(value = PDBServlet.URI, methods = {"GET", "POST"}))
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@RemovedSince("24.1.0")
public class PDBServlet extends CDBQueryBase {
	private final CreatePDBHandler createPDBHandler;
    private final ResourceModuleDelegate delegate;
    private final JSONRequestParameters jsonParams;
    private final PlugPDBHandler plugPDBHandler;
	    
    // The collection path, with a trailing slash and no placeholder, so getBinds adds nothing
    // here.
    public final static String URI = "/database/pdbs/";
	private static final long serialVersionUID = -2263472332768823180L;
    
    
    @Inject
    PDBServlet(CDBSQLDependencies sqlDeps, HttpRequests requests, PathTemplates pathTemplates,
			JSONRequestParameters jsonParams, CreatePDBHandler createPDBHandler, PlugPDBHandler plugPDBHandler, RoutePatterns routes, ResourceModuleDelegates resourceModules) {
        super(sqlDeps, requests, pathTemplates);
        this.jsonParams = jsonParams;
        this.createPDBHandler = createPDBHandler;
        this.plugPDBHandler = plugPDBHandler;
        // If the descriptor cannot be read, construction fails with InternalServerException.
        try {
            delegate = resourceModules.using(new String[]{ "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml"});
        } catch (IOException e) {
            throw new InternalServerException(e);
        }

    }
    
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        // doPost runs only for requests the delegate declines.
        if (!delegate.service(req ,resp)) {
            super.service(req, resp);
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	resp.getWriter();
        
    	Map<String, char[]> plainProperties = null;
        // The prefix match accepts the JSON media type with or without parameters; other types end
        // in UnsupportedMediaTypeException.
        if (req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
            plainProperties = jsonParams.extractParameters(req);
            // The body must carry method; without it the request fails with MethodRequired.
            if (!plainProperties.containsKey("method")) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "MethodRequired", "Invalid request parameters")));
            }
                        
            String internalMethod = new String(plainProperties.get("method"));
            
            // Matching ignores letter case, so Create and PLUG are accepted.
            if ("create".equalsIgnoreCase(internalMethod)) {
            	createPDBHandler.handle(req, resp, plainProperties, sqlDeps);
            } else if ("plug".equalsIgnoreCase(internalMethod)) {
            	plugPDBHandler.handle(req, resp, plainProperties, sqlDeps);
            } else {
            	// Any value other than create or plug is rejected with MethodInvalid.
            	throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "MethodInvalid", "Invalid request parameters")));
            }
        } else {
            throw new UnsupportedMediaTypeException();
        }
      
    }
       
}
