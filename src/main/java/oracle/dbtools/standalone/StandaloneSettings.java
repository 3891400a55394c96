/*
 * Declares the global settings of the standalone web server under the "standalone." prefix and
 * translates between their current keys and older names. Private builder helpers produce each
 * typed ConfigurationSetting with a default and a localized description from StandaloneMessages,
 * and @Named links each field to its key constant. All settings are gathered into one map,
 * returned by settings(). legacySettingName and legacyToCurrentName are plain lookups in two fixed
 * maps built once at class initialization.
 */
package oracle.dbtools.standalone;

import jakarta.inject.Named;

import java.util.Map;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class StandaloneSettings {
	private static final String _PREFIX="standalone.";
	/**
	 * Must stay above _CONTEXT_PATH: it is not a compile-time constant, so declared later it would
	 * still be null when that default is built, giving "/null".
	 */
	private static final String ABBREVIATION=Version.INSTANCE.getProductAbbreviation();	
	@Named(StandaloneSettings.ACCESS_LOG)
	private static final ConfigurationSetting _ACCESS_LOG=setting().description(message(StandaloneMessages.ACCESS_LOG)).build();
	@Named(StandaloneSettings.CONTEXT_PATH)
	private static final ConfigurationSetting _CONTEXT_PATH=setting("/"+ABBREVIATION,StandaloneMessages.CONTEXT_PATH);
	/**
	 * The ${config.url} placeholder is stored as literal text; nothing in this class expands it.
	 */
	@Named(StandaloneSettings.DOC_ROOT)
	private static final ConfigurationSetting _DOC_ROOT=setting("${config.url}/global/doc_root",StandaloneMessages.DOC_ROOT);
	@Named(StandaloneSettings.HTTP_PORT)
	private static final ConfigurationSetting _HTTP_PORT=setting(Integer.valueOf(8080), StandaloneMessages.HTTP_PORT);
	@Named(StandaloneSettings.BIND_HOSTS)
	private static final ConfigurationSetting _BIND_HOSTS=setting("0.0.0.0", StandaloneMessages.BIND_HOSTS);
	@Named(StandaloneSettings.HTTPS_PORT)
	private static final ConfigurationSetting _HTTPS_PORT=setting(Integer.valueOf(8443), StandaloneMessages.HTTPS_PORT);
	@Named(StandaloneSettings.HTTPS_CERT)
	private static final ConfigurationSetting _HTTPS_CERT=setting().description(message(StandaloneMessages.SSL_CERT_PATH)).build();
	@Named(StandaloneSettings.HTTPS_HOST)
	private static final ConfigurationSetting _HTTPS_HOST=setting().description(message(StandaloneMessages.HTTPS_HOSTNAME)).build();
	@Named(StandaloneSettings.HTTPS_KEY)
	private static final ConfigurationSetting _HTTPS_KEY=setting().description(message(StandaloneMessages.SSL_CERT_KEY_PATH)).build();
	@Named(StandaloneSettings.STATIC_CONTEXT_PATH)
	private static final ConfigurationSetting _STATIC_CONTEXT_PATH=setting("/i",StandaloneMessages.IMAGES_CONTEXT_PATH);
	@Named(StandaloneSettings.STATIC_PATH)
	private static final ConfigurationSetting _STATIC_PATH=setting().description(message(StandaloneMessages.APEX_IMAGES)).build();
	@Named(StandaloneSettings.STOP_TIMEOUT)
	private static final ConfigurationSetting _STOP_TIMEOUT=setting(TimeDuration.parse("10s"), StandaloneMessages.STOP_TIMEOUT);
	
	public static final String ACCESS_LOG=_PREFIX+"access.log";
	public static final String CONTEXT_PATH=_PREFIX+"context.path";
	public static final String DOC_ROOT=_PREFIX+"doc.root";
	public static final String HTTP_PORT=_PREFIX+"http.port";
	public static final String BIND_HOSTS=_PREFIX+"binds";
	public static final String SCHEME_DO_NOT_PROMPT=_PREFIX+"scheme.do.not.prompt";
	public static final String HTTPS_PORT=_PREFIX+"https.port";
	public static final String HTTPS_CERT=_PREFIX+"https.cert";
	public static final String HTTPS_HOST=_PREFIX+"https.host";
	public static final String HTTPS_KEY=_PREFIX+"https.cert.key";
	public static final String STATIC_CONTEXT_PATH=_PREFIX+"static.context.path";
	public static final String STATIC_DO_NOT_PROMPT=_PREFIX+"static.do.not.prompt";
	public static final String STATIC_PATH=_PREFIX+"static.path";
	public static final String STOP_TIMEOUT=_PREFIX+"stop.timeout";
	/**
	 * Built after all setting fields, which static initialization fills in textual order.
	 */
	private static final Map<String,ConfigurationSetting> THE_SETTINGS=ConfigurationSetting.settings(StandaloneSettings.class);
	/**
	 * Written as current key, legacy name pairs; several pairs map a name to itself, e.g.
	 * ACCESS_LOG is already "standalone.access.log", while HTTP_PORT maps to "jetty.port".
	 */
	private static final Map<String,String> CURRENT_TO_LEGACY_MAPPING=Maps.toMap(new String[]{
		ACCESS_LOG,"standalone.access.log",
		CONTEXT_PATH,"standalone.context.path",
		DOC_ROOT,"standalone.doc.root",
		HTTP_PORT,"jetty.port",
		BIND_HOSTS,"standalone.binds",
		HTTPS_HOST,"ssl.host",
		HTTPS_PORT,"jetty.secure.port",
		HTTPS_CERT,"ssl.cert",
		HTTPS_KEY,"ssl.cert.key",
		STATIC_CONTEXT_PATH,"standalone.static.context.path",
		STATIC_PATH,"standalone.static.path",
		STOP_TIMEOUT,"standalone.stop.timeout"
	});
	/**
	 * Written as legacy name, current key pairs; the pairs listed current-first (ACCESS_LOG,
	 * CONTEXT_PATH, DOC_ROOT, BIND_HOSTS, STATIC_PATH) hold the same string on both sides, so
	 * their order does not matter.
	 */
	private static final Map<String,String> LEGACY_TO_CURRENT_MAPPING=Maps.toMap(new String[]{
		ACCESS_LOG,"standalone.access.log",
		CONTEXT_PATH,"standalone.context.path",
		DOC_ROOT,"standalone.doc.root",
		"jetty.port",HTTP_PORT,
		BIND_HOSTS,"standalone.binds",
		"jetty.secure.port",HTTPS_PORT,
		"ssl.cert",HTTPS_CERT,
		"ssl.host",HTTPS_HOST,
		"ssl.cert.key",HTTPS_KEY,
		"standalone.static.context.path",STATIC_CONTEXT_PATH,
		STATIC_PATH,"standalone.static.path",
		"standalone.stop.timeout",STOP_TIMEOUT	
	});
	/**
	 * Example: legacySettingName(HTTPS_KEY) gives "ssl.cert.key"; a name without an entry, such as
	 * SCHEME_DO_NOT_PROMPT, finds none.
	 */
	public static final String legacySettingName(String setting){
		return CURRENT_TO_LEGACY_MAPPING.get(setting);
	}
	/**
	 * Example: legacyToCurrentName("jetty.secure.port") gives "standalone.https.port"; a current
	 * name such as "standalone.doc.root" comes back unchanged only because it has an identity
	 * entry.
	 */
	public static final String legacyToCurrentName(String setting){
		return LEGACY_TO_CURRENT_MAPPING.get(setting);
	}
	private static final ConfigurationSetting.Builder setting(){
		return setting(String.class);
	}
	
	private static final <T> ConfigurationSetting.Builder setting(Class<T> type){
		return ConfigurationSetting.setting().type(type).global(true);
	}
	
	/**
	 * The type follows the default's runtime class, e.g. Integer.valueOf(8080) yields Integer and
	 * TimeDuration.parse("10s") yields TimeDuration; a null default keeps String.
	 */
	private static final <T> ConfigurationSetting.Builder setting(T defaultValue){
		return setting().type((defaultValue == null ? String.class : defaultValue.getClass())).defaultValue(defaultValue);
	}
	
	private final static Translatable message(String messageId, Object... arguments){
		return StandaloneMessages.from(messageId, arguments);
	}
	private final static <T> ConfigurationSetting setting(T defaultValue,String messageId,Object... arguments){
		return setting(defaultValue).description(message(messageId, arguments)).build();
	}
	private StandaloneSettings() {
		super();
	}
	
	public final static Map<String,ConfigurationSetting> settings(){
        return THE_SETTINGS;
    }
}
