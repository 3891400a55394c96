/*
 * Loads each class-path resource named by the static manifests as an XML resource module and
 * collects them into one module set. The set is built once, in the constructor, and metadata()
 * returns it. The injected constructor bundles its collaborators into the dependencies the set
 * needs, then hands off to the package constructor, which reads the resources in list order.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The resource modules of every request that ship with the program.
 */
@Provides
public class StaticModules {

	@Inject
	public StaticModules(Log log, StaticManifests manifests, XMLResourceModules modules, PathTemplates pathTemplates,
			ResourceModulePatterns routes, JDBCDispatchHooks hooks, StaticPrivileges privileges,
			ResourceGenerators generators) {
		this(log, manifests.modules(),
				new XMLResourceModuleSet.Dependencies(modules, pathTemplates, routes, hooks, privileges, generators));
	}

	StaticModules(Log log, List<String> resources, XMLResourceModuleSet.Dependencies deps) {
		XMLResourceModuleSet.Builder b = new XMLResourceModuleSet.Builder(deps);
		for (String resource : resources) {
			// A resource that is missing or fails with an IOException is logged as severe and
			// skipped, so the set still holds the other modules. Each stream is closed after its
			// resource, whether or not adding it succeeded.
			try (InputStream in = StaticModules.class.getClassLoader().getResourceAsStream(resource)) {
				if (in == null) {
					log.severe("Resource module not found: " + resource);
				} else {
					b.add(in, log);
				}
			} catch (IOException e) {
				log.severe("Unable to read resource module " + resource + ": " + e.getMessage());
			}
		}
		// build is called once, after every listed resource has been tried. An empty resource list
		// yields a set built from no modules.
		this.metadata = b.build();
	}

	public XMLResourceModuleSet metadata() {
		return metadata;
	}

	private final XMLResourceModuleSet metadata;
}
