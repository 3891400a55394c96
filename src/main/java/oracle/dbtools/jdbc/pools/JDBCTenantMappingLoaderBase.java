package oracle.dbtools.jdbc.pools;

import java.io.IOException;
import java.util.Optional;

import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Base of the tenant mapping loaders that find the pool of a tenant through a
 * {@link JDBCPoolLocator}: the mapping is the pool's mapping for the tenant.
 */
public abstract class JDBCTenantMappingLoaderBase implements TenantMappingLoader, JDBCDataSourceLoader {

    /**
     * Logs locator failures from dataSource.
     */
    private final Log log;
    private final JDBCTenantMappings mappings;

    protected JDBCTenantMappingLoaderBase(final Log log, final JDBCTenantMappings mappings) {
        this.log = log;
        this.mappings = mappings;
    }

    /**
     * A failure to locate the pool is logged as a warning and reported as no data source, so a
     * caller cannot tell it apart from an unknown tenant. A mapping that is not a
     * DatabaseTenantMappingBase makes mappings.dataSource throw IllegalArgumentException, which is
     * not caught here.
     */
    @Override
    public Optional<JDBCDataSource> dataSource(final TenantMappingIdentifier id) {
        try {
            return load(id).map(mappings::dataSource);
        } catch (final IOException e) {
            log.warning(e);
            return Optional.empty();
        }
    }

    /**
     * A tenant must always be named, so there is no default data source.
     */
    @Override
    public Optional<JDBCDataSource> defaultDataSource() {
        return Optional.empty();
    }

    /**
     * Empty only when locator finds no pool. An IOException from locator reaches the caller
     * unchanged.
     */
    @Override
    public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        final Optional<JDBCPoolLocator> locator = locator(id);
        if (locator.isPresent()) {
            return Optional.of(mappings.mapping(id, locator.get()));
        }
        return Optional.empty();
    }

    /**
     * @param id the tenant.
     * @return the locator of the tenant's pool, empty if the tenant has none.
     * @throws IOException if the pool can't be located.
     */
    public abstract Optional<JDBCPoolLocator> locator(TenantMappingIdentifier id) throws IOException;

    protected Log log() {
        return log;
    }

    protected JDBCTenantMappings mappings() {
        return mappings;
    }
}
