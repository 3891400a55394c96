/*
 * Authenticates a request against the injected schema connection factory by handing the callback
 * handler to JDBCAuthenticatedSchemas and turning what comes back into an AuthenticationResult.
 * The result is valid only when a schema and its principal are both returned.
 */
package oracle.dbtools.common.jdbc.auth;

import jakarta.inject.Inject;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JDBCSchemaAuthenticator extends AuthenticatorBase implements Authenticator {

    private final Log log;

    private final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas;
    /**
     * Injected as optional, so it may be null, and then every call returns an unknown result.
     */
    private final SchemaConnectionFactory dataSourceTarget;

    @Inject
    JDBCSchemaAuthenticator(Log log, JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas, @Optional SchemaConnectionFactory dataSourceTarget) {
        this.log = log;
        this.jdbcAuthenticatedSchemas = jdbcAuthenticatedSchemas;
        this.dataSourceTarget = dataSourceTarget;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {

        // Starts as unknown, so a missing factory, failed credentials or a schema without a
        // principal yield unknown rather than a rejection.
        AuthenticationResult result = AuthenticationResult.unknown();
        if (dataSourceTarget != null) {
            // May return a schema already stored in the request's service scope without checking
            // credentials again; connection pool failures are thrown out of this call.
            JDBCAuthenticatedSchema autheticatedSchemas = jdbcAuthenticatedSchemas.authenticate(dataSourceTarget, callbackHandler);
            if (autheticatedSchemas != null) {
                RoleBasedPrincipal principal = autheticatedSchemas.principal();
                if (principal != null) {
                    result = AuthenticationResult.valid(principal);
                }
            }
        }
        return result;
    }
}
