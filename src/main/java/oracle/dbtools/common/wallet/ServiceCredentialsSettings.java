package oracle.dbtools.common.wallet;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Credentials needed to access a service, as service description might require
 *
 */
@Provides
public abstract class ServiceCredentialsSettings {

	/**
	 * Password of the administrative database user
	 */
	@Named("db.adminUser.password")
	private static final ConfigurationSetting _ADMIN_PASSWORD = 
			ConfigurationSetting.setting().secure(true)
			.description(CommonMessages.from("SERVICE_CREDENTIAL_ADMIN_PASSWORD"))
			.build();
	/**
	 * Name of the administrative database user
	 */
	@Named("db.adminUser")
	private static final ConfigurationSetting _ADMIN_USER = 
			ConfigurationSetting.setting()
			.description(CommonMessages.from("SERVICE_CREDENTIAL_ADMIN_USERNAME"))
			.build();
	
	/**
	 * Password of the administrative CDB user
	 */
	@Named("db.cdb.adminUser.password")
	private static final ConfigurationSetting _CDB_ADMIN_PASSWORD = 
			ConfigurationSetting.setting().secure(true)
			.description(CommonMessages.from("SERVICE_CREDENTIAL_CDB_ADMIN_PASSWORD"))
			.build();
	/**
	 * Name of the administrative CDB user
	 */
	@Named("db.cdb.adminUser")
	private static final ConfigurationSetting _CDB_ADMIN_USER = 
			ConfigurationSetting.setting()
			.description(CommonMessages.from("SERVICE_CREDENTIAL_CDB_ADMIN_USERNAME"))
			.build();
	
}
