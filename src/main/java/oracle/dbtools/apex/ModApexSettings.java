/*
 * Declares the configuration keys, default values and setting definitions for this module. Each
 * key is a public string constant, and a private static ConfigurationSetting field names that same
 * constant in its @Named annotation. Each field is built with ConfigurationSetting's fluent
 * builder from a default value and a description resolved through ApexMessages, and some also set
 * global(true) or UNDOCUMENTED status. The default constants sit beside the definitions so they
 * match what each setting declares. The class is abstract and holds no instance members, so its
 * only content is this static table.
 */
package oracle.dbtools.apex;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class ModApexSettings {
	/**
	 * Delegates to ApexMessages.from, passing the message id and arguments through unchanged; some
	 * definitions below call ApexMessages.from directly instead.
	 */
	private static final Translatable message(String messageId, Object... arguments) {
		return ApexMessages.from(messageId, arguments);
	}

	public static final String CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL = "cache.expireAfterAccessOWAJDBCURL";
	public static final String CACHE_EXPIRE_AFTER_WRITE_PROCEDURE = "cache.expireAfterWriteProcedure";
	public static final String CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE = "cache.expireAfterAccessProcedure";

	public static final String CACHE_MAX_OWA_JDBC_URL = "cache.maxOWAJDBCURL";

	public static final String CACHE_MAX_OWA_PROCEDURE = "cache.maxOWAProcedures";

	public static final String SECURITY_DISABLEDEFAULTEXCLUSIONLIST = "security.disableDefaultExclusionList";

	public static final String SECURITY_REQUESTAUTHENTICATIONFUNCTION = "security.requestAuthenticationFunction";
	public static final String SECURITY_EXCLUSIONLIST = "security.exclusionList";
	public static final String SECURITY_INCLUSIONLIST = "security.inclusionList";

	public static final String MAX_VALIDATED_PROCEDURES = "security.maxEntries";
	public static final String VALIDATED_PROCEDURES_EXPIRATION = "security.validationCacheExpiration";
	public static final String VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS = "security.validationCacheExpireAfterAccess";

	public static final String MISC_DEFAULTPAGE = "misc.defaultPage";

	public static final String VALIDATION_FUNCTION = "security.requestValidationFunction";
	public static final String VALIDATION_FUNCTION_TYPE = "security.validationFunctionType";

	public static final String PROCEDURE_PREPROCESS = "procedure.preProcess";
	public static final String PROCEDURE_POSTPROCESS = "procedure.postProcess";

	/**
	 * Default for the JDBC URL cache access expiry: 30 minutes, built as a TimeDuration with
	 * TimeUnit.MINUTES.
	 */
	public static final TimeDuration _DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE = new TimeDuration(30L, TimeUnit.MINUTES);

	/**
	 * The procedure cache's write expiry defaults to TimeDuration.disabled(), while its access
	 * expiry defaults to 120 minutes, so by default only the access expiry is given a duration.
	 */
	public static final TimeDuration _DEFAULT_EXPIRE_AFTER_WRITE_PROCEDURE_CACHE = TimeDuration.disabled();
	public static final TimeDuration _DEFAULT_EXPIRE_AFTER_ACCESS_PROCEDURE_CACHE = new TimeDuration(120L, TimeUnit.MINUTES);

	/**
	 * Unlike the cache defaults, these three are private, so only the definitions in this class
	 * can see them; 2000 is the default for security.maxEntries.
	 */
	private static final int _DEFAULT_MAXENTRIES = 2000;
	private static final TimeDuration _DEFAULT_VALIDATED_PROCEDURES_EXPIRATION = TimeDuration.disabled();
	private static final TimeDuration _DEFAULT_VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS = new TimeDuration(120L,
			TimeUnit.MINUTES);

	/**
	 * Default entry limits: 10000 for cache.maxOWAJDBCURL and 1000 for cache.maxOWAProcedures.
	 */
	public static final int _DEFAULT_MAX_OWA_JDBC_URL_CACHE = 10000;
	public static final int _DEFAULT_MAX_OWA_PROCEDURE_CACHE = 1000;

	public static final String _DEFAULT_MISC_DEFAULTPAGE = "apex";

	public static final String _DEFAULT_VALIDATION_FUNCTION_TYPE = "plsql";

	/**
	 * Each cache setting is built with modify().global(true) and UNDOCUMENTED status. The security
	 * settings further down use a translated description instead of a status.
	 */
	@Named(CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL)
	private static final ConfigurationSetting _CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL = ConfigurationSetting
			.setting(_DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(CACHE_MAX_OWA_JDBC_URL)
	private static final ConfigurationSetting _CACHE_MAX_OWA_JDBC_URL = ConfigurationSetting
			.setting(_DEFAULT_MAX_OWA_JDBC_URL_CACHE).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(CACHE_EXPIRE_AFTER_WRITE_PROCEDURE)
	private static final ConfigurationSetting _CACHE_EXPIRE_AFTER_WRITE_PROCEDURE = ConfigurationSetting
			.setting(_DEFAULT_EXPIRE_AFTER_WRITE_PROCEDURE_CACHE).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE)
	private static final ConfigurationSetting _CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE = ConfigurationSetting
			.setting(_DEFAULT_EXPIRE_AFTER_ACCESS_PROCEDURE_CACHE).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(CACHE_MAX_OWA_PROCEDURE)
	private static final ConfigurationSetting _CACHE_MAX_OWA_PROCEDURE = ConfigurationSetting
			.setting(_DEFAULT_MAX_OWA_PROCEDURE_CACHE).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	/**
	 * A boolean default of false passed to setting(...); this definition is not marked global.
	 */
	@Named(SECURITY_DISABLEDEFAULTEXCLUSIONLIST)
	private static final ConfigurationSetting _SECURITY_DISABLEDEFAULTEXCLUSIONLIST = ConfigurationSetting
			.setting(false).modify()
			.description(ApexMessages.from("SECURITY_DISABLEDEFAULTEXCLUSIONLIST_DESCRIPTION")).build();

	/**
	 * The no-argument setting() form declares no default value, so this key and the list keys
	 * after it carry only a description.
	 */
	@Named(SECURITY_REQUESTAUTHENTICATIONFUNCTION)
	private static final ConfigurationSetting _SECURITY_REQUESTAUTHENTICATIONFUNCTION = ConfigurationSetting.setting()
			.description(ApexMessages.from("SECURITY_REQUESTAUTHENTICATIONFUNCTION_DESCRIPTION")).build();

	@Named(SECURITY_EXCLUSIONLIST)
	private static final ConfigurationSetting _SECURITY_EXCLUSIONLIST = ConfigurationSetting.setting()
			.description(ApexMessages.from("SECURITY_EXCLUSIONLIST_DESCRIPTION")).build();

	@Named(SECURITY_INCLUSIONLIST)
	private static final ConfigurationSetting _SECURITY_INCLUSIONLIST = ConfigurationSetting.setting()
			.description(ApexMessages.from("SECURITY_INCLUSIONLIST_DESCRIPTION")).build();

	@Named(MAX_VALIDATED_PROCEDURES)
	private static final ConfigurationSetting _MAX_VALIDATED_PROCEDURES = ConfigurationSetting.setting(_DEFAULT_MAXENTRIES).modify()
			.global(true).description(ApexMessages.from("MAX_ENTRIES_DESCRIPTION")).build();

	/**
	 * Validation cache expiry defaults to disabled, while the after-access expiry below defaults
	 * to 120 minutes.
	 */
	@Named(VALIDATED_PROCEDURES_EXPIRATION)
	private static final ConfigurationSetting _VALIDATED_PROCEDURES_EXPIRATION = ConfigurationSetting
			.setting(_DEFAULT_VALIDATED_PROCEDURES_EXPIRATION).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS)
	private static final ConfigurationSetting _VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS = ConfigurationSetting
			.setting(_DEFAULT_VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS).modify().global(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	/**
	 * The two-argument setting(default, description) form returns the setting without a builder
	 * chain or build() call; the default page is "apex".
	 */
	@Named(MISC_DEFAULTPAGE)
	private static final ConfigurationSetting _MISC_DEFAULTPAGE = ConfigurationSetting
			.setting(_DEFAULT_MISC_DEFAULTPAGE, message("MISC_DEFAULTPAGE_DESCRIPTION"));

	@Named(VALIDATION_FUNCTION)
	private static final ConfigurationSetting _VALIDATION_FUNCTION = ConfigurationSetting.setting()
			.description(message("VALIDATION_FUNCTION_DESCRIPTION")).build();

	/**
	 * Default validation function type is "plsql", given the same way as the default page.
	 */
	@Named(VALIDATION_FUNCTION_TYPE)
	private static final ConfigurationSetting _VALIDATION_FUNCTION_TYPE = ConfigurationSetting
			.setting(_DEFAULT_VALIDATION_FUNCTION_TYPE, message("VALIDATION_FUNCTION_TYPE_DESCRIPTION"));

	@Named(PROCEDURE_PREPROCESS)
	private static final ConfigurationSetting _PROCEDURE_PREPROCESS = ConfigurationSetting.setting()
			.description(message("PROCEDURE_PREPROCESS_DESCRIPTION")).build();

	@Named(PROCEDURE_POSTPROCESS)
	private static final ConfigurationSetting _PROCEDURE_POSTPROCESS = ConfigurationSetting.setting()
			.description(message("PROCEDURE_POSTPROCESS_DESCRIPTION")).build();

	/**
	 * The three ICAP keys are written as literal strings, not constants. Any code that reads them
	 * must repeat these exact strings. All three are global and declare no default.
	 */
	@Named("icap.port")
	private static final ConfigurationSetting _ICAP_PORT = ConfigurationSetting.setting().global(true)
			.description(ApexMessages.from("ICAP_PORT_DESCRIPTION")).build();

	@Named("icap.server")
	private static final ConfigurationSetting _ICAP_SERVER = ConfigurationSetting.setting().global(true)
			.description(ApexMessages.from("ICAP_SERVER_DESCRIPTION")).build();

	@Named("icap.secure.port")
	private static final ConfigurationSetting _ICAP_SECURE_PORT = ConfigurationSetting.setting().global(true)
			.description(ApexMessages.from("ICAP_SECURE_PORT_DESCRIPTION")).build();

}
