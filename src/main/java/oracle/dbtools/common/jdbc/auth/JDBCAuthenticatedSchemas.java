package oracle.dbtools.common.jdbc.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Hands out JDBCAuthenticatedSchema instances for a schema connection factory. It keeps one
 * PoolAuthenticatedSchemas per pool identifier and replaces it once its pool stops being valid.
 */
@Provides
public class JDBCAuthenticatedSchemas {


    private final String administratorRoleName;
    private final Log log;
    /**
     * Keyed by pool identifier, not by user. There is no size bound or expiry, and an entry is
     * dropped only when authenticate finds its pool invalid.
     */
    private final Cache<DataSourceIdentifier, PoolAuthenticatedSchemas> poolAuthenticatedSchemas;
    private final RoleBasedPrincipals principals;
    private final boolean isServiceConsoleEnabled;

    /**
     * Service console roles are never checked through this constructor.
     */
    public JDBCAuthenticatedSchemas(Log log, RoleBasedPrincipals principals, String administratorRoleName) {
       this(log, principals, administratorRoleName, false);
    }

    @Inject
    public JDBCAuthenticatedSchemas(Log log, RoleBasedPrincipals principals, @Optional @Named("jdbc.auth.admin.role") String administratorRoleName, @Optional @Named(SERVICE_CONSOLE_ENABLED) Boolean isServiceConsoleEnabled) {
        this.log = log;
        this.principals = principals;
        this.poolAuthenticatedSchemas = CacheBuilder.newBuilder()
                .build();
        this.administratorRoleName = administratorRoleName;
        // A missing flag counts as disabled.
        this.isServiceConsoleEnabled = isServiceConsoleEnabled == null? false: isServiceConsoleEnabled.booleanValue();
    }

    /**
     * Return the {@link JDBCAuthenticatedSchema} already present in the request obtained
     * from the given <code>handler</code>, if any. Otherwise obtain a user name and password
     * from the <code>handler</code> through a {@link NameCallback} and a {@link PasswordCallback}
     * and validate them against <code>target</code>.
     * @param target the {@link SchemaConnectionFactory} to authenticate against
     * @param handler the {@link CallbackHandler}
     * @return a {@link JDBCAuthenticatedSchema} which contains the authentication
     *   or <code>null</code> if authentication failed
     */
    public JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, CallbackHandler handler) {
        // A schema already placed in the request's service scope is reused. Repeat calls within
        // one request then need no credentials and no database round trip.
        JDBCAuthenticatedSchema existing = existing(handler);
        if (existing != null)
            return existing;

        NameCallback n = new NameCallback("username");
        PasswordCallback p = new PasswordCallback("password", false);
        Callback[] callbacks = new Callback[]{n, p};
        try {
            handler.handle(callbacks);
            String name = n.getName();
            char[] pwd = p.getPassword();
            // Credentials the handler leaves unset are a failed login, not an error.
            if (name == null || pwd == null)
                return null;
            // The password char array becomes a String here because the rest of the chain takes a
            // String.
            return authenticate(target, name, new String(pwd));
        } catch (UnsupportedCallbackException | IOException e) {
            // Unlike existing(), a handler that cannot supply name and password is not swallowed
            // here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Create a {@link JDBCSchemaChecker} to perform additional checks when
     * authenticating jdbc based connection pools
     * @param principals the {@link RoleBasedPrincipals}
     * @param schema the {@link SchemaConnectionFactory} pool
     * @param administratorRoleName the role name required for an administrator
     * @return a {@link JDBCSchemaChecker}
     * @throws SQLException when performing additional authentication checks
     *   against the database.
     */
    protected JDBCSchemaChecker schemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema, String administratorRoleName) throws SQLException {
        return new JDBCSchemaChecker(principals, schema, administratorRoleName, isServiceConsoleEnabled);
    }

    /**
     * Perform authentication with the given user and password and validate the resulting
     * schema credentials with the database at <code>target</code>.
     *
     * @param target the {@link SchemaConnectionFactory} to authenticate against
     * @param user the name of the user to authenticate
     * @param password the password of the user to authenticate
     * @return a {@link JDBCAuthenticatedSchema} which contains the validated authentication
     *   or <code>null</code> if authentication failed
     */
    public JDBCAuthenticatedSchema authenticate(SchemaConnectionFactory target, String user, String password) {
        DataSourceIdentifier poolIdentifier = null;
        // Users the target does not accept never reach the database and get null.
        if (canAuthenticateWith(target, user)) {
            try {
                // Assigned before the cache lookup so that a failure can report which pool it
                // concerns.
                poolIdentifier = target.id().poolIdentifier();
                // Guava runs the loader only for an absent key. If the loader throws an unchecked
                // exception, it comes back wrapped in UncheckedExecutionException.
                PoolAuthenticatedSchemas poolAuthenticated =  poolAuthenticatedSchemas.get(poolIdentifier, new PoolAuthenticatedSchemasLoader(target));
                boolean isPoolValid = true;
                try {
                    isPoolValid = poolAuthenticated.isValid();
                } catch (RuntimeException e) {
                    isPoolValid = false;
                }
                if (!isPoolValid) {
                    // current connection factory is no longer valid so retrieve again
                    poolAuthenticatedSchemas.invalidate(poolIdentifier);
                    // The reload re-checks the pool in the constructor. If the pool is still
                    // unusable this throws and becomes a connection pool error below.
                    poolAuthenticated =  poolAuthenticatedSchemas.get(poolIdentifier, new PoolAuthenticatedSchemasLoader(target));                    
                }
                return poolAuthenticated.authenticate(user, password);
            } catch (UncheckedExecutionException e) {
                log.severe(e);
                // Failures building the pool entry surface as connection pool errors, not as
                // refused logins.
                throw ConnectionPoolExceptions.from(poolIdentifier, null, e);
            }
            catch (ExecutionException e) {
                // Checked loader failures are only logged, and the caller sees null, as for bad
                // credentials.
                log.severe(e);
            }
        }
        return null;
    }

    /**
     * Looks for an authenticated schema left in the current request's Services scope. Any missing
     * link (no request, no scope, none provided) yields null. A handler that cannot supply the
     * request is logged and treated the same way.
     */
    private JDBCAuthenticatedSchema existing(CallbackHandler handler) {
        HttpServletRequestCallback r = new HttpServletRequestCallback();
        Callback[] callbacks = new Callback[]{r};
        try {
            handler.handle(callbacks);
            HttpServletRequest request = r.getRequest();
            if (request == null)
                return null;

            Services scope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
            if (scope == null)
                return null;

            JDBCAuthenticatedSchema existing = Iterables.first(scope.acquireAll(TypeQualifier.provides(JDBCAuthenticatedSchema.class), true));
            return existing;
        } catch (UnsupportedCallbackException | IOException e) {
            log.warning(e);
        }
        return null;
    }

    /**
     * Decides, without touching the database, whether user may log in against target.
     */
    private static boolean canAuthenticateWith(SchemaConnectionFactory target, String user) {

        // First check that we can authenticate with this user name
        if (target.canAuthenticate(user)) {

            JDBCAuthenticationMode authenticationMode = target.authenticationMode();
            String schema = target.id().schema();
            if (schema == null) {
                // No current schema so any user can authenticate
                // when the authentication mode allows any schema.
                return JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode;
            } else if (target.useRequestCredentials()) {
                // this pool is configured to use request credentials, which means anyone can authenticate
                // because it will be directly authenticated to this username
                return JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode;
            } else {

                // A named schema only accepts its own owner. Authentication must not be disabled,
                // the schema type must be ORDS or ORDS_AND_APEX, and user must equal the schema
                // ignoring case, so schema "hr" accepts user "HR".
                final SchemaType schemaType = target.id().schemaType();

                return JDBCAuthenticationMode.DISABLED != authenticationMode   // check that authentication is not disabled
                    && (SchemaType.ORDS == schemaType
                            || SchemaType.ORDS_AND_APEX == schemaType)
                    && schema.toUpperCase().equals(user.toUpperCase()); // but schema is valid and user matches it
            }
        }
        return false;
    }

    // Name of the feature flag that enables the service console
    private final String SERVICE_CONSOLE_ENABLED = "feature.serviceconsole";

    /**
     * Cache loader that runs only when the pool identifier has no entry.
     */
    private class PoolAuthenticatedSchemasLoader implements Callable<PoolAuthenticatedSchemas>{

        private final SchemaConnectionFactory target;

        private PoolAuthenticatedSchemasLoader(SchemaConnectionFactory target) {
            this.target = target;
        }
        @Override
        public PoolAuthenticatedSchemas call() throws Exception {
            return new PoolAuthenticatedSchemas(target);
        }

    }
    /**
     * Per-pool authentication state. Construction fails unless the pool is valid or uses request
     * credentials.
     */
    private class PoolAuthenticatedSchemas {

        private final SchemaConnectionFactory pool;

        PoolAuthenticatedSchemas(SchemaConnectionFactory pool) {
            if (pool == null)
                throw new IllegalStateException("Cannot construct a PoolAuthenticatedSchemas without a SchemaConnectionFactory");
            try {
                if (!pool.isValid() && !pool.useRequestCredentials())
                    // If the current schema connection cannot connect then JDBCAuthenticatedSchemas cannot
                    // be constructed.
                    // In the case of request credentials we will not be using pooled connections and instead
                    // always create a direct connection, so this is valid
                    throw new IllegalStateException("Cannot construct a PoolAuthenticatedSchemas with SchemaConnectionFactory:" + pool.id() + ", as is not valid.");
            } catch (Exception e) {
                // If the current schema connection cannot connect then JDBCAuthenticatedSchemas cannot
                // be constructed.
                throw new IllegalStateException("Cannot construct a PoolAuthenticatedSchemas with SchemaConnectionFactory:" + pool.id() + ", as it throws an exception", e);
            }
            this.pool = pool;
        }

        /**
         * Returns the authenticated schema only when both the database checks and the principal
         * check pass. Null means the login is refused.
         */
        JDBCAuthenticatedSchema authenticate(String user, String password) {
            try {
                // A copy of the pool carrying the caller's credentials. The schema checker
                // connects with it, so a wrong password shows up as an SQLException from the
                // check.
                SchemaConnectionFactory schema = pool.modify().schema(user, password).build();
                JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(schema);
                if (authenticatedSchema == null)
                    return null;    

                // A null principal is a refusal and falls through to null.
                RoleBasedPrincipal principal = authenticatedSchema.authenticate(user, password);
                if (principal != null) {
                    return authenticatedSchema;
                }
            } catch (SQLRecoverableException e) {
                // A recoverable JDBC failure points to a problem with the
                // connection to the database rather than with the credentials,
                // so it is reported as a connection pool error.
                log.warning(createMessage(user,e));
                // SQLRecoverableException is itself an SQLException, so this catch must come first
                // or it would be judged by error code below.
                throw ConnectionPoolExceptions.from(pool.id(), null, e);
            } catch (Exception e) {
                if (e instanceof SQLException) {
                    int error = ((SQLException)e).getErrorCode();
                    if (1017 == error || pool.useRequestCredentials()) {
                        // ORA-01017: invalid username/password; logon denied,
                        // or any failure of directly authenticated request credentials.
                        log.fine(createMessage(user, e));
                    } else if (isUserError(error)){
                        // the error will likely want to be reflected to the UI
                        // so create an informative message.
                        log.info(createMessage(user, e));
                    } else {
                        // some other database problem which should be
                        // manifested to the user as an internal server error.
                        throw ConnectionPoolExceptions.from(pool.id(), null, e);
                    }
                    // Invalid credentials, a locked account and request-credential failures end as
                    // a refused login, never as an exception.
                    return null;
                } else {
                  // some other database problem which should be
                  // manifested to the user as an internal server error.
                  throw ConnectionPoolExceptions.from(pool.id(), null, e);
                }
            }
            return null;
        }

        private boolean isUserError(int error) {
            // ORA-28000: the account is locked
            return error == 28000;
        }

        private String createMessage(String user, Exception cause) {
            return "Exception authenticating user:" + user +" . " + cause.getLocalizedMessage();
        }

        private JDBCAuthenticatedSchemasException createJDBCAuthenticatedSchemasException(String user, Exception cause) {
            return new JDBCAuthenticatedSchemasException(createMessage(user,  cause), cause);
        }

        private class JDBCAuthenticatedSchemasException extends Exception {

            private static final long serialVersionUID = 3463314892071142823L;

            public JDBCAuthenticatedSchemasException(String message, Exception  cause) {
                super(message, cause);
            }

        }

        /**
         * Builds the authenticated schema for the credentials already set on schema. Returns null
         * for a prohibited user, or when ORDS is not enabled and the pool's mode is not
         * ANY_SCHEMA.
         */
        private  JDBCAuthenticatedSchema authenticatedSchema(SchemaConnectionFactory schema) throws SQLException {
            // Check the roles of the schema and whether ORDS is enabled,
            // connecting with the supplied credentials.
            JDBCSchemaChecker checker = schemaChecker(principals, schema, administratorRoleName);
            JDBCSchemaChecker.SchemaStatus status = checker.check();
            if (status.prohibitedUser)
                return null;
            RoleBasedPrincipal schemaPrincipal = status.principal;

            // The password the caller supplied, as set through modify().schema in authenticate.
            String password = schema.id().password();
            JDBCAuthenticatedSchema.Builder authenticatedSchema = JDBCAuthenticatedSchema.builder(schema, password);
            if (status.ordsEnabled) {
                // ORDS is enabled
                // so we can use proxy connection for further schema requests
                authenticatedSchema.proxyConnection(schemaPrincipal, password);
            } else {
                // ORDS is not enabled
                // but we may be able to create a direct connection for further schema requests
                // if the authentication mode says that it is OK to do so

                JDBCAuthenticationMode authenticationMode = pool.authenticationMode();
                // Uses the authentication mode of the pool, not of the per-user copy.
                if (JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode) {
                    // anyone can authenticate
                    // create a direct connection because ORDS is not enabled
                    authenticatedSchema.directConnection(schemaPrincipal, password);
                } else {
                    return null;
                }
            }
            return authenticatedSchema.build();

        }

        /**
         * @return true if the underlying pool of this <code>schema</code> is valid
         */
        private boolean isValid() {
            // Called on every authenticate. A false or throwing result makes the caller rebuild
            // this entry.
            return pool.isValid();
        }
    }
}
