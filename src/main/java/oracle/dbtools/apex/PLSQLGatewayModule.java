/*
 * Tells the container which four modules must be present for the gateway to work and which four
 * types it offers for injection: ModApex, ModApexSettings, OWAProcedures and
 * ValidatedProceduresCache.
 */
package oracle.dbtools.apex;

import jakarta.inject.Named;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the PL/SQL gateway with the dependency injection container under NAME: the gateway
 * servlet, its settings and its caches.
 */
@Provides
@Named(PLSQLGatewayModule.NAME)
public class PLSQLGatewayModule implements DependencyInjectionModule {
	public static final String NAME = "oracle.dbtools.apex";

	@Override
	public ModuleDependencies dependencies() {
		// These modules are the ones the types below rely on; leaving one out makes the container
		// start the gateway without the bindings it needs.
		return DependencyInjectionModule.requires(
				CommonModule.class,
				ConfModule.class,
				HttpModule.class,
				JDBCCommonModule.class);
	}

	@Override
	public TypeReflections types() {
		return DependencyInjectionModule.types(
				ModApex.class,
				ModApexSettings.class,
				OWAProcedures.class,
				ValidatedProceduresCache.class);
	}
}
