/*
 * Presents a DatabasePool as a PoolDataSource by handing it to PoolDataSourceThunk, and attaches
 * modules, privileges and a tenant to it. Configuration, credentials, descriptor, validity and the
 * UCP pool are read from the wrapped pool on each call rather than stored here. Instances have
 * only final fields and are made through the nested Builder. modify() seeds a new Builder with the
 * current pool, modules and privileges.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Objects;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.config.db.PoolDataSourceThunk;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCPool extends PoolDataSourceThunk implements ConfiguredPoolDataSource {

    private final JDBCPoolModules modules;
    private final DatabasePool pool;
    private final JDBCPoolPrivileges privileges;
    private final TenantIdentifier tenant;

    /**
     * Only the Builder calls this; privileges, modules and tenant are not checked and may be null.
     */
    private JDBCPool(final DatabasePool pool, final JDBCPoolPrivileges privileges, final JDBCPoolModules modules,
                     final TenantIdentifier tenant) {
        super(pool);

        this.pool = pool;
        this.privileges = privileges;
        this.modules = modules;
        this.tenant = tenant;
    }

    @Override
    public DatabasePoolConfiguration conf() {
        return pool().conf();
    }

    public ServiceCredentials credentials() {
        return pool().credentials();
    }

    public ConnectionDescriptor descriptor() {
        return pool().descriptor();
    }

    public ConnectionDescriptor descriptor(final DataSourceIdentifier id) {
        // Narrows the pool's connection descriptor to the schema given by id.
        return pool().descriptor().schema(id);
    }

    public PoolDataSource dataSource() {
        // The object itself is the data source, since it extends PoolDataSourceThunk, so no
        // separate instance is created.
        return this;
    }

    public boolean isValid() {
        return pool().isValid();
    }

    public Builder modify() {
        // Only pool, modules and privileges are carried over; the new builder's tenant stays null
        // unless tenant(...) is called on it.
        return builder(pool()).modules(modules).privileges(privileges);
    }

    public JDBCPoolModules modules() {
        return modules;
    }

    public DatabasePool pool() {
        return pool;
    }

    public JDBCPoolPrivileges privileges() {
        return privileges;
    }

    public boolean supportsContainerSwitch() {
        return pool().descriptor().supportsContainerSwitch();
    }

    public boolean supportsSchemaProxy() {
        return pool().descriptor().supportsSchemaProxy();
    }

    public TenantIdentifier tenant() {
        return tenant;
    }

    public UniversalConnectionPool universalConnectionPool() {
        return pool().universalConnectionPool();
    }

    /**
     * Package-private entry point; a null pool fails at once with NullPointerException from the
     * Builder constructor.
     */
    static Builder builder(final DatabasePool pool) {
        return new Builder(pool);
    }

    /**
     * The pool is the only required value and is null-checked both at creation and in pool(...);
     * the other fields start null. Each setter returns the builder for chaining, and every build()
     * call makes a new JDBCPool from the current values.
     */
    public static class Builder {

        private JDBCPoolModules modules;
        private DatabasePool pool;
        private JDBCPoolPrivileges privileges;
        private TenantIdentifier tenant;

        private Builder(final DatabasePool pool) {
            Objects.requireNonNull(pool);

            this.pool = pool;
        }

        public JDBCPool build() {
            return new JDBCPool(pool, privileges, modules, tenant);
        }

        public Builder modules(final JDBCPoolModules modules) {
            this.modules = modules;
            return this;
        }

        public Builder pool(final DatabasePool pool) {
            Objects.requireNonNull(pool);

            this.pool = pool;

            return this;
        }

        public Builder privileges(final JDBCPoolPrivileges privileges) {
            this.privileges = privileges;
            return this;
        }

        public Builder tenant(final TenantIdentifier tenant) {
            this.tenant = tenant;
            return this;
        }

    }

}
