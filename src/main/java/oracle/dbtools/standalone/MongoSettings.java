/*
 * Declares the global settings of the Mongo listener, each built once in a static field from a
 * default value and a localized description, and returns them together as one map. The @Named
 * annotation on each field ties it to its public key string, and every key starts with "mongo.",
 * so mongo.port carries the 27017 default. The private helpers chain onto one builder: setting()
 * starts a global String setting, setting(T) retypes it to the default's class, and setting(T, id,
 * args) adds the description and builds.
 */
package oracle.dbtools.standalone;

import jakarta.inject.Named;

import java.util.Map;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class MongoSettings {
	private static final String _PREFIX="mongo.";	
	@Named(MongoSettings.MONGO_ACCESS_LOG)
	private static final ConfigurationSetting _MONGO_ACCESS_LOG=setting().description(message(StandaloneMessages.MONGO_ACCESS_LOG)).build();
	@Named(MongoSettings.MONGO_ENABLED)
	private static final ConfigurationSetting _MONGO_ENABLED=setting(Boolean.FALSE, StandaloneMessages.MONGO_ENABLED);
	@Named(MongoSettings.MONGO_HOST)
	private static final ConfigurationSetting _MONGO_HOST=setting("0.0.0.0", StandaloneMessages.MONGO_HOST);
	@Named(MongoSettings.MONGO_IDLE_TIMEOUT)
	private static final ConfigurationSetting _MONGO_IDLE_TIMEOUT=setting(TimeDuration.parse("30m"), StandaloneMessages.MONGO_IDLE_TIMEOUT);
	@Named(MongoSettings.MONGO_OP_TIMEOUT)
	private static final ConfigurationSetting _MONGO_OP_TIMEOUT=setting(TimeDuration.parse("10m"), StandaloneMessages.MONGO_OP_TIMEOUT);
	@Named(MongoSettings.MONGO_PORT)
	private static final ConfigurationSetting _MONGO_PORT=setting(Integer.valueOf(27017), StandaloneMessages.MONGO_PORT);
	public static final String MONGO_ACCESS_LOG=_PREFIX+"access.log";
	public static final String MONGO_ENABLED=_PREFIX+"enabled";
	public static final String MONGO_HOST=_PREFIX+"host";
	public static final String MONGO_PORT=_PREFIX+"port";
	public static final String MONGO_IDLE_TIMEOUT=_PREFIX+"idle.timeout";
	public static final String MONGO_OP_TIMEOUT=_PREFIX+"op.timeout";
	/**
	 * Declared after every setting field because static fields initialize in textual order; placed
	 * above them, those fields would still be null when the class is handed to
	 * ConfigurationSetting.settings.
	 */
	private static final Map<String,ConfigurationSetting> THE_SETTINGS=ConfigurationSetting.settings(MongoSettings.class);
	private static final ConfigurationSetting.Builder setting(){
		return setting(String.class);
	}
	private static final <T> ConfigurationSetting.Builder setting(Class<T> type){
		return ConfigurationSetting.setting().type(type).global(true);
	}
	/**
	 * The later type(...) call uses the default's runtime class, e.g. Integer.valueOf(27017) gives
	 * Integer and TimeDuration.parse("30m") gives TimeDuration; a null default keeps String.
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
	private MongoSettings() {
		super();
	}
	public final static Map<String,ConfigurationSetting> settings(){
        return THE_SETTINGS;
    }
}
