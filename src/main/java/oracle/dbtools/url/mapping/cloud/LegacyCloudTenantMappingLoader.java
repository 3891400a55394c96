/*
 * Finds the database mapping for a tenant by host name, reading the pool_config table through a
 * PL/SQL pool fixed at construction. load(id) rewrites the host, runs a query that treats each
 * row's uri column as a regular expression tested against that host, and turns the first matching
 * row into a DatabaseURLMapping whose schema target and optional identity domain come from the
 * row's columns. A match is wrapped as a root DatabaseTenantMapping. No pool, no host, no match or
 * missing schema metadata give an empty Optional, and SQL failures are logged rather than thrown.
 */
package oracle.dbtools.url.mapping.cloud;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Optional;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Loads tenant mappings from the {@code pool_config} table stored in a database.
 * 
 * @see DatabaseTenantMapping
 */
@Provides
@oracle.dbtools.plugin.api.di.annotations.Priority(1)
@ApplicationScoped
public class LegacyCloudTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {
    @Override
    public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        // The host is rewritten first, so an id whose host ends in .local is looked up under .com;
        // a null result from the lookup becomes Optional.empty.
        final DatabaseURLMapping chosen = load(this.hostName(id));
        return Optional.ofNullable(chosen).map(this::tenantMapping);
    }

    @Inject
    LegacyCloudTenantMappingLoader(final Log log, final DatabaseURLMappings dbMappings, final SchemaTargets schemas,
            final TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        this.dbMappings = dbMappings;
        this.schemas = schemas;
        this.cacheFactory = cacheFactory;
        // The pool-config pool is resolved once here; when it is not valid the field stays null
        // and every later lookup returns null without touching the database.
        final DataSourceTarget pool = dbMappings.dataSources().builder(PoolType.PLSQL, POOL_CONFIG).build();
        if (pool.isValid()) {
            this.pool = pool;
        } else {
            this.pool = null;
        }
    }

    /**
     * Reports true only when the row has a column whose upper-cased name equals columnName and
     * whose value in the current row is not null, so columnName must be passed in upper case. JDBC
     * columns are numbered from 1, hence i + 1; when no column matches it returns false, so an
     * absent column is treated like an empty one.
     */
    protected boolean hasColumn(final String columnName, final ResultSet rs) throws SQLException {
        final ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            final String name = metaData.getColumnName(i + 1);
            if (columnName.equals(name.toUpperCase())) {
                final Object value = rs.getObject(i + 1);
                return value != null;
            }
        }
        return false;
    }

    /**
     * Returns the mapping for the first row whose uri pattern matches hostName, or null. The
     * pool's validity is checked again on each call, not only at construction.
     */
    DatabaseURLMapping load(final String hostName) {
        DatabaseURLMapping chosen = null;
        if (hostName != null && this.pool != null && this.pool.isValid()) {
            try (Connection conn = this.pool.getConnection();
                    PreparedStatement ps = conn
                            .prepareStatement("select * from ords_metadata.pool_config where regexp_like(?,uri)");) {
                // The host is the string tested by regexp_like, so each row's uri holds the
                // pattern; with several matching rows the one the query returns first wins, as the
                // query has no order by.
                ps.setString(1, hostName);
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) {
                        chosen = this.databaseMapping(hostName, rs);
                        rs.next();
                    }
                }
            } catch (final SQLException e) {
                // The missing table or view error code gets a short warning naming the pool; other
                // SQL errors are logged with the exception, and neither propagates.
                if (SQLExceptions.getErrorCode(e) == TABLE_OR_VIEW_DOES_NOT_EXIST) {
                    this.log.warning("The pool_config view was not found in the database schema for: " + this.pool.id());
                } else {
                    this.log.warning(e);
                }
            } catch (final Throwable e) {
                // Any other throwable, such as a runtime error while building the mapping, is
                // logged as severe and the result is returned as it stood.
                this.log.severe(e);
            }
        }
        return chosen;
    }

    private DatabaseURLMapping databaseMapping(final String host, final ResultSet rs) throws SQLException {
        // IDENTITY_DOMAIN, SERVICE_NAME and CONTAINER are optional: each is read only when the
        // column exists and is non-null in this row, otherwise it stays null.
        final boolean hasIdentityDomain = this.hasColumn(IDENTITY_DOMAIN, rs);
        final boolean hasServiceName = this.hasColumn(IDENTITY_SERVICE, rs);
        final boolean hasContainer = this.hasColumn(CONTAINER, rs);
        // POOL_NAME and WORKSPACE_IDENTIFIER are read without a check, so rs.getString throws
        // SQLException when either column is absent, which load catches.
        final String poolName = rs.getString(POOL_NAME);
        final String schemaName = rs.getString(SCHEMA_NAME);
        String identityDomain = null;
        String identityService = null;
        String container = null;
        if (hasIdentityDomain) {
            identityDomain = rs.getString(IDENTITY_DOMAIN);
        }
        if (hasContainer) {
            container = rs.getString(CONTAINER);
        }
        if (hasServiceName) {
            identityService = rs.getString(IDENTITY_SERVICE);
        }
        // The target is derived from the pool-config pool with the row's pool, container and
        // schema; a null container from a row without that column is passed through as is.
        DataSourceTarget target = this.pool.modify().pool(poolName).container(container).schema(schemaName).build();
        SchemaTarget schema = this.schemas.schemaTarget(target.id());
        // Without schema metadata the row yields no mapping, so load returns null and the tenant
        // is not found.
        if (schema == null) {
            this.log.severe("*** Could not find schema metadata for: " + target.id());
            return null;
        }
        // The identity domain is applied only when both domain and service name are non-empty; a
        // row with IDENTITY_DOMAIN set but SERVICE_NAME null keeps the schema target unchanged.
        if (!NullOrEmpty.nullOrEmpty(identityDomain) && !NullOrEmpty.nullOrEmpty(identityService)) {
            schema = schema.modify().identityDomain(IdentityDomain.identityDomain(identityDomain, identityService)).build();
        }
        // The request mapper is keyed on the host actually looked up, that is after any .local to
        // .com rewrite.
        final RequestMapper mapper = this.dbMappings.requestMappers().host(host);
        final DatabaseURLMapping mapping = this.dbMappings.builder().mapper(mapper).schema(schema).build();
        return mapping;
    }

    /**
     * String.replace changes every occurrence, so x.local becomes x.com and a.local.b.local
     * becomes a.com.b.com; hosts not ending in .local, and null, are returned unchanged.
     */
    private String hostName(final TenantMappingIdentifier id) {
        final String host = TenantMappingIdentifier.host(id);
        if (host != null && host.endsWith(".local")) {
            return host.replace(".local", ".com");
        }
        return host;
    }

    private TenantMapping tenantMapping(DatabaseURLMapping mapping) {
        // The true flag marks this as a root mapping, so when its id has both schema and container
        // its children resolve against the container without the schema.
        return new DatabaseTenantMapping(this.log, mapping, true, this.cacheFactory);
    }

    private final DatabaseURLMappings dbMappings;
    private final Log log;
    /**
     * Null when the pool-config pool was not valid at construction.
     */
    private final DataSourceTarget pool;
    private final SchemaTargets schemas;
    private final TenantMappingCacheFactory cacheFactory;

    public static final String POOL_CONFIG = "pool-config";
    private static final String CONTAINER = "CONTAINER";
    private static final String IDENTITY_DOMAIN = "IDENTITY_DOMAIN";
    private static final String IDENTITY_SERVICE = "SERVICE_NAME";
    private static final String POOL_NAME = "POOL_NAME";
    /**
     * The schema name is taken from the WORKSPACE_IDENTIFIER column.
     */
    private static final String SCHEMA_NAME = "WORKSPACE_IDENTIFIER";
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

}
