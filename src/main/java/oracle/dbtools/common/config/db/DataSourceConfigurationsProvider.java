package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provider for basic configuration through a simple XML file format
 *
 * @see {@link oracle.dbtools.conf.ConfigurationMap}
 */
@Provides({
  DataSourceConfigurationsProvider.class,
  DataSourceConfigurations.class,
  DataSourceEnumerator.class
})
@ApplicationScoped
public class DataSourceConfigurationsProvider
    implements DataSourceConfigurations, DataSourceEnumerator {
  /** Folder used to store all the files */
  private final Path confFolder;
  /**
   * Points to the file holding the default configuration of all data sources, such file may not
   * exist
   */
  private final Path defaultConf;
  /** Content of the default configuration, may be empty */
  private final Configuration defaults;
  /** Loading mechanism */
  private final ConfigurationLoader loader;
  /** Facility to help with diagnostics */
  private final Log log;
  /** Folder containing the description of each individual pool */
  private final Path poolFolder;
  /** Common I/O operations on streams */
  private final IOStreams streams;

  /**
   * Creates an instance from the given arguments.
   *
   * @param log Diagnostic facility
   * @param streams I/O operations on streams
   * @param useWallet Use a wallet to retrieve passwords?
   * @param wallet Wallet to probe whether wallet usage was enabled or not, may be deactivated by
   *     setting useWallet to false.
   * @param configurationFolder Path where the default configuration and the pool descriptions are
   *     located
   * @param resourceTemplatesEnabled Whether to evaluate templatable configuration
   */
  @Inject
  public DataSourceConfigurationsProvider(
      Log log,
      IOStreams streams,
      @Named("conf.use.wallet") boolean useWallet,
      @Optional Wallet wallet,
      @Optional @Named("conf-folder") Path configurationFolder,
      @Named("resource.templates.enabled") boolean resourceTemplatesEnabled) {
    // Made absolute once, because every derived path and the containment check compare against it.
    // Without a folder, the loader is null, conf() returns null, no identifiers are listed, and
    // defaults are empty.
    final Path confFolder = configurationFolder == null ? null : configurationFolder.toAbsolutePath();
    this.log = log;
    this.streams = streams;
    this.poolFolder = confFolder == null ? null : poolFolder(confFolder);
    this.defaultConf = defaultConf(confFolder);
    this.defaults = defaults(defaultConf);
    // The wallet is handed over only when useWallet is set.
    this.loader =
        confFolder == null
            ? null
            : new ConfigurationLoader(
                log,
                defaultConf,
                poolFolder,
                useWallet ? wallet : null,
                resourceTemplatesEnabled);
    this.confFolder = confFolder;
  }

  @Override
  public Configuration conf(DataSourceIdentifier id) {
    if (loader == null) {
      return null;
    }
    try {
      // A null id returns the global defaults. Pool configurations load only when defaults.xml
      // exists; otherwise, as after any I/O error, null is returned.
      if (id == null) {
        return defaults();
      } else {
        if (Files.exists(defaultConf)) {
          return loader.load(id);
        }
      }
    } catch (IOException e) {
      // Missing files are expected, so they are logged at finer. Other I/O errors are logged as
      // warnings.
      if (e instanceof NoSuchFileException) {
        log.finer(e);
      } else {
        log.warning(e);
      }
    }
    return null;
  }

  @Override
  public Iterable<DataSourceIdentifier> dataSourceIdentifiers() {
    if (loader == null) {
      return Collections.<DataSourceIdentifier>emptySet();
    }
    Set<DataSourceIdentifier> ids = new LinkedHashSet<>();
    // One identifier is made per *.xml file name. Files mapping to the same identifier collapse in
    // the set. On an I/O error while listing, the identifiers gathered so far are kept.
    if (poolFolder != null && Files.exists(poolFolder)) {
      try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml")) {
        for (Path poolFile : poolFiles) {
          String name = poolFile.getFileName().toString();
          PoolType poolType = PoolType.poolType(name);
          String basePoolName = PoolType.basePoolName(name);
          DataSourceIdentifier id =
              DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
          ids.add(id);
        }
      } catch (IOException e) {
        log.warning(e);
      }
    }
    return ids;
  }

  @Override
  public Configuration defaults() {
    return defaults;
  }

  void retrieveConfiguration(ZipBuilder zip) throws IOException {
    // Zip names are relative to the configuration folder, for example conf/x.xml. This requires a
    // configuration folder, and a missing defaults.xml throws NoSuchFileException.
    Path confFolder = poolFolder.getParent();
    add(zip, DEFAULTS_FILE_NAME, defaultConf);
    try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml")) {
      for (Path poolFile : poolFiles) {
        String name = confFolder.relativize(poolFile).toString();
        add(zip, name, poolFile);
      }
    }
  }

  /** Starts the process of updating the configuration */
  Updater startUpdate() {
    return new Updater();
  }

  private void add(ZipBuilder zip, String zipPath, Path diskPath) throws IOException {
    try (InputStream content = Files.newInputStream(diskPath)) {
      zip.addEntry(zipPath, content);
    }
  }

  private void checkWithinConfigurationFolder(Path path) throws AccessDeniedException {
    // normalize removes "..", so "conf/../../x" is rejected. Path.startsWith compares whole name
    // elements, not string prefixes.
    final Path absolutePath = path.toAbsolutePath().normalize();
    if (!absolutePath.startsWith(confFolder.normalize())) {
      throw new AccessDeniedException(path.toString());
    }
  }

  private Configuration defaults(Path path) {
    try {
      return read(path);
    } catch (IOException e) {
      log.fine(e);
      // An unreadable defaults file is logged at fine and replaced by the empty configuration, so
      // construction does not fail.
      return EMPTY;
    }
  }

  private void store(Path path, InputStream content) throws IOException {
    checkWithinConfigurationFolder(path);
    oracle.dbtools.common.util.Files.mkdirs(path.getParent());
    try (OutputStream out = Files.newOutputStream(path)) {
      streams.copy(content, out);
    }
  }

  /**
   * Path to the default configuration file within the given configuration folder
   *
   * @param confFolder Configuration folder or null
   * @return File with the default configuration or null if the configuration folder is not defined
   */
  static Path defaultConf(Path confFolder) {
    return confFolder == null ? null : confFolder.resolve("defaults.xml");
  }

  /**
   * Path to the given configuration folder for data sources
   *
   * @param confFolder Configuration folder for data sources or null
   * @return Folder where to find all the configuration folder for data sources or null if no
   *     configuration path is defined
   */
  static Path poolFolder(Path confFolder) {
    // Resolves to confFolder/conf; the trailing slash does not change the path.
    return confFolder == null ? null : confFolder.resolve("conf/");
  }

  private static Configuration read(Path path) throws IOException {
    Configuration conf = EMPTY;
    if (path != null && Files.exists(path)) {
      conf = ConfigurationMap.read(path);
    }
    return conf;
  }

  /** Empty configuration, used as a fallback */
  private static final ConfigurationMap EMPTY = ConfigurationMap.empty();

  /** File name of the global defaults */
  private static final String DEFAULTS_FILE_NAME = "defaults.xml";

  /** Accumulates updates */
  class Updater {
    private boolean defaultsUpdated = false;
    private final List<DataSourceIdentifier> updatedPools = new ArrayList<>();

    /**
     * Called after storing resources, describes the identifiers of the pools that got updated.
     *
     * @return Identifiers for the pools that were updated after storing resources or null if the
     *     global configuration or any global resource was stored, consequently requiring the
     *     update of all the pools.
     */
    List<DataSourceIdentifier> finish() {
      // null tells callers that every pool must be refreshed.
      return defaultsUpdated ? null : updatedPools;
    }

    boolean removeConfigurationResource(String name) throws IOException {
      if (name.startsWith("conf/") && name.endsWith(".xml")) {
        Path path = defaultConf.getParent().resolve(name);
        checkWithinConfigurationFolder(path);
        Files.delete(path);
        DataSourceIdentifier id = id(path);
        updatedPools.add(id);
        return true;
      } else {
        return false;
      }
    }

    boolean storeConfigurationResource(String name, InputStream content) throws IOException {
      // The defaults name is matched ignoring case, but the conf/ prefix and .xml suffix are
      // case-sensitive.
      if (DEFAULTS_FILE_NAME.equalsIgnoreCase(name)) {
        store(defaultConf, content);
        defaultsUpdated = true;
        return true;
      } else {
        if (name.startsWith("conf/") && name.endsWith(".xml")) {
          Path path = defaultConf.getParent().resolve(name);
          store(path, content);
          DataSourceIdentifier id = id(path);
          updatedPools.add(id);
          return true;
        } else {
          // The global wallet affects all pools, so it counts as a defaults change.
          if (GLOBAL_WALLET_FILE_NAME.equalsIgnoreCase(name)) {
            Path path = defaultConf.getParent().resolve(name);
            store(path, content);
            defaultsUpdated = true;
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Derives the identifier from the file name the same way dataSourceIdentifiers does.
     */
    private DataSourceIdentifier id(Path path) {
      String text = path.getFileName().toString();
      String basePoolName = PoolType.basePoolName(text);
      PoolType poolType = PoolType.poolType(text);
      DataSourceIdentifier id =
          DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
      return id;
    }

    private static final String GLOBAL_WALLET_FILE_NAME = "global/wallet/cwallet.sso";
  }
}
