/*
 * Supplies the container-database administration modules: the paths listed in the CDB-only
 * manifest, loaded through StaticModules with the same kind of dependency bundle as
 * StaticAdminModules, StaticPrivileges included.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The administration resource modules of container databases that ship with the program.
 */
@Provides
public class StaticCDBOnlyAdminModules extends StaticModules {

	@Inject
	public StaticCDBOnlyAdminModules(Log log, StaticManifests manifests, XMLResourceModules modules,
			PathTemplates pathTemplates, ResourceModulePatterns routes, JDBCDispatchHooks hooks,
			StaticPrivileges privileges, ResourceGenerators generators) {
		// Only the manifest list differs from StaticAdminModules; every other service the modules
		// need is the same injected set.
		super(log, manifests.cdbOnlyAdminModules(),
				new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, privileges, generators));
	}
}
