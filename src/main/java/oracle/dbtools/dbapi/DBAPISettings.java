package oracle.dbtools.dbapi;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class DBAPISettings {

	/**
	 * Setting to enable or disable the DBAPI (disabled by default)
	 */

	@Named("database.api.enabled")
	private static final ConfigurationSetting _DBAPI_ENABLED = ConfigurationSetting.setting(false, DBAPIMessages.from("DescripFeatureDBAPI"))
															.modify()
															.global(true)
															.build();
	/**
	 * Setting to prohibit or allow access to the DBAPI management services (not disabled by default)
	 */
	@Named("database.api.management.services.disabled")
	private static final ConfigurationSetting _DISABLE_MGMT_SRV = ConfigurationSetting.setting(false, DBAPIMessages.from("DescripDisableDBAPIAdmin"))
															.modify()
															.global(true)
															.build();	

}
