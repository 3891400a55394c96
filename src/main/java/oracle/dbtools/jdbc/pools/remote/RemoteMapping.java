package oracle.dbtools.jdbc.pools.remote;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * The answer of the remote configuration server to the mapping of a host: the pool that serves
 * the host, the tenant the host belongs to, and the pool's settings. Its JSON form is
 *
 * <pre>
 * { "pool": "&lt;pool name&gt;", "tenant": "&lt;tenant&gt;", "settings": { "&lt;setting&gt;": "&lt;value&gt;", ... } }
 * </pre>
 *
 * where the tenant is optional.
 */
public final class RemoteMapping {

    private final String pool;
    private final Map<String, String> settings;
    private final Optional<TenantIdentifier> tenant;

    RemoteMapping(final String pool, final String tenant, final Map<String, String> settings) {
        // A mapping always names a pool. The reader rejects a missing pool before this point.
        Objects.requireNonNull(pool);
        this.pool = pool;
        // Only null means no tenant. An empty string still becomes a tenant.
        this.tenant = tenant == null ? Optional.empty() : Optional.of(new RemoteTenant(tenant));
        // The view is read-only over the caller's map, and settings must not be null.
        this.settings = Collections.unmodifiableMap(settings);
    }

    /**
     * @return the name of the pool.
     */
    public String pool() {
        return pool;
    }

    /**
     * @return the settings of the pool.
     */
    public Map<String, String> settings() {
        return settings;
    }

    /**
     * @return the tenant the host belongs to, empty if the server named none.
     */
    public Optional<TenantIdentifier> tenant() {
        return tenant;
    }

    @Override
    public String toString() {
        // Settings are left out of the text, and a missing tenant shows as null.
        return "RemoteMapping [pool=" + pool + ", tenant=" + tenant.map(Object::toString).orElse(null) + "]";
    }

    /**
     * A tenant named by the remote configuration server.
     */
    private static final class RemoteTenant implements TenantIdentifier {
        private final String name;

        RemoteTenant(final String name) {
            this.name = name;
        }

        @Override
        public boolean equals(final Object obj) {
            // Tenants are equal by name alone, and hashCode uses the same name.
            return obj instanceof RemoteTenant && name.equals(((RemoteTenant) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
