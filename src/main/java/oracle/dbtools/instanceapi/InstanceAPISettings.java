/*
 * Declares the plugin's configuration settings as private static fields that this class never
 * reads, which is why the unused warnings are suppressed. @Named ties each field to a key from
 * InstanceAPIConstants. The token and header settings are global and undocumented. Their defaults
 * are the environment variable name and the request header name that
 * InstanceTokenAuthorizationConstraint receives. The enable flag is global, defaults to false and
 * has a translatable description.
 */
package oracle.dbtools.instanceapi;

import static oracle.dbtools.instanceapi.InstanceAPIConstants.HEADER_NAME;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.INSTANCE_API_PROPERTY;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.INSTANCE_API_PROPERTY_DEFAULT;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.TOKEN_NAME;
import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class InstanceAPISettings {
  /**
   * Wraps InstanceAPIMessages.from so that the enable setting's description comes from the
   * plugin's message bundle.
   */
  private static final Translatable message(String messageId,
                                            Object... arguments) {
    return InstanceAPIMessages.from(messageId, arguments);
  }

  @SuppressWarnings("unused")
  @Named(TOKEN_NAME)
  private static final ConfigurationSetting _TOKEN_NAME =
    setting("ORDS_INSTANCE_AUTH_TOKEN")
    .modify()
    .global(true)
    .status(ConfigurationStatus.UNDOCUMENTED)
    .build();

  @SuppressWarnings("unused")
  @Named(HEADER_NAME)
  private static final ConfigurationSetting _HEADER_NAME =
    setting("X-ORDS-Instance-Auth-Token")
    .modify()
    .global(true)
    .status(ConfigurationStatus.UNDOCUMENTED)
    .build();
    @SuppressWarnings("unused")
    @Named(INSTANCE_API_PROPERTY)
    private static final
    ConfigurationSetting INSTANCE_API_ENABLED =
            setting(INSTANCE_API_PROPERTY_DEFAULT, message(InstanceAPIMessages.INSTANCE_API_PROPERTY))
                    .modify().global(true).build();
}
