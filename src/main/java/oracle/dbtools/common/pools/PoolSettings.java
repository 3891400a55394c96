/*
 * Declares the "db.credentialsSource" configuration setting, typed by the
 * DirectConnectionCredentialsSource enum with POOL as its default and a description taken from the
 * message bundle.
 */
package oracle.dbtools.common.pools;

import jakarta.inject.Named;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class PoolSettings {

    public static final String DIRECT_CONNECTION_CREDENTIALS_SOURCE = "db.credentialsSource";

    @Named(DIRECT_CONNECTION_CREDENTIALS_SOURCE)
    private static final // NOPMD
    ConfigurationSetting _DIRECT_CONNECTION_CREDENTIALS_SOURCE= ConfigurationSetting.setting(
                DirectConnectionCredentialsSource.class
                ,DirectConnectionCredentialsSource.POOL
                ,DbCommonMessages.from("DIRECT_CONNECTION_CREDENTIALS_SOURCE_DESCRIPTION")
              );
}
