package oracle.dbtools.rest.owa;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.RestServicesMessages;

/**
 * Settings of the PL/SQL web toolkit calls.
 */
@Provides
public abstract class OracleWebAgentSettings {

	/**
	 * When true, the blocks initialising the toolkit are logged.
	 */
	public static final String OWA_TRACE_SQL = "owa.trace.sql";

	/**
	 * Bound by this name to the flag the OracleWebAgent constructor injects; the default false
	 * means no trace builder is made.
	 */
	@Named(OWA_TRACE_SQL)
	private static final ConfigurationSetting _OWA_TRACE_SQL = ConfigurationSetting.setting().type(boolean.class)
			.defaultValue(false).description(RestServicesMessages.from(RestServicesMessages.DESCRIP_OWA_TRACE_SQL))
			.build();
}
