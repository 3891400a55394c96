package oracle.dbtools.common.pools.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pool configurations of a configuration folder in the legacy layout, by pool name: each is
 * the file <code>conf/&lt;pool name&gt;.xml</code>, read and stored through the data source
 * configurations.
 */
public class ConfigurationFilesBase implements MutableConfigurations {

    private final DataSourceConfigurationUpdates confs;
    private final Log log;
    private final Path poolFolder;

    protected ConfigurationFilesBase(final Log log, final Path configurationFolder, final DataSourceConfigurationUpdates confs) {
        this.log = log;
        // Pool files live in the "conf" subfolder, for example <folder>/conf/apex_pu.xml.
        this.poolFolder = configurationFolder.resolve(POOLS_FOLDER);
        this.confs = confs;
    }

    @Override
    public boolean exists(final String dsid) {
        // Existence is decided by the data source configurations, not by whether a file is present
        // in poolFolder.
        return get(dsid) != null;
    }

    @Override
    public Configuration get(final Object key) {
        // Any key is looked up by its toString. A null key gives null.
        return key == null ? null : get(key.toString());
    }

    /**
     * @param dsid the pool name, for example "apex" or "apex_pu".
     * @return the pool's configuration, null if it has none.
     */
    @Override
    public Configuration get(final String dsid) {
        return dsid == null ? null : confs.confs().conf(id(dsid));
    }

    public boolean isEmpty() {
        return names().isEmpty();
    }

    @Override
    public Iterator<String> iterator() {
        return names().iterator();
    }

    public int size() {
        return names().size();
    }

    /**
     * Nothing is held open between calls, so nothing is released.
     */
    public void teardown() {
        log.finest("Released the pool configurations of: " + poolFolder);
    }

    /**
     * Stores each of the configurations under its pool name.
     */
    @Override
    public void update(final Configurations configurations) throws IOException {
        // All stores share one updater, which is started from the current defaults. It is closed
        // when the loop ends, including when a store throws.
        try (DataSourceConfigurationUpdates.Updater updater = confs.start(confs.confs().defaults())) {
            for (final String name : configurations) {
                updater.store(id(name), configurations.get(name));
            }
        }
    }

    /**
     * The folder is listed again on every call, so isEmpty, size and iterator each rescan it. A
     * missing folder gives no names, and the TreeSet keeps the names sorted.
     */
    private Set<String> names() {
        final Set<String> names = new TreeSet<>();
        if (Files.isDirectory(poolFolder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(poolFolder, "*" + XML)) {
                for (final Path file : files) {
                    final String name = file.getFileName().toString();
                    // Only the ".xml" extension is removed, so "apex_pu.xml" gives "apex_pu", the
                    // form that get accepts.
                    names.add(name.substring(0, name.length() - XML.length()));
                }
            } catch (final IOException e) {
                // The failure is rethrown unchecked because iterator, size and isEmpty do not
                // declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    /**
     * @return the settings the program ships with for all pools: none beyond the documented
     *         defaults of each setting, so an empty configuration.
     */
    public static InputStream shippedDefaultsContents() {
        try {
            return ConfigurationMap.empty().asInputStream();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DataSourceIdentifier id(final String dsid) {
        // "apex_pu" becomes base pool "apex" of type ORDS_PUBLIC_USER, and "apex" becomes "apex"
        // of type PLSQL.
        return DataSourceIdentifier.builder(PoolType.basePoolName(dsid)).poolType(PoolType.poolType(dsid)).build();
    }

    private static final String POOLS_FOLDER = "conf";
    private static final String XML = ".xml";
}
