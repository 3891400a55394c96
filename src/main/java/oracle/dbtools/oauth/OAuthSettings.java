/*
 * Declares two global configuration settings for OAuth token lifetimes. Each is typed as
 * TimeDuration, marked undocumented, and registered under the key strings REFRESH_TOKEN_LIFETIME
 * and TOKEN_LIFETIME.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * OAuth settings
 */
@Provides
public abstract class OAuthSettings {
  /**
   * One hour; set as the default only for the access token lifetime.
   */
  public static final TimeDuration DEFAULT_TOKEN_LIFETIME = new TimeDuration(1l, TimeUnit.HOURS);
  public static final String REFRESH_TOKEN_LIFETIME = "security.oauth.refreshLifetime"; //$NON-NLS-1$
  public static final String TOKEN_LIFETIME = "security.oauth.tokenLifetime"; //$NON-NLS-1$
  
  /**
   * No default value is set here, unlike the token lifetime setting below.
   */
  @Named(REFRESH_TOKEN_LIFETIME)
  private static final ConfigurationSetting _REFRESH_TOKEN_LIFTIME = ConfigurationSetting //
                  .setting() //
                  .global(true) //
                  .type(TimeDuration.class) //
                  .status(ConfigurationStatus.UNDOCUMENTED) //
                  .build();
  
  @Named(TOKEN_LIFETIME)
  private static final ConfigurationSetting _TOKEN_LIFETIME = ConfigurationSetting //
                  .setting() //
                  .global(true) //
                  .type(TimeDuration.class) //
                  .defaultValue(DEFAULT_TOKEN_LIFETIME) //
                  .status(ConfigurationStatus.UNDOCUMENTED) //
                  .build();
}
