package oracle.dbtools.url.mapping.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.TargetNotAvailableException;

/**
 * A class that can be used to manage injection and closure of pool based
 * connections against {@link SchemaConnectionFactory schema connection
 * factories}.
 * <p>
 * Connections are removed from the pool at injection and should therefore be
 * returned to the pool at closure.
 */
public class PoolInjector implements AutoCloseable {

    private final SchemaConnectionFactory factory;
    private final List<Connection> injected;
    private final Log log;
    private final Services.Builder scope;

    /**
     * Constructs a pool injector.
     * 
     * @param log log
     * @param factory factory for pool based connections
     * @param scope services scope
     */
    public PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope) {
        this(log, factory, scope, new ArrayList<Connection>());
        // Only the public constructor registers the closer. Closing the scope therefore returns
        // every connection injected through this injector or any via() variant, since they share
        // the same list.
        scope.onClose(new InjectedConnectionsCloser(this));
    }

    /**
     * Does not register with the scope, so that one closer covers the shared list when used by
     * via().
     */
    private PoolInjector(Log log, SchemaConnectionFactory factory, Services.Builder scope, List<Connection> injectedConnections) {
        this.log = log;
        this.factory = factory;
        this.scope = scope;
        this.injected = injectedConnections;
    }
    
    /**
     * Injects a connection of the specified type into the underlying scope.
     * This is a variant of
     * {@link #inject(ConnectionSchemaType, Set) the main injector method}.
     * 
     * @param connectionType connection schema type
     * @param constraints connection type qualifiers
     * @return this injector
     * @throws ConnectionPoolException when the connection cannot be obtained
     *   from the underlying pool
     * @throws ServiceUnavailableException when the connection cannot be made
     *   available to the caller
     * @throws InternalServerException an unknown, internal error
     * @see #inject(ConnectionSchemaType, Set)
     */
    @SafeVarargs
    public final PoolInjector inject(ConnectionSchemaType connectionType, TypeQualifier<Connection> ... constraints) {
        return inject(connectionType, Arrays.asSet(constraints));
    }

    /**
     * Injects a connection of the specified type, with the specified
     * constraints, into the underlying scope. The connection must be returned
     * to the underlying pool by either calling {@link #close()} or
     * {@link Connection#close()}. Otherwise the pool may become exhausted.
     * 
     * @param connectionType connection schema type
     * @param constraints connection type qualifiers
     * @return this injector
     * @throws ConnectionPoolException when the connection cannot be obtained
     *   from the underlying pool
     * @throws ServiceUnavailableException when the connection cannot be made
     *   available to the caller
     * @throws InternalServerException an unknown, internal error
     * @see SchemaConnectionFactory#inject(oracle.dbtools.common.di.Services.Builder, ConnectionSchemaType, Set)
     */
    public PoolInjector inject(ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints) 
      throws ConnectionPoolException, ServiceUnavailableException, InternalServerException {
        log.fine("Injecting connection of type: " + connectionType);
        Connection conn = null;
        try {
            // The factory also puts the connection into the scope. A null result is not tracked
            // and is not an error.
            conn = factory.inject(scope, connectionType, constraints);
            if(conn != null) {
                injected.add(conn);
            }
            return this;
        }
        catch(ConnectionPoolException e) {
            close(conn);
            // Pool exhaustion is reported as too many requests, with reasons taken from the
            // exception message. Any other pool failure means the target is not available.
            if((Object) e instanceof AllConnectionsInUseException) {
                Iterable<Reason> reasons = Reason.reasons(e.getMessage(), e);
                throw new TooManyRequestsException(e.getCause(), reasons);
            }
            else {
                throw new TargetNotAvailableException(e);
            }
            
        } catch (SQLException e) {
            close(conn);
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        } catch (Throwable e) {
            close(conn);
            throw new InternalServerException(e);
        }
    }
    
    /**
     * Returns a variant of this injector that injects connections from the
     * specified schema connection factory. It can be used to renew an expired
     * factory or to inject instead from a variety of factories.
     * 
     * @param factory factory for pool based connections
     * @return a new injector sharing the injected connections of this injector
     */
    public PoolInjector via(SchemaConnectionFactory factory) {
        // The variant shares scope, log and connection list, so closing either injector closes
        // connections injected through both.
        return new PoolInjector(log, factory, scope, injected);
    }
    
    /**
     * Closes this injector. All injected connections are also returned to the
     * pool.
     */
    @Override
    public void close() {
        // The list is not cleared. A second call, such as an explicit close followed by the scope
        // closing, closes the same connections again.
        for(Connection conn : injected) {
            close(conn);
        }
    }
    
    private final void close(Connection conn) {
        Closeables.close(conn);
    }
    
    /**
     * Run by the scope on close. It holds the injector so that its connections can be returned to
     * the pool.
     */
    private static final class InjectedConnectionsCloser implements Runnable {
        
        private final PoolInjector poolInjector;
        
        private InjectedConnectionsCloser(PoolInjector poolInjector) {
            this.poolInjector = poolInjector;
        }

        @Override
        public void run() {
            poolInjector.close();
        }
    }
}
