package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.BuiltInResources;

/**
 * The built-in resources are those of the resource modules that ship with the program.
 */
@Provides
public class BuiltInResourcesProvider implements BuiltInResources {

	/**
	 * Built-in means any route of the shipped modules matches: the common, administration and
	 * container database sets alike.
	 */
	@Inject
	public BuiltInResourcesProvider(StaticModuleRoutes routes) {
		this.routes = routes;
	}

	@Override
	public boolean isBuiltInResource(HttpServletRequest request) {
		// Container database routes count as built-in even when no container database connection
		// exists.
		return routes.matches(request);
	}

	private final StaticModuleRoutes routes;
}
