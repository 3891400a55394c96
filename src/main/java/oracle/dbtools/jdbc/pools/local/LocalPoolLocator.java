/*
 * Identifies one local JDBC pool by its folder, whose lower-cased name becomes the pool id. conf()
 * and configurator() obtain settings from an AtomicLoader wrapping ConfigurationLoader, which
 * reads pool.xml, combines it with the global settings captured at construction, and attaches the
 * folder's wallet. The global folder sits two levels above the pool folder. For example,
 * conf/databases/sales uses conf/global/settings.xml. set, remove and the check methods write
 * straight to files, and ensureLatest builds a new locator from the same inputs. Equality covers
 * id, folder and name, so locators for one folder can stand in for each other as map keys.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.PathLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalPoolLocator implements JDBCPoolLocator, PathLocator {
    
    /**
     * Shared by conf() and configurator(), so both hand out what the same loader produces.
     */
    private final AtomicLoader<LocalPoolConfiguration> conf;
    private final ConfigurationContext configurationContext;   
    private final transient DataSourceIdentifier id;
    private final ConfigurationLoader loader;
    private final transient LocalResourceModules localModules;
    private final Log log;
    private final Path poolFolder;
    private final String poolName;
    private final Wallets wallets;

    final static String POOL_CONF_FILE = "pool.xml";
    private static final String GLOBAL = "global";
    private static final String GLOBAL_CONF_FILE = "settings.xml";

    public LocalPoolLocator(
            ConfigurationContext configurationContext,
            Wallets wallets, 
            LocalResourceModules localModules,
            Path poolFolder) {
        this.localModules = localModules;
        this.poolFolder = poolFolder;
        // Lower-casing gives folders Sales and sales the same name and id. Their paths still
        // differ, so their locators are not equal.
        poolName = poolFolder.getFileName().toString().toLowerCase();
        DataSourceIdentifier poolIdentifier = DataSourceIdentifier.builder(poolName).poolType(PoolType.LOCAL).build();
        id = poolIdentifier;
        this.wallets = wallets;
        // Switches to the latest context before global settings are read. The log on the next line
        // comes from the context passed in.
        this.configurationContext = getLatestConfigurationContext(configurationContext); 
        this.log = configurationContext.log();
        // Must run after configurationContext and log are assigned, since the helper uses both.
        // The global settings are captured once, here.
        this.loader = new ConfigurationLoader(
                wallets, 
                poolFolder, 
                getGlobalSettingsFromConfigurationContext()
        );
        this.conf = new AtomicLoader<>(this.loader);
    }
    
    /**
     * If the latest context cannot load its global settings, a warning is logged and the context
     * passed in is kept.
     */
    private ConfigurationContext getLatestConfigurationContext(ConfigurationContext configurationContext) {
    	ConfigurationContext updatedConfigurationContext = configurationContext.ensureLatest();

    	try {
            // need some way to trigger the initialisation of local ConfigurationContext
            updatedConfigurationContext.globalSettings();
            return updatedConfigurationContext;
        } catch (IOException e) {
            configurationContext.log().warning(e);
            return configurationContext;
        }	
    }

    @Override
    public Configuration conf() {
        return conf.get();
    }

    @Override
    public Optional<DataSourceConfigurator> configurator() {
        // Always present, and wraps the same object that conf() returns.
        return Optional.of(conf.get());
    }
    
    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    public boolean isPoolFolder() {
        return isPoolFolder(poolFolder);
    }
    
    @Override
    public Path getPoolFolder() {
        return poolFolder;
    }
    
    /**
     * Checks conf/global/settings.xml for a pool folder under conf/databases.
     */
    public boolean isGlobalFolder() {
        Path configFolder = poolFolder.getParent().getParent();

        Path globalFile = configFolder.resolve(GLOBAL).resolve(GLOBAL_CONF_FILE);

        return Files.isRegularFile(globalFile);
    }
    
    public String name() {
        return poolName;
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
    }
    
    @Override
    public String toString() {
        return "LocalPoolLocator [id=" + id + ", poolFolder=" + poolFolder + "]";
    }
    
    /**
     * Unlike conf(), this is not combined with global settings. A missing pool.xml gives empty
     * pool settings.
     */
    Configuration poolSpecificSettings() throws IOException {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = read(ucpConfigurationFile);
        Wallet wallet = wallets.read(poolFolder);
        return new LocalPoolConfiguration(conf, wallet);        
    }

    /**
     * Reads settings.xml and the wallet from the global folder, two levels above the pool folder.
     */
    Configuration globalSpecificSettings() throws IOException {
        Path configFolder = poolFolder.getParent().getParent();
        Path globalFolder = configFolder.resolve(GLOBAL);

        Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);

        ConfigurationMap globalConf = ConfigurationMap.read(globalFile);
        Wallet wallet = wallets.read(globalFolder);
        return new LocalPoolConfiguration(globalConf, wallet);
    }

    /**
     * Read-modify-write of the whole pool.xml. Other keys are kept as they were read.
     */
    public void remove(String name) throws IOException {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = read(ucpConfigurationFile);
        write(
            conf
                .modify()
                .remove(name)
                .build(), 
            ucpConfigurationFile
        );
    }
    
    public void set(String name, String value) throws IOException {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        ConfigurationMap conf = read(ucpConfigurationFile);
        write(
            conf
                .modify()
                .add(name, value)
                .build(), 
            ucpConfigurationFile
        );
        // Runs only after the pool file was written, so a failed write leaves the global file
        // untouched.
        checkGlobalSettingsFile();
    }

    /**
     * Writes empty settings only when settings.xml is absent, so existing global settings are
     * never overwritten.
     */
    public void checkGlobalSettingsFile() throws IOException {
        if (poolFolder != null) {
            Path globalFolder = poolFolder.getParent().getParent().resolve(GLOBAL);
            Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);

            if (!oracle.dbtools.common.util.Files.exists(globalFile)) {
                ConfigurationMap conf = ConfigurationMap.empty();
                write(
                    conf
                    ,globalFile
                );
            }
        }
    }

    /**
     * The databases folder is the pool folder's parent. It is created only when missing.
     */
    public void checkDatabasesFolder() throws IOException {
        if (poolFolder != null) {
            Path databasesFolder = poolFolder.getParent();
            if (!oracle.dbtools.common.util.Files.exists(databasesFolder)) {
                oracle.dbtools.common.util.Files.mkdirs(databasesFolder);
            }
        }
    }

    /**
     * The settings of a pool's file: none for a pool whose pool.xml the installer has not written
     * yet.
     */
    private static ConfigurationMap read(Path file) throws IOException {
        return Files.exists(file) ? ConfigurationMap.read(file) : ConfigurationMap.empty();
    }

    /**
     * Serializes the settings to a stream and copies it over the target file. Both streams are
     * closed by try-with-resources.
     */
    private void write(ConfigurationMap settings, Path path) throws IOException {
        try (
                OutputStream out = oracle.dbtools.common.util.Files.outputStream(path);
                InputStream in = settings.asInputStream();
                ) {
            IOStreamsProvider.getInstance().copy(in, out);
        }
    }
    
    /**
     * Static so the folder scan and Builder.add can test a path without building a locator.
     */
    static boolean isPoolFolder(Path path) {
        Path ucpConfigurationFile = path.resolve(POOL_CONF_FILE);
        return Files.isRegularFile(ucpConfigurationFile);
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
                log.severe(e);
                return ConfigurationMap.empty();
            }
        }
    }
    
    /**
     * Starts from conf's builder cleared of its entries, then adds the global settings and then
     * the pool's own, so pool entries are applied after global ones.
     */
    private static ConfigurationMap merge(Configuration globalSettings, ConfigurationMap conf) {
        ConfigurationMap merged = conf
                .modify()
                .clear()
                .add(globalSettings)
                .add(conf)
                .build();
        return merged;
    }
 
    /**
     * Re-runs the constructor, which resolves the latest context and reads the global settings
     * again. The result equals this locator, because equality ignores the context.
     */
    @Override
    public Optional<HasConfiguration> ensureLatest() {
        LocalPoolLocator locator = 
                    new LocalPoolLocator(
                            configurationContext, 
                            wallets,
                            localModules,
                            poolFolder
                    );
        return Optional.of(locator);
    }

    /**
     * Uses the same three fields as equals, so equal locators hash alike.
     */
    @Override
	public int hashCode() {
		return Objects.hash(id, poolFolder, poolName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalPoolLocator other = (LocalPoolLocator) obj;
		return Objects.equals(id, other.id) && Objects.equals(poolFolder, other.poolFolder)
				&& Objects.equals(poolName, other.poolName);
	}

	/**
	 * Holds only the wallets, the folder and the captured global settings, not the locator.
	 */
	private static final class ConfigurationLoader implements Callable<LocalPoolConfiguration> {
        
        private final Configuration globalSettings;
        private final Path poolFolder;
        private final Wallets wallets;

        private ConfigurationLoader(
                Wallets wallets, 
                Path poolFolder, 
                Configuration globalSettings) {
            this.wallets = wallets;
            this.poolFolder = poolFolder;
            this.globalSettings = globalSettings;
        }

        @Override
        public LocalPoolConfiguration call() throws IOException {
            Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
            // pool.xml is read on every call, and a missing file counts as empty.
            ConfigurationMap conf = read(ucpConfigurationFile);
            ConfigurationMap merged = merge(globalSettings, conf);
            Wallet wallet = wallets.read(poolFolder);
            return new LocalPoolConfiguration(merged, wallet);
        }
    }    
}
