/*
 * Registers an undocumented integer configuration setting, db.batchload.errorsMax, with a default
 * of 100. BatchLoadingProvider receives its value through the matching @Named name and seeds each
 * batch load builder with it.
 */
package oracle.dbtools.common.jdbc.batch;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class BatchLoadSettings {

	public static final String DB_BATCH_LOAD_ERRORS_MAX = "db.batchload.errorsMax";
	public static final int DB_BATCH_LOAD_ERRORS_MAX_DEFAULT = 100;

	@Named(DB_BATCH_LOAD_ERRORS_MAX)
	private static final ConfigurationSetting _DB_BATCH_LOAD_ERRORS_MAX = ConfigurationSetting.setting().defaultValue(DB_BATCH_LOAD_ERRORS_MAX_DEFAULT).type(int.class)
			.status(ConfigurationStatus.UNDOCUMENTED)
			.build();

}
