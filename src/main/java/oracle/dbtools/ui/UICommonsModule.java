/*
 * Declares a dependency-injection module, registered under the name held in NAME, that lists the
 * modules it relies on and contributes one type, UIResources, to the container.
 */
package oracle.dbtools.ui;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Provides
@Named(UICommonsModule.NAME)
public class UICommonsModule implements DependencyInjectionModule {
	public static final String NAME = "oracle.dbtools.ui";
	
	/**
	 * Names the modules that must be present alongside this one, covering the common,
	 * configuration, HTTP, RESTful services and entry point modules.
	 */
	public ModuleDependencies dependencies() {
		return DependencyInjectionModule.requires(
			CommonModule.class,
			ConfModule.class,
			HttpModule.class,
            RESTfulServicesModule.class,

			EntryPointModule.class
		);
	}
	
	/**
	 * Only UIResources is contributed, so adding a new injectable class to this package needs an
	 * entry here.
	 */
	public TypeReflections types() {
		return DependencyInjectionModule.types(
			UIResources.class
		);
	}
}
