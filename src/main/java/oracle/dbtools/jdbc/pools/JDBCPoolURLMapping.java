/*
 * Wraps a JDBC pool's schema target in a URL mapping so that requests resolved to it see the
 * pool's own services. A mapping is built from a pool resolver and data source id, or through
 * Builder, which accepts a JDBC schema target or a schema that wraps one. For each request,
 * addServices publishes the pool's privileges, modules and tenant, and wraps the existing log sink
 * so that messages carry the tenant. It then hands on to the base class.
 */
package oracle.dbtools.jdbc.pools;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

public class JDBCPoolURLMapping extends DatabaseURLMappingBase {
    public JDBCPoolURLMapping(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceIdentifier id, JDBCPoolResolver pool) {
        this(deps, mapper, JDBCSchemaTarget.schemaTarget(deps.log, pool, id));
    }

    public JDBCPoolURLMapping(DatabaseURLMappingDependencies deps, RequestMapper mapper, JDBCSchemaTarget target) {
        // The same JDBC target is passed for both target arguments of the base class, and target()
        // relies on the stored target being a JDBCSchemaTarget when it casts.
        super(deps, mapper, target, target);
    }

    @Override
    public JDBCPoolURLMapping child(String prefix) {
        return (JDBCPoolURLMapping)super.child(prefix);
    }

    public DataSourceIdentifier id() {
        JDBCSchemaTarget target = target();
        return target.id();
    }

    @Override
    public Builder modify() {
        // Seeds a new builder with this mapping's mapper and target, so a caller can change one
        // part and build a copy; the target goes through the DataSourceTarget overload, which
        // rejects anything but a JDBCSchemaTarget.
        return new Builder(deps).mapper(mapper()).target(target);
    }

    @Override
    public JDBCPoolURLMapping resolve(ServletRequest request) throws TargetNotAvailableException {
        return (JDBCPoolURLMapping)super.resolve(request);
    }

    @Override
    public JDBCSchemaTarget target() {
        return (JDBCSchemaTarget)target;
    }

    @Override
    protected void addServices(ServletRequest request, Services.Builder services) {
        JDBCSchemaTarget target = target();
        // An invalid target registers nothing pool specific; only the base class services are
        // added.
        if (target.isValid()) {
            if (target.pool().privileges() != null) {
                // Privileges are added rather than set, while modules and tenant replace any
                // earlier value of their type.
                services.add(HasAuthorizationMappings.class, target.pool().privileges());
            }

            if (target.pool().modules() != null) {
                services.set(JDBCPoolModules.class, target.pool().modules());
            }

            TenantIdentifier tenant = target.pool().tenant();
            if (tenant != null) {
                services.set(TenantIdentifier.class, tenant);
                // An already registered log sink is replaced by a wrapper that tags messages with
                // the tenant and forwards them to it; when no sink is registered, none is added.
                InstanceProvider<LogSink> existing = services.select(LogSink.class);
                if (existing.isAvailable()) {
                    LogSink delegate = existing.get();
                    LogSink sink = new JDBCPoolSink(tenant, delegate);
                    services.set(LogSink.class, sink);
                }
            }
        }

        super.addServices(request, services);
    }

    Log log() {
        return deps.log;
    }

    public static class Builder extends DatabaseURLMappingBase.BuilderBase {
        private final DatabaseURLMappingDependencies deps;
        private JDBCSchemaTarget target;

        Builder(DatabaseURLMappingDependencies deps) {
            this.deps = deps;
            // Defaults the mapper to one matching any path, so build() works without a mapper
            // call; the target stays null until schema or target is called.
            super.mapper(deps.requestMappers.anyPath());
        }

        public JDBCPoolURLMapping build() {
            return new JDBCPoolURLMapping(this.deps, this.mapper(), this.target);
        }

        public Builder mapper(RequestMapper mapper) {
            super.mapper(mapper);
            return this;
        }

        /**
         * Accepts a JDBCSchemaTarget as is, or a schema exposing a data source target that is one,
         * which is then merged with the schema; any other input throws IllegalArgumentException
         * without a message.
         */
        public Builder schema(SchemaTarget schema) {
            if (schema instanceof JDBCSchemaTarget) {
                return this._target((JDBCSchemaTarget)schema);
            } else if (schema instanceof HasDataSourceTarget) {
                DataSourceTarget target = ((HasDataSourceTarget)schema).target();
                if (target instanceof JDBCSchemaTarget) {
                    return this._target(((JDBCSchemaTarget)target).merge(schema));
                } else {
                    throw new IllegalArgumentException();
                }
            } else {
                throw new IllegalArgumentException();
            }
        }

        public Builder target(DataSourceTarget target) {
            if (target instanceof JDBCSchemaTarget) {
                return this.target((JDBCSchemaTarget)target);
            } else {
                throw new IllegalArgumentException();
            }
        }

        Builder target(JDBCSchemaTarget target) {
            return this._target(target);
        }

        private Builder _target(JDBCSchemaTarget target) {
            this.target = target;
            return this;
        }
    }

    private static class JDBCPoolSink extends LogMessage.SinkBase<JDBCPoolSink> implements LogSink {
        private final LogSink delegate;

        JDBCPoolSink(TenantIdentifier tenant, LogSink delegate) {
            // Copies the delegate's log context with the tenant replaced, so messages built by
            // this sink carry the tenant.
            super(delegate.context().modify().tenant(tenant).build());
            this.delegate = delegate;
        }

        protected JDBCPoolSink record(LogMessage.Builder prepared) {
            // Hands each prepared message to the wrapped sink and returns this sink for chaining.
            this.delegate.log(prepared);
            return this;
        }
    }
}
