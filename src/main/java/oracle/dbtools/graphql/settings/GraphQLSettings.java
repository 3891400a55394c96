/*
 * Declares the GraphQL configuration keys, their defaults, and the setting descriptors registered
 * under those keys. The settings cover metadata cache expiry after access and after write, maximum
 * nesting depth, and the feature level. The private constructor together with all-static members
 * means no instance is ever made. Each @Named private field ties a key constant to its default and
 * to a translated description looked up by message id.
 */
package oracle.dbtools.graphql.settings;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.graphql.GraphQLMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class GraphQLSettings {

	private GraphQLSettings() {
	}
	
	/**
	 * Wraps GraphQLMessages.from so that every descriptor below gets its description text from the
	 * same message catalog.
	 */
	private static final Translatable message(String messageId, Object... arguments) {
		return GraphQLMessages.from(messageId, arguments);
	}

	public static final String GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS = "cache.metadata.graphql.expireAfterAccess";
	/**
	 * Access expiry defaults to 1 minute, shorter than the 2-minute write expiry below.
	 */
	public static final TimeDuration GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS_DEFAULT = new TimeDuration(1,
			TimeUnit.MINUTES);
	
	public static final String GRAPHQL_CACHE_EXPIRE_AFTER_WRITE = "cache.metadata.graphql.expireAfterWrite";
	public static final TimeDuration GRAPHQL_CACHE_EXPIRE_AFTER_WRITE_DEFAULT = new TimeDuration(2,
			TimeUnit.MINUTES);
	
	public static final String GRAPHQL_MAX_NESTING_DEPTH = "feature.grahpql.max.nesting.depth";
	public static final int GRAPHQL_MAX_NESTING_DEPTH_DEFAULT = 5;

	public static final String GRAPHQL_CONFIGURATION_LEVEL = "feature.graphql";
	public static final GraphQLConfigurationLevel GRAPHQL_CONFIGURATION_LEVEL_DEFAULT = GraphQLConfigurationLevel.ENABLED;

	@Named(GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS)
	private static final ConfigurationSetting _GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS = ConfigurationSetting.setting(GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS_DEFAULT,
			message("GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS"));
	
	@Named(GRAPHQL_CACHE_EXPIRE_AFTER_WRITE)
	private static final ConfigurationSetting _GRAPHQL_CACHE_EXPIRE_AFTER_WRITE = ConfigurationSetting.setting(GRAPHQL_CACHE_EXPIRE_AFTER_WRITE_DEFAULT,
			message("GRAPHQL_CACHE_EXPIRE_AFTER_WRITE"));
	
	@Named(GRAPHQL_MAX_NESTING_DEPTH)
	private static final ConfigurationSetting _GRAPHQL_MAX_NESTING_DEPTH = ConfigurationSetting.setting(
			GRAPHQL_MAX_NESTING_DEPTH_DEFAULT, message("GRAPHQL_MAX_NESTING_DEPTH_DESCRIPTION"));
	
	@Named(GRAPHQL_CONFIGURATION_LEVEL)
	private static final ConfigurationSetting _GRAPHQL_CONFIGURATION_LEVEL = ConfigurationSetting.setting(
			GraphQLConfigurationLevel.class,
			GRAPHQL_CONFIGURATION_LEVEL_DEFAULT, message("GRAPHQL_CONFIGURATION_LEVEL_DESCRIPTION"));
}
