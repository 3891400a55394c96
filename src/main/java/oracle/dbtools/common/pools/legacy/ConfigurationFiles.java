/*
 * Keeps a single process-wide ConfigurationsProvider that forwards every read, update and teardown
 * to a ConfigurationFilesBase created in setup(). Until setup() runs, each forwarding call goes
 * through target() and throws IllegalStateException. setup() needs a Path bound with
 * @Named("conf-folder"), a Log and DataSourceConfigurationUpdates from the given scope, and fails
 * with the same "not initialised" exception when the folder is not bound. teardown() is a no-op
 * before setup, so it can be called at any time.
 */
package oracle.dbtools.common.pools.legacy;

import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.file.Path;
import java.util.Iterator;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;

/**
 * On disk storage of DataSourceConfigurations.
 */
public class ConfigurationFiles implements ConfigurationsProvider
{
    @Override
    public boolean exists(String dsid)
    {
        return target().exists(dsid);
    }

    @Override
    public Configuration get(Object objKey)
    {
        return target().get(objKey);
    }

    @Override
    public Configuration get(String dsid)
    {
        return target().get(dsid);
    }

    public boolean isEmpty()
    {
        return target().isEmpty();
    }

    @Override
    public Iterator<String> iterator()
    {
        return target().iterator();
    }

    @Override
    public void setup(InstanceLocator scope)
    {
        // The Annotations helper is needed to build the @Named("conf-folder") qualifier used to
        // select the folder Path.
        final Annotations annotations = scope.select(Annotations.class).get();

        final Named namedConfFolder = annotations.literal(Named.class, "conf-folder");
        final InstanceProvider<Path> confFolder = scope.select(Path.class, new Annotation[] { namedConfFolder });

        // A missing folder binding is reported as not initialised rather than leaving target null
        // silently.
        if (confFolder.isUnsatisfied())
        {
            throw notInitialized();
        }

        final oracle.dbtools.plugin.api.logging.Log log = scope.select(oracle.dbtools.plugin.api.logging.Log.class).get();

        final Path location = confFolder.get();

        final DataSourceConfigurationUpdates confs = scope.select(DataSourceConfigurationUpdates.class).get();

        // Each call to setup replaces the current target with one reading from the located folder.
        this.target = new ConfigurationFilesBase(log, location, confs);
    }

    public int size()
    {
        return target().size();
    }

    @Override
    public void teardown()
    {
        // Reads the field directly because target() would throw before setup.
        if (this.target != null)
        {
            target().teardown();
        }
    }

    @Override
    public void update(final Configurations configurations) throws IOException
    {
        target().update(configurations);
    }

    private ConfigurationFilesBase target()
    {
        if (this.target == null)
        {
            // Guards every forwarding method so use before setup fails fast with a clear message.
            throw notInitialized();
        }

        return this.target;
    }

    private static IllegalStateException notInitialized()
    {
        return new IllegalStateException("Not yet initialised");
    }
    
    public static InputStream shippedDefaultsContents() {
        return ConfigurationFilesBase.shippedDefaultsContents();
    }
    
    /**
     * Private so the only instance is the one returned by instance().
     */
    private ConfigurationFiles()
    {
    }

    private ConfigurationFilesBase target = null;

    private final static ConfigurationFiles _INSTANCE = new ConfigurationFiles();

    private final static Log LOG = Log.get(ConfigurationFiles.class);

    public static ConfigurationsProvider instance()
    {
        return _INSTANCE;
    }
}
