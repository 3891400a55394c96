/*
 * Declares the injection module named oracle.dbtools.json. It requires the common module, and it
 * registers the JSON object provider, the stream provider and the settings class as the types this
 * module contributes.
 */
package oracle.dbtools.json;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@SuppressWarnings("javadoc")
@Provides
@Named("oracle.dbtools.json")
public class JSONModule implements DependencyInjectionModule {

    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class);
    }

	/**
	 * The name of this module, or simply {@code oracle.dbtools.json}.
	 */
	public static final String NAME = "oracle.dbtools.json";
	
	@Override
    public TypeReflections types() {
        // Only these three types are offered from this module for discovery.
        return DependencyInjectionModule.types(JSONObjectsProvider.class, JSONStreamsProvider.class, JSONSettings.class);
    }
}
