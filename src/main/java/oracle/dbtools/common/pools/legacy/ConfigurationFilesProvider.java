/*
 * Injectable counterpart of the file-backed configuration store, published as both Configurations
 * and MutableConfigurations; its constructor takes the log, the @Named("conf-folder") path and
 * DataSourceConfigurationUpdates from injection and passes them unchanged to
 * ConfigurationFilesBase.
 */
package oracle.dbtools.common.pools.legacy;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(
    {
     Configurations.class
    ,MutableConfigurations.class
    }
)
public class ConfigurationFilesProvider extends ConfigurationFilesBase
{
    @Inject
    public ConfigurationFilesProvider(final Log log, // NOPMD
                                      @Named("conf-folder") final Path configurationFolder,
                                      DataSourceConfigurationUpdates confs
    )
    {
        super(log, configurationFolder, confs);
    }
}
