package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaChecker;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * Generates access tokens for a database user and writes them as JSON to stdout.
 */
@Provides
public class GenerateAccessToken {
    
    /**
     * The feature is enabled only when the flag is true and a service name suffix is configured.
     * The logging property is set JVM-wide as soon as the instance is constructed.
     */
    @Inject
    GenerateAccessToken(final Log log, final TimingClock clock, final DataSourceTargets dataSources, 
        final SchemaTargets schemas, final RoleBasedPrincipals principals,
        @Named("security.generate.token.enabled") final boolean generateAccessTokenEnabled, 
        @Named("security.generate.token.lifetime") final TimeDuration tokenLifetime,
        @Optional @Named("db.serviceNameSuffix") final String dbServiceNameSuffix,
        @Optional @Named("jdbc.auth.admin.role") final String administratorRoleName,
        @Named("stdout") final Appendable stdout) {
        // Suppress logging output for this command line tool.
        System.setProperty("logging.quiet", "true");
        this.log = log;
        this.clock = clock;
        this.schemas = schemas;
        this.dataSources = dataSources;
        this.principals = principals;
        this.tokenLifetime = tokenLifetime;
        this.enabled = generateAccessTokenEnabled && (dbServiceNameSuffix!=null);
        this.dbServiceNameSuffix = dbServiceNameSuffix;
        this.administratorRoleName = administratorRoleName;
        this.stdout = stdout;
    }
            
    public void execute(final Map<String,Object> values) throws Exception {
        if (enabled) {
            // Only "pool" has a default. "pdb-name", "database-user", "base-url" and
            // "redirect-path" must be present, or toString() on null throws NullPointerException.
            final String pool = get(values, "pool", "apex");
            final String pdbName = values.get("pdb-name").toString();
            // The suffix is appended as is. For example, pdb-name "hr" with suffix ".svc" gives
            // the service "hr.svc".
            final String fullyQualifiedServiceName = pdbName + dbServiceNameSuffix;
            final String databaseUser = values.get("database-user").toString();
            final URI baseUrl = URIs.create(values.get("base-url").toString());
            final String redirectPath = values.get("redirect-path").toString();
            final DataSourceIdentifier id = DataSourceIdentifier.builder(pool)
                .poolType(PoolType.ORDS_PUBLIC_USER)
                .schemaType(SchemaType.ORDS)
                .schema(databaseUser)
                .service(fullyQualifiedServiceName)
                .build();
            final DataSourceTarget dataSource = dataSources.target(id);
            // Verify that the database user may be used before issuing a token.
            final JDBCSchemaChecker checker = new JDBCSchemaChecker(principals, dataSource, 
                administratorRoleName);
            final JDBCSchemaChecker.SchemaStatus status = checker.check();
            // reportError always throws. The first failing check wins, and the prohibited-user
            // check runs before the ORDS-enabled check.
            if (status.prohibitedUser) {
                reportError("The specified database user is prohibited from being ORDS enabled");
            }
            if (!status.ordsEnabled) {
                reportError("The specified database user is not ORDS enabled");
            }
            final SchemaTarget schema = schemas.schemaTarget(id);
            // The token is encrypted with this schema's own keys, so it can be decoded only with
            // that schema's keys.
            final AccessTokenPayloads payloads = new AccessTokenPayloads(log, clock, schema.cryptoKeys(), 
                principals, tokenLifetime);
            // Generate the access token used to allow the database user to sign into the PDB.
            final AccessTokenPayload payload = new AccessTokenPayload(id, status.principal, redirectPath);
            final String accessToken = payloads.tokenPayload(payload);
            // URI.resolve keeps the path only up to the last "/". For example, base "/ords/" gives
            // "/ords/hr/", then "/ords/hr/scott/sign-in/token" for basePath "scott". A base of
            // "/ords" without the slash would give "/hr/".
            final URI pdbUrl = baseUrl.resolve(pdbName + "/");
            final URI schemaUrl = pdbUrl.resolve(schema.basePath() + "/");
            final URI loginUrl = schemaUrl.resolve("sign-in/token");
            // expires_in is the configured lifetime in seconds, the same lifetime written into the
            // token's duration.
            JSONResponse.write(stdout, "access_token", accessToken, "token_type", "bearer", 
                "expires_in", payloads.tokenLifeTime().convertTo(TimeUnit.SECONDS),
                "login_url", loginUrl.toASCIIString());
            stdout.append('\n');
        } else {
            reportError("The generate-access-token feature is not enabled");
        }
    }

    /**
     * Reads a value from the execution JSON value map.
     * @param values The JSON value map
     * @param name The name object to be read from the map.
     * @param defaultValue The default value to use if the map is
     * missing the object or its value is null. 
     * @return The found object toString value otherwise the default value.
     */
    private String get(final Map<String,Object> values, final String name, final String defaultValue) {
        final Object value = values.get(name);
        if (value==null) {
            return defaultValue;
        } else {
            return value.toString();
        }
    }
    
    /**
     * Reports an error in the input by throwing a {@link GenerateAccessTokenException}.
     * @param msg The error message.
     */
    private void reportError(final String msg) throws IOException {
        throw new GenerateAccessTokenException(msg);
    }
    
    /**
     * Flag indicating whether the generate-access-token feature has been enabled.
     */
    private final boolean enabled;
    private final DataSourceTargets dataSources;
    private final SchemaTargets schemas;
    private final String administratorRoleName;
    private final String dbServiceNameSuffix;
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final Appendable stdout;
    private final TimeDuration tokenLifetime;
    private final TimingClock clock;
}
