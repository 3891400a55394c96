/*
 * Resolves JDBC data sources for request hosts. Each host is turned into a tenant mapping
 * identifier, and the loaders are asked in iteration order; the first one that returns a data
 * source wins. The default data source is picked once, at construction. Startup publishes a
 * host-to-data-source function and an authenticator into a shared map held in a servlet context
 * attribute, and shutdown removes them again. Pool and lookup failures become
 * DatabaseNotAvailableException with a reason, then pass through JDBCDataSource.wrap so they can
 * leave Function.apply, which declares no SQLException.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.servlet.ServletContext;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.entrypoint.WebApplicationLifeCycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.ConnectionNotAvailableReason;
import oracle.dbtools.plugin.api.jdbc.DatabaseNotAvailableException;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.jdbc.SchemaNotAvailableException;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;

/**
 * Provides JDBC data sources for hosts. Each host is mapped to a tenant
 * mapping identifier, which is then resolved by the
 * {@link JDBCDataSourceLoader loaders}.
 */
@Provides
public class JDBCDataSourcesProvider implements JDBCDataSources, WebApplicationLifeCycle {

    /**
     * Empty when no loader offers a default, in which case defaultDataSource() returns null.
     */
    private final Optional<JDBCDataSource> defaultDataSource;
    /**
     * A single instance is registered as both enumerator and supplier, and it also backs the
     * authenticator.
     */
    private final HostMapper hostMapper;
    private final Iterable<JDBCDataSourceLoader> loaders;
    private final TenantMappingIdentifiers mappingIdentifiers;
    public static final String EXTERNAL_SCHEMA_AUTHENTICATOR = "authenticator";
    public static final String EXTERNAL_SCHEMA_ENUMERATOR = "enumerator";
    public static final String EXTERNAL_SCHEMA_SUPPLIER = "supplier";
    public static final String EXTERNAL_SERVICES_ATTRIBUTE = "oracle.dbtools.external.services";

    @Inject
    public JDBCDataSourcesProvider( Iterable<JDBCDataSourceLoader> loaders, TenantMappingIdentifiers mappingIdentifiers ) {
        this.loaders = loaders;
        Optional<JDBCDataSource> defaultDataSource = Optional.empty();
        // Every loader is consulted, and a later default replaces an earlier one. For example,
        // with loaders A, B and C where A and C offer defaults, C's default is kept.
        for ( JDBCDataSourceLoader loader : loaders ) {
            Optional<JDBCDataSource> dataSource = loader.defaultDataSource();
            if ( dataSource.isPresent() ) { // Last wins.
                defaultDataSource = dataSource;
            }
        }

        this.defaultDataSource = defaultDataSource;
        hostMapper = new HostMapper();
        this.mappingIdentifiers = mappingIdentifiers;
    }

    @Override
    public JDBCDataSource dataSource(String host) {
        for ( JDBCDataSourceLoader loader : loaders ) {
            // The request and identifier depend only on host but are rebuilt on each pass. Loader
            // order alone decides precedence when several loaders know the identifier.
            HostRequest request = HostRequest.from(host);
            TenantMappingIdentifier id = mappingIdentifiers.from(request);
            Optional<JDBCDataSource> dataSource = loader.dataSource(id);
            if ( dataSource.isPresent() ) {
                return dataSource.get();
            }
        }
        // Null means no loader recognised the identifier; HostMapper turns this into
        // NOT_AUTHORIZED_OR_NOT_FOUND.
        return null;
    }

    @Override
    public JDBCDataSource defaultDataSource() {
        return defaultDataSource.orElse(null);
    }

    /**
     * Removes the enumerator, supplier and authenticator registered at startup
     * from the external services map of the servlet context, if there is one.
     */
    @Override
    public void shutdown(ServletContext servletContext) {
        Object existing = servletContext.getAttribute(EXTERNAL_SERVICES_ATTRIBUTE);
        // When the attribute is absent or not a Map, nothing happens; the instanceof test alone
        // already excludes null.
        if(existing != null && existing instanceof Map) {
            Map<String, Object> externalServices = (Map<String, Object>)existing;
            // Locks on the map itself, as startup does, so removals and registrations on the
            // shared map never interleave.
            synchronized(externalServices) {
                externalServices.remove(EXTERNAL_SCHEMA_ENUMERATOR);
                externalServices.remove(EXTERNAL_SCHEMA_SUPPLIER);
                externalServices.remove(EXTERNAL_SCHEMA_AUTHENTICATOR);
            }
        }
    }


    /**
     * Registers the host mapper as enumerator and supplier, and an
     * authenticator, in the external services map of the servlet context, if
     * there is one.
     *
     * @throws IllegalStateException when any of these services is already
     *   registered
     */
    @Override
    public void startup(ServletContext servletContext) {
        Object existing = servletContext.getAttribute(EXTERNAL_SERVICES_ATTRIBUTE);
        if(existing != null && existing instanceof Map) {
            Map<String, Object> externalServices = (Map<String, Object>)existing;
            synchronized(externalServices) {
                // All three keys are checked before any is put, so on a conflict nothing from this
                // instance is registered. A second startup against the same map therefore fails
                // until shutdown has run.
                if(externalServices.containsKey(EXTERNAL_SCHEMA_ENUMERATOR) ||
                   externalServices.containsKey(EXTERNAL_SCHEMA_AUTHENTICATOR) ||
                   externalServices.containsKey(EXTERNAL_SCHEMA_SUPPLIER)) {
                    throw new IllegalStateException(EXTERNAL_SERVICES_ATTRIBUTE + " is already initialized");
                }
                externalServices.put(EXTERNAL_SCHEMA_ENUMERATOR, hostMapper);
                externalServices.put(EXTERNAL_SCHEMA_SUPPLIER, hostMapper);
                externalServices.put(EXTERNAL_SCHEMA_AUTHENTICATOR, new AuthenticatorWrapper());
            }
        }
    }


    private class AuthenticatorWrapper implements Function<String,BiFunction<String, char[], Boolean>> {

        @Override
        public  BiFunction<String, char[], Boolean> apply(String host) {
            // Resolution failures surface as the exception thrown by the host mapper rather than
            // as a null result.
            final JDBCDataSource source = hostMapper.apply(host);
            if(source == null) {
                return null;
            }
            return new BiFunction<String, char[], Boolean>() {
                @Override
                public Boolean apply(String username, char[] password) {
                    try {
                        try {
                            return source.authenticate(username, password);
                        }
                        catch(ConnectionPoolException e) {
                            // The converted exception is a SQLException, so the outer handler
                            // catches it and wraps it like any other SQL failure.
                            throw asSQLException(host, e);
                        }
                    } catch (SQLException e) {
                        throw JDBCDataSource.wrap(e);
                    }
                }
                
            };
        }
    }

    /**
     * The checks run in order, so an error that is both does-not-exist and possibly stale is
     * reported as NOT_AUTHORIZED_OR_NOT_FOUND. Stale metadata alone gives
     * SERVER_REJECTED_CONNECTION, and anything else gives CLIENT_COULD_NOT_ESTABLISH_CONNECTION.
     */
    private SQLException asSQLException(String host, ConnectionPoolException e)
            throws SchemaNotAvailableException {
        if(e.error().isDoesNotExist()) {
            return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, e);
        }else if(e.error().mayHaveStaleMetadata()) {
            return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.SERVER_REJECTED_CONNECTION, e);
        }
        else {
            return new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.CLIENT_COULD_NOT_ESTABLISH_CONNECTION, e);
        }
    }


    private class HostMapper implements Function<String, JDBCDataSource> {

        @Override
        public JDBCDataSource apply(String host) {
            try {
                try {
                    JDBCDataSource dataSource = dataSource(host);
                    if(dataSource == null){
                        // This exception has no cause; it is thrown inside the inner try and
                        // caught by the outer SQLException handler.
                        throw new DatabaseNotAvailableException(host, ConnectionNotAvailableReason.NOT_AUTHORIZED_OR_NOT_FOUND, null);
                    }
                    else {
                        return dataSource;
                    }
                }
                catch(ConnectionPoolException e) {
                    // Pool errors from the lookup get a host-specific reason first, then reach the
                    // same wrapping path as other SQL failures.
                    throw asSQLException(host, e);
                }
            } catch (SQLException e) {
                throw JDBCDataSource.wrap(e);
            }
        }
    }
}
