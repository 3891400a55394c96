package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;

/**
 * Makes delegates serving requests by XML resource modules that ship with the program, the modules
 * of the database API's servlets, under that API's versioned paths.
 */
@Provides
public class ResourceModuleDelegates {

	@Inject
	public ResourceModuleDelegates(Log log, DispatchableServletDependencies deps, XMLResourceModules modules,
			PathTemplates pathTemplates, ResourceModulePatterns routes, JDBCDispatchHooks hooks,
			ResourceGenerators generators, APIDescriptions apis) {
		this.apis = apis;
		this.log = log;
		this.deps = deps;
		this.generators = generators;
		// Built once and shared by every delegate that using() makes.
		this.moduleDeps = new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, null,
				generators);
	}

	/**
	 * @param resources the paths of the modules on the class path
	 * @return the delegate serving the requests that match the modules
	 * @throws IOException if a module is missing or cannot be read
	 */
	public ResourceModuleDelegate using(String... resources) throws IOException {
		XMLResourceModuleSet.Builder modules = new XMLResourceModuleSet.Builder(moduleDeps);
		for (String resource : resources) {
			// ClassLoader resource names take no leading slash, so "/m.xml" and "m.xml" find the
			// same resource.
			ClassLoader loader = getClass().getClassLoader();
			try (InputStream in = loader.getResourceAsStream(resource.startsWith("/") ? resource.substring(1) : resource)) {
				// getResourceAsStream gives null for a missing resource. The path is named in the
				// exception so the module can be found.
				if (in == null) {
					throw new IOException("Resource module not found: " + resource);
				}
				// Every module is added under the database API's description, whatever its path.
				modules.add(apis.api(DATABASE_API), in, log);
			}
		}
		// The dispatcher is built once here and reused for every request the delegate serves.
		final DispatchableServlet dispatcher = modules.build().dispatcher(deps, generators);
		return new ResourceModuleDelegate() {
			@Override
			public boolean service(ServletRequest request, ServletResponse response)
					throws ServletException, IOException {
				// Scored once. The same score is handed to service, so the match is not worked out
				// again.
				DispatchScore score = dispatcher.canDispatch(request);
				// A path of the modules that none handles for this method is left to the servlet
				if (!score.isMatch() || score instanceof AllowedMethodsScore) {
					return false;
				}
				// the module's score replaces the servlet's, which the request holds as its own attribute
				dispatcher.service(score, deps.requests().modify(request).addAttribute(DISPATCH_SCORE, score).build(), response);
				return true;
			}
		};
	}

	/**
	 * The request attribute that holds the dispatch score.
	 */
	static final String DISPATCH_SCORE = "oracle.dbtools.http.servlet.dispatch.score";
	private static final String DATABASE_API = "ords-db-api";

	private final APIDescriptions apis;
	private final DispatchableServletDependencies deps;
	private final ResourceGenerators generators;
	private final Log log;
	private final XMLResourceModuleSet.Dependencies moduleDeps;
}
