/*
 * Supplies, through dependency injection, the shared inputs of a local pool setup. These are the
 * configuration context, the global settings read from it, and the databases folder and default
 * pool folder derived from an optional configuration folder. When no configuration folder is
 * given, both folder paths are null. set and remove edit the global settings only when those are a
 * LocalConfiguration, and set then makes sure the databases folder exists.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class LocalPoolConfigDependencies {
    
    private final ConfigurationContext configurationContext;
    private final Path defaultPoolFolder;
    private final Configuration globalSettings;
    /**
     * Non-null only when the global settings are a LocalConfiguration. Otherwise set and remove do
     * nothing.
     */
    private final transient LocalConfiguration localConf;
    private final Log log;
    private final Path poolsFolder;
    private final Wallets wallets;

    /**
     * Resolved against the configuration folder. Example: conf becomes conf/databases/, and the
     * default pool folder becomes conf/databases/default.
     */
    final static String JDBC_POOLS_FOLDER = "databases/";
    private static final String DEFAULT_POOL_FOLDER = "default";

    /**
     * The configuration folder is optional for injection and may arrive as null.
     */
    @Inject
    public LocalPoolConfigDependencies(
            CommandLineLog commandLineLog,
            ConfigurationContext configurationContext,
            @Optional @Named("conf-folder") Path confFolder,
            Wallets wallets) {
        this((Log)commandLineLog, configurationContext, confFolder, wallets);
    }

    public LocalPoolConfigDependencies(
            Log log,
            ConfigurationContext configurationContext,
            Path confFolder,
            Wallets wallets) {
        this.log = log;
        this.configurationContext = configurationContext;
        // Must follow the assignments of log and configurationContext, because the helper reads
        // both.
        this.globalSettings = getGlobalSettingsFromConfigurationContext();
        this.poolsFolder = confFolder == null ? null : confFolder.resolve(JDBC_POOLS_FOLDER);
        this.defaultPoolFolder = poolsFolder == null ? null : poolsFolder.resolve(DEFAULT_POOL_FOLDER);
        this.wallets = wallets;
        this.localConf = globalSettings instanceof LocalConfiguration ? (LocalConfiguration) globalSettings : null; 
    }
    
    public ConfigurationContext configurationContext() {
        return configurationContext;
    }
    
    public void remove(String name) throws IOException {
        if (localConf != null)
            localConf.remove(name);
    }

    /**
     * The setting is written first, and the databases folder is created only after that write
     * succeeds.
     */
    public void set(String name, String value) throws IOException {
        if (localConf != null) {
            localConf.set(name, value);
            checkDatabasesFolder();
        }
    }
    
    public Path defaultPoolFolder() {
        return defaultPoolFolder;
    }
    
    public Configuration globalSettings() {
        return globalSettings;
    }
    
    public Log log() {
        return log;
    }
    
    public Path poolsFolder() {
        return poolsFolder;
    }
    
    public Wallets wallets() {
        return wallets;
    }
    
    private void checkDatabasesFolder() throws IOException {
        // Creates the folder only when it is absent, so an existing folder and its contents are
        // left untouched.
        if (poolsFolder != null && !Files.exists(poolsFolder)) {
            Files.mkdirs(poolsFolder);
        }
    }

    // A read failure is fatal for a remote context; otherwise empty settings are used
    private Configuration getGlobalSettingsFromConfigurationContext() {
        try {
            return configurationContext.globalSettings();
        } catch (IOException e) {
            switch(configurationContext.state()) {
            case REMOTE:
                throw new IllegalStateException(e);
            default:
                log.warning(e);
                // The warning is logged and the object is still constructed, with empty settings
                // and a null localConf.
                return ConfigurationMap.empty();
            }
        }
    }
}
