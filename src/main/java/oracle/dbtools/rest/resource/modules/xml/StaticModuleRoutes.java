package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The routes of the resource modules that ship with the program.
 */
@Provides
public class StaticModuleRoutes {

	@Inject
	public StaticModuleRoutes(StaticModules modules, StaticAdminModules adminModules,
			StaticCDBOnlyAdminModules cdbOnlyAdminModules) {
		// Checked in this order: common, administration, then container database routes. The first
		// match ends the search.
		add(modules);
		add(adminModules);
		add(cdbOnlyAdminModules);
	}

	/**
	 * @return true when a route of the modules matches the request
	 */
	public boolean matches(HttpServletRequest request) {
		for (RoutePattern route : routes) {
			// A non-null match result means the route matched.
			if (route.matches(request) != null) {
				return true;
			}
		}
		return false;
	}

	private void add(StaticModules modules) {
		for (DispatchMetaData metadata : modules.metadata().dispatchMetaData()) {
			// Only the route patterns, the keys of the routes map, are kept.
			routes.addAll(metadata.routes().keySet());
		}
	}

	private final List<RoutePattern> routes = new ArrayList<>();
}
