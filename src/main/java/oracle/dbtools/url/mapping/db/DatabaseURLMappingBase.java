/*
 * Maps requests onto a database pool target and an optional schema target, narrowing a pool-only
 * mapping into PDB-specific or schema-specific mappings by reading the first path segment of the
 * request. resolve and child do that narrowing, and resolvePLSQLGatewayCall then swaps in a PL/SQL
 * gateway mapper when the request matches one. addServices runs per request: it picks the pool,
 * which may carry request credentials or gateway settings, and binds into a Services.Builder the
 * layered configuration, the authenticated schema, connections, crypto keys, the realm and
 * identity-domain constraints. If any of that throws, the PoolInjector is closed. Every change
 * produces a new mapping through modify().build(), and the nested loader reads the gateway proxy
 * user from the database.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainConstraint;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConfigurationIsTemplateException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchema;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.MaybeInjectable;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotAuthorizedOrNotFoundException;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.URLMappingMessages;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * This is the parent implementation of {@link DatabaseURLMapping}.
 */
public abstract class DatabaseURLMappingBase extends URLMappingBase implements DatabaseURLMapping {
    /**
     * Builder state shared by concrete mapping builders; subclasses implement build() and read the
     * schema target back through schema().
     */
    public abstract static class BuilderBase extends URLMappingBase.BuilderBase implements DatabaseURLMapping.Builder {
        private SchemaTarget schema;

        /**
         * Overrides the default request mapper.
         * 
         * @param mapper the request mapper
         * @return this builder
         */
        @Override
        public BuilderBase mapper(RequestMapper mapper) {
            // Overridden only to narrow the return type, so chained calls keep this builder type
            // and can still reach schema(SchemaTarget).
            super.mapper(mapper);
            return this;
        }

        @Override
        public BuilderBase schema(SchemaTarget schema) {
            // A null schema target is allowed; the built mapping then reports
            // IdentityDomain.none() and refresh() falls back to the superclass behaviour.
            this.schema = schema;
            return this;
        }

        protected SchemaTarget schema() {
            return schema;
        }

        @Override
        public abstract DatabaseURLMapping build();
    }

    private static final String DEFAULT_PROXY_PLSQL_GATEWAY_USER = "APEX_PUBLIC_USER";
    /**
     * Source of the identity domain, crypto keys and APEX workspace identifier bound per request;
     * may be null.
     */
    private final SchemaTarget schema;
    /**
     * Pool the mapping routes to; part of equals/hashCode, and its id decides whether the mapping
     * is pool-only or schema-specific.
     */
    protected final DataSourceTarget target;
    /**
     * Gateway proxy user name, supplied by PlsqlGatewayProxyUserLoader and read through
     * getPlsqlGatewayProxyUser.
     */
    private final AtomicLoader<String> plsqlGatewayUser;

    /**
     * Transient and left out of equals/hashCode, so mappings compare equal regardless of which
     * dependency set built them.
     */
    protected final transient DatabaseURLMappingDependencies deps;

    protected DatabaseURLMappingBase(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema) {
        super(mapper);
        this.deps = deps;
        this.target = target;
        this.schema = schema;
        // The loader is bound to the constructor's target, so a mapping rebuilt with another
        // target gets its own proxy-user lookup.
        this.plsqlGatewayUser = new AtomicLoader<String>(new PlsqlGatewayProxyUserLoader(target));
    }

    /**
     * Tries the prefix first as a PDB name the pool can resolve, then as a schema alias when the
     * pool is valid and supports schema resolution. It returns null for a null prefix, an unknown
     * alias, or a pool error flagged as does-not-exist; other pool errors become
     * TargetNotAvailableException. Example: prefix "hr" is not a PDB, the schema lookup finds
     * "hr", so the result has base path "hr" and the merged schema target.
     */
    @Override
    public DatabaseURLMapping child(final String prefix) {
        if (prefix != null) {
            final RequestMapper mapper = mapper();
            final DataSourceTarget.ResolvedTarget resolved = target.resolve(prefix);
            if (resolved != null) {
                final DataSourceTarget pdbPool = resolved.target();
                // The PDB mapper gets the resolved base path and is built through pdbMapping();
                // the new mapping keeps this mapping's schema target.
                final RequestMapper pdbMapper = mapper.modify().basePath(resolved.basePath()).pdbMapping().build();
                DatabaseURLMapping pdb = modify().mapper(pdbMapper).target(pdbPool).build();
                return pdb;
            }

            if (target.isValid() && target.supportsSchemaResolution()) {
                final Log log = deps.log;
                final SchemaTargets schemas = deps.schemas;
                final String schemaAlias = prefix;
                try {
                    if (schemaAlias == null) {
                        return null;
                    }
                    final SchemaTarget schema = schemas.schemaTarget(target(), schemaAlias);
                    if (schema == null) {
                        return null;
                    }
                    RequestMapper schemaMapper = mapper.modify().basePath(schemaAlias).build();
                    // merge carries this mapping's identity domain onto the looked-up schema
                    // target so a child keeps its parent's domain.
                    SchemaTarget merged = merge(schema(), schema);
                    DatabaseURLMapping schemaMapping = modify().mapper(schemaMapper).schema(merged).build();
                    return schemaMapping;
                } catch (ConnectionPoolException e) {
                    ServiceUnavailableError error = e.error();
                    // A missing schema or pool is treated as "no such child" rather than an
                    // outage, so the caller can try other mappings.
                    if (error.isDoesNotExist()) {
                        log.finest(e);
                        return null;
                    }
                    throw new TargetNotAvailableException(e);
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Adds schema and target to the superclass comparison; deps and the cached proxy user do
        // not affect equality.
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DatabaseURLMappingBase)) {
            return false;
        }
        final DatabaseURLMappingBase other = (DatabaseURLMappingBase) obj;
        return Objects.equals(schema, other.schema) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        // Folds the same two fields as equals into the superclass hash, keeping hashCode
        // consistent with equals.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(schema, target);
        return result;
    }

    @Override
    public abstract BuilderBase modify();

    @Override
    public DatabaseURLMapping normalize(ServletRequest request) {
        // Applies only the PL/SQL gateway step, with no PDB or schema lookup; the result can be
        // null for a legacy pool whose request matches neither the gateway mapper nor an admin
        // connection pattern.
        return resolvePLSQLGatewayCall(this, request);
    }

    @Override
    public URLMapping refresh() {
        final SchemaTarget schema = schema();
        if (schema != null) {
            // Resets the schema type to UNKNOWN and clears the workspace identifier, base path and
            // crypto keys so resolveSchemaType looks them up again; the identity domain and other
            // fields are kept.
            SchemaTarget unknown = schema.modify().schemaType(SchemaType.UNKNOWN).apexWorkspaceIdentifier(null).basePath(null).cryptoKeys(null).build();
            DatabaseURLMapping refreshed = modify().schema(unknown).build();
            return refreshed;
        } else {
            return super.refresh();
        }
    }

    /**
     * For a pool-only mapping, tries the first path segment as a PDB, then as a schema alias. For
     * a schema of UNKNOWN type, or a schema inside a container, tries the alias against the pool
     * with its schema stripped, else looks up the schema type. Example: pool-only mapping, request
     * /hr/emp, no PDB named "hr", schema alias "hr" found, so the schema mapping is chosen.
     * resolveSchemaType can yield null, and the gateway step passes that null through.
     */
    @Override
    public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException {
        final Log log = deps.log;
        DatabaseURLMapping chosen = this;
        final RequestMapper mapper = mapper();

        if (isPoolOnlyMapping(this)) {
            DatabaseURLMapping pdbMapping = checkPDBMapping(mapper, target, request);
            if (pdbMapping == null) {
                final ServletRequest modified = modified(mapper, request);
                final String schemaAlias = firstPathSegment(modified);
                DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, target, schemaAlias);
                if (schemaMapping != null) {
                    chosen = schemaMapping;
                }
            } else {
                log.finest("mapped as PDB mapping");
                chosen = pdbMapping;
            }
        } else {
            // schemaType returns UNKNOWN only when the pool id names a schema whose type has not
            // been resolved yet.
            if (SchemaType.UNKNOWN == schemaType(target)) {
                DataSourceIdentifier id = id();
                // Without a container the path is not consulted; the schema type comes from the
                // schema repository.
                if (id.container() == null) {
                    chosen = resolveSchemaType(this);
                } else {
                    final ServletRequest modified = modified(mapper, request);
                    // With a container, the first segment may name a different schema, so the
                    // alias is resolved against the pool with its schema removed.
                    final DataSourceTarget poolOnly = target.modify().schema(null).build();
                    final String schemaAlias = firstPathSegment(modified);
                    DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
                    if (schemaMapping == null) {
                        chosen = resolveSchemaType(this);
                    } else {
                        chosen = schemaMapping;
                    }
                }
            } else if (id().container() != null) {
                final ServletRequest modified = modified(mapper, request);
                final DataSourceTarget poolOnly = target.modify().schema(null).build();
                final String schemaAlias = firstPathSegment(modified);
                DatabaseURLMapping schemaMapping = checkSchemaMapping(mapper, request, poolOnly, schemaAlias);
                if (schemaMapping != null) {
                    chosen = schemaMapping;
                }
            }
        }
        // The gateway check runs on whichever mapping was chosen above, including this one.
        chosen = resolvePLSQLGatewayCall(chosen, request);
        if (chosen != this) {
            log.finest("Resolved partial url mapping: " + this + " to: " + chosen);
        }
        return chosen;
    }

    @Override
    public DatabaseURLMapping resolveSchemaType() {
        final DataSourceIdentifier id = id();
        if (id.schema() != null && id.schemaType() == SchemaType.UNKNOWN) {
            return resolveSchemaType(this);
        } else {
            return this;
        }
    }

    @Override
    protected void addServices(ServletRequest request, Services.Builder services) {
        final Log log = deps.log;
        final ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;

        // Runs first so that the admin connection pattern and PL/SQL matching below see the
        // lowercased first segment.
        final ServletRequest req = normalizeRequestUri(request, target.id().poolType());
        final SchemaTarget schema = schema();

        // Static gateway resources and request-credential pools replace the mapping's target for
        // this request only.
        final DataSourceTarget pool = target(req);
        final MaybeInjectable injectable = injectable(pool);
        // Tracks injections against the chosen pool so the catch block can release them if a later
        // step fails.
        final PoolInjector poolInjector = new PoolInjector(log, pool, services);
        final boolean matchesPLSQLRequest = matchesPLSQLRequest(req);
        try {
            // May throw UnauthorizedException for bad Basic credentials, or
            // TargetNotAvailableException when the pool cannot be reached.
            JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(req, pool);
            if (authenticatedSchema != null) {
                services.set(JDBCAuthenticatedSchema.class, authenticatedSchema);
            }
            // override the pool configuration with the request configuration conf carried inside the url mapping

            final Configuration conf = injectConfigurationWithSchemaOverride(req, services, pool, matchesPLSQLRequest);
            final boolean injectsConnection = injectable.injectsConnection();
            ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(mapper().modified(req));
            // An admin connection is injected only when the pool has no schema, the injectable
            // provides connections, the URL matches a non-DEFAULT connection pattern, and the pool
            // is not EMBEDDED. Example: a CDB_ADMINISTRATOR pattern on a non-CDB target makes
            // checkCorrectConnectionType throw ForbiddenException, which the catch below handles.
            if (pool.id().schema() == null && injectsConnection && connectionType != null && ConnectionSchemaType.DEFAULT != connectionType && pool.id().poolType() != PoolType.EMBEDDED) {
                switch (connectionType) {
                case TARGET_BASED_ADMINISTRATOR:
                    try {
                        // Picks the CDB or PDB administrator connection from the target itself; a
                        // SQLException while probing is only logged, and no admin connection is
                        // injected.
                        if (target.connectionDescriptor().isCDB()) {
                            poolInjector.inject(ConnectionSchemaType.CDB_ADMINISTRATOR, NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
                        } else {
                            poolInjector.inject(ConnectionSchemaType.ADMINISTRATOR, NamedConnections.NAMED_ADMIN_CONSTRAINT);
                        }
                    } catch (SQLException e) {
                        log.fine("SQLException thrown while attempting to determine if the URL maps to a CBD for TARGET_BASED_ADMINISTRATOR connection. " + e.getMessage());
                    }
                    break;
                case CDB_ADMINISTRATOR:
                    checkCorrectConnectionType(true);
                    poolInjector.inject(ConnectionSchemaType.CDB_ADMINISTRATOR, NamedConnections.NAMED_CDB_ADMIN_CONSTRAINT);
                    break;
                default:
                    checkCorrectConnectionType(false);
                    poolInjector.inject(ConnectionSchemaType.ADMINISTRATOR, NamedConnections.NAMED_ADMIN_CONSTRAINT);
                    break;

                }
            } else if (injectsConnection && !isTemplate(target)) {
                // A pool whose configuration is a template receives no default connection.
                poolInjector.inject(ConnectionSchemaType.DEFAULT, injectable.injectionConstraints());
            } else if (pool.useRequestCredentials() && authenticatedSchema != null) {
                // Request-credential pools offer only a plain Connection qualifier, and only once
                // credentials have authenticated.
                poolInjector.inject(ConnectionSchemaType.DEFAULT, new LinkedHashSet<>(Arrays.asList(TypeQualifier.provides(Connection.class))));
            }

            if (matchesPLSQLRequest) {
                // The gateway connection is injected in addition to any connection bound above,
                // under the PL/SQL-named constraint.
                injectPLSQLGatewayConnection(services, authenticatedSchema, poolInjector);
            }
            final SchemaType type = schemaType(target);
            // Reads crypto keys from schema(), which must be non-null whenever the schema type
            // requires keys; otherwise the type is explicitly ignored.
            if (type != null && type.requiresCryptoKeys()) {
                services.set(CryptoKeys.class, schema.cryptoKeys());
            } else {
                services.ignore(CryptoKeys.class);
            }
            if (type != null && type.hasTenantIdentifier()) {
                injectApexWorkspaceDependencies(services);
            }
            // The realm is read from the pool configuration returned above, not from the merged
            // settings.
            final String authenticationRealm = authenticationRealm(target.id(), conf);
            // bind the configuration used to authorize the user for the
            // given request
            injectPLSQLAuthenticationChallenge(services, authenticationRealm);
            injectIdentityDomainConstraint(services);
            injectURLMappingTargetIdentifer(services);
        } catch (final RuntimeException e) {
            // Releases any connection injections made so far before rethrowing, so a failed
            // request does not keep them.
            poolInjector.close();
            throw e;
        }
    }

    /**
     * Pull conf (pool) to override anything coming in / possibly in schema
     */
    private Configuration injectConfigurationWithSchemaOverride(ServletRequest request, Services.Builder services, DataSourceTarget pool, boolean matchesPLSQLRequest) {
        // Layers configuration: existing request settings, overridden by the pool configuration,
        // then by the schema override unless this is a gateway request or the pool uses request
        // credentials. The merged settings are injected, but the plain pool configuration is
        // returned.
        final Configuration conf = pool.conf();
        Objects.requireNonNull(conf);
        // Expects services to be attached to the request already; acquire is called on the result
        // without a null check.
        final Services existing = ServletRequests.getInstance().services(request);
        final ConfigurationSettings existingSettings = existing.acquire(ConfigurationSettings.class);
        ConfigurationSettings settings = existingSettings.override(conf);
        if (!matchesPLSQLRequest && !pool.useRequestCredentials()) {
            if (deps.schemaOverride != null) {
                final Configuration schemaOverrideConf = deps.schemaOverride.conf(target);
                if (schemaOverrideConf != null) {
                    settings = settings.override(schemaOverrideConf);
                }
            }
        }
        // bind the configuration to the request for injection by downstream
        // components
        settings.inject(services);
        return conf;
    }

    /**
     * Works only when the container supplied no principal. It reuses a schema already bound in the
     * request's InstanceLocator, otherwise authenticates HTTP Basic credentials against the
     * target. It returns null without an authenticatedSchemas dependency or when authentication
     * yields nothing. An IllegalArgumentException becomes a 401 that carries no challenge.
     */
    protected JDBCAuthenticatedSchema authenticatedSchema(ServletRequest request, DataSourceTarget target) {
        final Log log = deps.log;
        final JDBCAuthenticatedSchemas authenticatedSchemas = deps.authenticatedSchemas;
        final HttpServletRequest req = (HttpServletRequest) request;
        if (req.getUserPrincipal() == null) {
            // reuse a schema already authenticated for this request
            InstanceLocator services = (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
            if (services != null) {
                JDBCAuthenticatedSchema existing = Iterables.first(services.select(JDBCAuthenticatedSchema.class));
                if (existing != null) {
                    return existing;
                }
            }
            try {
                final CallbackHandler handler = new HttpBasicAuthentication(req);
                final JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchemas != null ? authenticatedSchemas.authenticate(target, handler) : null;
                return authenticatedSchema;
            } catch (ConnectionPoolException e) {
                throw new TargetNotAvailableException(e);
            } catch (IllegalArgumentException e) {
                // respond unauthorized
                log.finest(e);
                throw new UnauthorizedException(null, null);
            }
        }
        return null;
    }

    /**
     * An explicit security.basic.realm wins. Without one, the product name is used when the
     * gateway is enabled and jdbc.auth.enabled is true; otherwise the result is null and no realm
     * is bound.
     */
    protected String authenticationRealm(DataSourceIdentifier id, Configuration conf) {
        final boolean dbAuthEnabled = databaseAuthenticationEnabled(conf);
        String authenticationRealm = conf.get("security.basic.realm");
        if ((authenticationRealm == null) && isPLSQLGatewayEnabled() && dbAuthEnabled) {
            final String defaultRealm = Version.INSTANCE.getProductName();
            return defaultRealm;
        }
        return authenticationRealm;
    }

    /**
     * A mapping without a schema target has no identity domain.
     */
    protected IdentityDomain identityDomain() {
        if (schema() == null) {
            return IdentityDomain.none();
        }
        return schema().identityDomain();
    }

    protected void injectIdentityDomainConstraint(Services.Builder builder) {
        IdentityDomain identityDomain = identityDomain();
        builder.set(IdentityDomain.class, identityDomain);
        // IdentityDomain is always bound, but the authorization constraint is added only when a
        // domain is actually present.
        if (identityDomain.hasIdentityDomain()) {
            IdentityDomainConstraint constraint = new IdentityDomainConstraint(identityDomain);
            builder.add(AuthorizationConstraint.class, constraint);
        }
    }

    protected void injectPLSQLAuthenticationChallenge(Services.Builder builder, String authenticationRealm) {
        if (authenticationRealm != null) {
            // Bound under the same name as the configuration key, so downstream components can
            // look the realm up by that name.
            final TypeQualifier<String> constraint = TypeQualifier.named(String.class, "security.basic.realm");
            builder.set(constraint, authenticationRealm);
        }
    }

    /**
     * Precedence runs: PLSQL pool type, then an explicit mode, then the legacy flag. Examples:
     * mode "proxied" with an empty or null proxy user gives false; an absent mode with
     * plsql.gateway.enabled=true gives true. Any unrecognised mode value falls through to the
     * legacy flag.
     */
    protected boolean isPLSQLGatewayEnabled() {
        // PLSQL pool type
        if (target.id().poolType() == PoolType.PLSQL) {
            return true;
        }

        // direct or proxied mode
        String plsqlgwModeFromConf = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.mode", ""), String.class);
        if ("direct".equalsIgnoreCase(plsqlgwModeFromConf)) {
            return true;
        } else if ("disabled".equalsIgnoreCase(plsqlgwModeFromConf)) {
            return false;
        } else if ("proxied".equalsIgnoreCase(plsqlgwModeFromConf)) {
            return !NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser());
        }

        // Legacy direct mode
        if (PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class)) {
            return true;
        }

        return false;
    }

    private boolean isCDB() {
        return isCDB(target);
    }

    /**
     * Converts the checked SQLException into IllegalStateException so callers outside SQL code
     * need not declare it.
     */
    private static boolean isCDB(DataSourceTarget target) {
        try {
            return target.connectionDescriptor().isCDB();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only for an invalid target whose recorded error is a ConfigurationIsTemplateException;
     * an IllegalStateException from error() is treated as having no error.
     */
    private static boolean isTemplate(DataSourceTarget target) {
        if (!target.isValid()) {
            Throwable error = null;
            try {
                error = target.error();
            } catch (IllegalStateException e) {
                // ignore the exception and continue.
            }
            if (error != null && error instanceof ConfigurationIsTemplateException) {
                return true;
            }
        }
        return false;
    }

    protected String getPlsqlGatewayProxyUser() {
        // Each gateway decision reads the proxy user through this accessor; an empty or null value
        // means no proxy user.
        return this.plsqlGatewayUser.get();
    }

    protected boolean matchesPLSQLRequest(ServletRequest request) {
        // Matching uses the request as seen by this mapping's mapper, i.e. after its base path is
        // applied.
        final ServletRequest modified = mapper().modified(request);
        return PLSQLRequests.matches(modified);
    }

    /**
     * Carries the identity domain of the existing schema metadata over to the
     * given metadata.
     * 
     * @param existing the existing metadata
     * @param metadata the metadata to merge
     * @return the merged schema metadata
     */
    protected SchemaTarget merge(SchemaTarget existing, SchemaTarget metadata) {
        // When there is no existing target or it has no identity domain, metadata is returned as
        // is; otherwise a copy with the existing domain is built.
        IdentityDomain identityDomain = existing == null ? null : existing.identityDomain();
        if (identityDomain == null) {
            return metadata;
        } else {
            return metadata.modify().identityDomain(identityDomain).build();
        }
    }

    @Override
    protected ServletRequest modify(ServletRequest request) {
        final ServletRequest req = normalizeRequestUri(request, target.id().poolType());
        final IdentityDomain identityDomain = identityDomain();
        final HttpServletRequest withIdentityDomain = IdentityDomains.instance().validateAndAddIdentityDomain(req, identityDomain);
        final JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchema(req, target);
        if (authenticatedSchema != null) {
            // pass the authenticated schema principal onward with the request
            final HttpServletRequest withSchemaPrincipal = HttpRequests.getInstance().modify(withIdentityDomain).principal(authenticatedSchema.principal()).build();
            return withSchemaPrincipal;
        }
        return withIdentityDomain;
    }

    @Override
    protected ServletResponseException onServletResponseException(ServletRequest request, ServletResponseException e) {
        final SchemaType schemaType = schemaType(target);
        // An UnauthorizedException passes through unchanged unless the schema type requires crypto
        // keys.
        if ((e instanceof UnauthorizedException) && (schemaType == null || !schemaType.requiresCryptoKeys())) {
            return e;
        }
        // For gateway requests that fail authorization or lookup, a configured realm lets the
        // client re-authenticate: an unauthorized principal gets a 401 carrying Basic challenges.
        if (matchesPLSQLRequest(request) && e instanceof NotAuthorizedOrNotFoundException) {
            final Services scope = services(request);
            final Configuration conf = scope.acquire(Configuration.class);
            final String realm = authenticationRealm(target.id(), conf);
            if (realm != null) {
                final HttpBasicChallengeConstraint constraint = new HttpBasicChallengeConstraint(realm);
                final HttpServletRequest req = (HttpServletRequest) request;
                final Principal principal = req.getUserPrincipal();
                // if the user is not authorized return 401 permitting
                // the user to reauthenticate with alternate credentials
                if (!constraint.authorized(principal)) {
                    return new PlainUnauthorizedException(new UnauthorizedException(null, constraint.challenges()));
                }
            }
        }
        return super.onServletResponseException(request, e);
    }

    protected SchemaTarget schema() {
        return schema;
    }

    private SchemaType schemaType(DataSourceTarget target) {
        // Null for pool-only targets; injectable() then falls back to the pool type.
        if (target.id().schema() == null) {
            return null;
        }
        return target.id().schemaType();
    }

    /**
     * Rejects an administrator URL that targets the wrong kind of database. Example:
     * cdbExpected=false on a CDB gives NOT_A_PDB. SQL failures are rethrown as
     * IllegalStateException.
     */
    private void checkCorrectConnectionType(boolean cdbExpected) throws ForbiddenException {
        try {
            final boolean isCDB = target.connectionDescriptor().isCDB();
            if (cdbExpected && !isCDB) {
                throw new ForbiddenException(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "NOT_A_CDB", "")));
            } else if (!cdbExpected && isCDB) {
                throw new ForbiddenException(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "NOT_A_PDB", "")));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private DatabaseURLMapping checkHowToConnectToPLSQLGatewayUser(DatabaseURLMapping plsqlMapping) {
        final DataSourceTarget target = plsqlMapping.target();
        // Runs the check on the given mapping's own state, which requires it to be a
        // DatabaseURLMappingBase; the mapping is rebuilt only when a different target object comes
        // back.
        final DataSourceTarget maybeModified = ((DatabaseURLMappingBase) plsqlMapping).checkHowToConnectToPLSQLGatewayUser();
        if (target == maybeModified) {
            return plsqlMapping;
        } else {
            return plsqlMapping.modify().target(maybeModified).build();
        }
    }

    /**
     * Chooses the target for a gateway call. When the gateway is enabled, proxy settings apply. A
     * legacy PLSQL pool whose PLSQL variant is present is kept unchanged. Otherwise a pool-only
     * target may switch to a direct connection, and the original target is the fallback.
     */
    private DataSourceTarget checkHowToConnectToPLSQLGatewayUser() {
        final DataSourceIdentifier id = target.id();
        final String schema = id.schema();
        final boolean hasSchema = schema != null;
        if (isPLSQLGatewayEnabled()) {
            return setupPLSQLGatewayProxySettings();
        } else {
            final boolean isLegacyPool = id.poolType().isLegacy();
            // Probes for a PLSQL-type variant of a legacy pool with no schema; non-legacy pools
            // skip the probe.
            final boolean plsqlPoolIsPresent = isLegacyPool && target.modify().poolType(PoolType.PLSQL).schema(null).build().isPresent();
            if (plsqlPoolIsPresent && PoolType.PLSQL == id.poolType()) {
                return target;
            } else {
                DataSourceTarget modified = null;
                if (modified == null && !hasSchema) {
                    modified = plsqlGatewayViaDirectConnection();
                }
                if (modified == null) {
                    return target;
                }
                return modified;
            }
        }
    }

    /**
     * Resolves the first segment as a PDB, then the next segment inside that PDB as a schema
     * alias. Example: /pdb1/hr/emp resolves "pdb1", composes a mapper with that base path, and
     * then finds "hr" as the first segment. Pool errors during the schema step are logged and
     * yield null.
     */
    private DatabaseURLMapping checkPDBMapping(RequestMapper mapper, final DataSourceTarget pool, ServletRequest request) {
        final Log log = deps.log;
        final ServletRequest modified = modified(mapper, request);
        final String prefix = RequestPathSegments.firstSegment(modified);
        final DataSourceTarget.ResolvedTarget resolved = pool.resolve(prefix);
        DatabaseURLMapping chosen = null;
        if (resolved != null) {
            final DataSourceTarget pdbPool = resolved.target();
            RequestMapper pdbMapper = compose(mapper, request, resolved.basePath());
            ServletRequest modifiedRequest = modified(pdbMapper, request);
            String schemaAlias = firstPathSegment(modifiedRequest);
            try {
                DatabaseURLMapping schemaMapping = checkSchemaMapping(pdbMapper, request, pdbPool, schemaAlias);
                if (schemaMapping == null) {
                    chosen = modify().mapper(pdbMapper).target(pdbPool).build();
                } else {
                    chosen = schemaMapping;
                }
            } catch (ConnectionPoolException e) {
                log.fine(e);
                chosen = null;
            }
        }
        return chosen;
    }

    /**
     * A null alias or unknown schema yields null; a does-not-exist pool error also yields null,
     * while other pool errors become TargetNotAvailableException.
     */
    private DatabaseURLMapping checkSchemaMapping(RequestMapper mapper, ServletRequest request, final DataSourceTarget pool, final String schemaAlias) {
        final Log log = deps.log;
        final SchemaTargets schemas = deps.schemas;
        try {
            DatabaseURLMapping mapping = null;
            if (schemaAlias != null) {
                SchemaTarget schema = schemas.schemaTarget(pool, schemaAlias);
                if (schema != null) {
                    RequestMapper schemaMapper = compose(mapper, request, schemaAlias);
                    final SchemaTarget merged = merge(schema(), schema);
                    mapping = modify().mapper(schemaMapper).schema(merged).build();
                }
            }
            return mapping;
        } catch (ConnectionPoolException e) {
            ServiceUnavailableError error = e.error();
            if (error.isDoesNotExist()) {
                log.finest(e);
                return null;
            }
            throw new TargetNotAvailableException(e);
        }
    }

    private RequestMapper compose(RequestMapper mapper, ServletRequest request, final String basePath) {
        // Composes the new base path onto the current mapper in the context of the request, so
        // nested prefixes such as PDB then schema build up.
        return mapper.modify().compose(request, basePath).build();
    }

    private Boolean databaseAuthenticationEnabled(Configuration conf) {
        // An unset jdbc.auth.enabled counts as false.
        return PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
    }

    private String firstPathSegment(ServletRequest request) {
        // Non-HTTP requests have no path segment, which callers treat as no alias.
        if (request instanceof HttpServletRequest) {
            return UriRequest.uriRequest((HttpServletRequest) request).getFirstPathSegment();
        }
        return null;
    }

    private MaybeInjectable injectable(final DataSourceTarget target) {
        final SchemaType schemaType = schemaType(target);
        // A resolved schema type decides what gets injected; a pool-only target falls back to its
        // pool type.
        return schemaType == null ? target.id().poolType() : schemaType;
    }

    private void injectApexWorkspaceDependencies(Services.Builder services) {
        // check for APEX workspace dependencies
        SchemaIdentifier schemaId = new ApexWorkspaceId(target.id(), schema().apexWorkspaceIdentifier());
        services.set(NamedConnections.NAMED_APEX_WORKSPACE_ID_CONSTRAINT, schemaId);
    }

    /**
     * With an authenticated schema, the gateway connection comes from that schema's factory. A
     * pool-only target with the gateway enabled uses the proxy settings. A schema type that has a
     * gateway reuses the current pool; any other case injects nothing.
     */
    private void injectPLSQLGatewayConnection(Services.Builder services, JDBCAuthenticatedSchema authenticatedSchema, PoolInjector poolInjector) {
        final Log log = deps.log;
        final SchemaType schemaType = schemaType(target);
        final boolean isPoolOnly = schemaType == null;
        final boolean hasAuthenticatedSchema = authenticatedSchema != null;
        if (hasAuthenticatedSchema) {
            SchemaConnectionFactory plsqlFactory = authenticatedSchema.target();
            final PoolInjector plsqlInjector = poolInjector.via(plsqlFactory);
            plsqlInjector.inject(ConnectionSchemaType.DEFAULT, NamedConnections.NAMED_PLSQL_CONSTRAINT);
        } else {
            if (isPoolOnly && isPLSQLGatewayEnabled()) {
                final DataSourceTarget plsqlGateway = setupPLSQLGatewayProxySettings();
                final PoolInjector plsqlInjector = poolInjector.via(plsqlGateway);
                plsqlInjector.inject(ConnectionSchemaType.DEFAULT, NamedConnections.NAMED_PLSQL_CONSTRAINT);
            } else {
                if (schemaType != null && schemaType.hasPLSQLGateway()) {
                    poolInjector.inject(ConnectionSchemaType.DEFAULT, NamedConnections.NAMED_PLSQL_CONSTRAINT);
                }
            }
        }
    }

    private DataSourceTarget setupPLSQLGatewayProxySettings() {
        final Log log = deps.log;
        // Here an absent mode defaults to "disabled"; like the empty default elsewhere, it never
        // equals "proxied".
        String plsqlgwModeFromConf = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.mode", "disabled"), String.class);
        boolean isLegacyGwEnabled = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class);

        // NOTE: the proxy user is only used in "proxied" mode or when the
        // legacy gateway setting is enabled
        if ("proxied".equalsIgnoreCase(plsqlgwModeFromConf) || isLegacyGwEnabled) {
            // The proxy user becomes the schema of the target, so gateway calls run through that
            // user.
            if (!NullOrEmpty.nullOrEmpty(getPlsqlGatewayProxyUser())) {
                // Check if we have a proxy configured in the DB for the current
                // session user.
                DataSourceTarget proxied = target.modify().schema(getPlsqlGatewayProxyUser()).build();
                return proxied;
            }
        }
        // Reached without a proxy user; the pool type ORDS_PUBLIC_USER only triggers a warning and
        // does not change the result.
        if (target.id().poolType() == PoolType.ORDS_PUBLIC_USER) {
            log.warning("Running PL/SQL Gateway directly as ORDS_PUBLIC_USER is not advised in multi-user environments. Use proxied mode instead.");
        }
        // Without a proxy user, any schema is removed so the gateway runs on the bare pool.
        if (target.id().schema() != null) {
            // If we got here, then we do not have a proxy user. So make sure
            // we remove any schemas from the data source target.
            final DataSourceTarget poolOnly = target.modify().schema(null).build();
            return poolOnly;
        } else {
            return target;
        }
    }

    private void injectURLMappingTargetIdentifer(Services.Builder services) {
        // Identifies the request target by the pool id only; schema targets with the same pool id
        // get equal identifiers.
        services.set(URLMappingTargetIdentifier.class, new DatabaseURLMappingIdentifier(target.id()));
    }

    private boolean isPoolOnlyMapping(DatabaseURLMapping mapping) {
        // A mapping is pool-only when its id names no schema, whatever its schema target holds.
        return null == mapping.id().schema();
    }

    private ServletRequest modified(RequestMapper mapper, ServletRequest request) {
        // Applies the given mapper rather than this mapping's mapper, which lets PDB and schema
        // lookups test composed mappers.
        return mapper.modified(request);
    }

    /**
     * Returns the pool for a direct PL/SQL Gateway connection, or null when the
     * pool is not valid or the gateway is not enabled.
     */
    private DataSourceTarget plsqlGatewayViaDirectConnection() {
        // Legacy pools are switched to the ORDS_PUBLIC_USER pool type; other pools are used as
        // they are.
        final DataSourceTarget plsqlPool = (target.id().poolType().isLegacy()) ? target.modify().poolType(PoolType.ORDS_PUBLIC_USER).build() : target;
        if (plsqlPool.isValid() && isPLSQLGatewayEnabled()) {
            return plsqlPool;
        }
        return null;
    }

    /**
     * Picks the pool for one request. Static gateway resources use the gateway target, forcing the
     * proxy user as schema with type ORDS_AND_APEX when the mapping names a different schema.
     * Example: mapping schema HR, proxy user APEX_PUBLIC_USER, so the target gets schema
     * APEX_PUBLIC_USER. Request-credential pools with no container principal take the Basic
     * username and password as schema credentials.
     */
    private DataSourceTarget target(final ServletRequest request) {
        final HttpServletRequest req = mapper().modified(request);
        if (PLSQLRequests.matchesAPEXStaticResource(req)) {
            final DataSourceTarget plsqlGateway = checkHowToConnectToPLSQLGatewayUser();
            final DataSourceIdentifier id = target.id();
            final String schema = id.schema();
            final boolean hasSchema = schema != null;
            final String plsqlGatewayProxyUser = plsqlGateway.id().schema();
            // The comparison ignores case, so HR and hr count as the same schema and no override
            // is forced.
            if (hasSchema && !NullOrEmpty.nullOrEmpty(plsqlGatewayProxyUser) && !plsqlGatewayProxyUser.equalsIgnoreCase(schema)) {
                final DataSourceTarget forcedPlSqlGatewayProxyUser = target.modify().schema(plsqlGatewayProxyUser).schemaType(SchemaType.ORDS_AND_APEX).build();
                return forcedPlSqlGatewayProxyUser;
            } else {
                return plsqlGateway;
            }
        }
        if (target.useRequestCredentials() && req.getUserPrincipal() == null) {
            final CallbackHandler handler = new HttpBasicAuthentication(req);
            NameCallback n = new NameCallback("username");
            PasswordCallback p = new PasswordCallback("password", false);
            Callback[] callbacks = new Callback[] { n, p };
            try {
                handler.handle(callbacks);
                String name = n.getName();
                char[] pwd = p.getPassword();
                // A request without Basic credentials leaves both values null and falls through to
                // the unchanged target.
                if (name != null && pwd != null) {
                    return target.modify().schema(name, new String(pwd)).build();
                }
            } catch (UnsupportedCallbackException | IOException e) {
                // A handler failure is not treated as missing credentials; it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }

        }
        return target;
    }

    /**
     * Lowercases the first path segment for pool-only base-path mappings that are not PDB mappings
     * on non-EMBEDDED pools. Example: /HR/emp becomes /hr/emp; /hr/emp is returned unchanged. The
     * request must be an HttpServletRequest, since its path info is read through a cast.
     */
    ServletRequest normalizeRequestUri(final ServletRequest request, PoolType poolType) {
        // normalize simple URLs with request mapping patterns
        final RequestMappers requestMappers = deps.requestMappers;
        final RequestMapper mapper = mapper();
        if (isPoolOnlyMapping(this) && mapper.isBasePathMapping() && !requestMappers.isPDBMapping(mapper) && poolType != PoolType.EMBEDDED) {
                final String segment = RequestPathSegments.firstSegment(request);
                if (segment != null && segment.chars().anyMatch(Character::isUpperCase)) {
                    final String path = RequestPathSegments.replaceFirstSegment(((HttpServletRequest) request).getPathInfo(), segment.toLowerCase());
                    return HttpRequests.getInstance().modify(request).pathInfo(path).build();
                }
        }
        return request;
    }

    /**
     * Only pool-only mappings without a gateway mapper are changed. A request matching the gateway
     * mapper gets that mapper and a gateway target. Otherwise, when no special connection pattern
     * applies, a legacy pool gives null and other pools keep the mapping. A null mapping passes
     * through.
     */
    private DatabaseURLMapping resolvePLSQLGatewayCall(final DatabaseURLMapping mapping, final ServletRequest request) {
        final RequestMappers requestMappers = deps.requestMappers;
        final ConnectionSchemaTypePatterns connectionPatterns = deps.connectionPatterns;
        DatabaseURLMapping resolved = mapping;
        if (mapping != null && isPoolOnlyMapping(mapping)) {
            final RequestMapper chosenMapper = mapping.mapper();
            // check for pl/sql gateway call
            if (!requestMappers.isPLSQLMapper(chosenMapper)) {
                final RequestMapper plsqlMapper = requestMappers.plsql(chosenMapper);
                if (plsqlMapper.matches(request)) {
                    final DatabaseURLMapping plsqlMapping = mapping.modify().mapper(plsqlMapper).build();
                    final DatabaseURLMapping resolvedPlsqlMapping = checkHowToConnectToPLSQLGatewayUser(plsqlMapping);
                    resolved = resolvedPlsqlMapping;
                } else {
                    ConnectionSchemaType connectionType = connectionPatterns.connectionSchemaType(chosenMapper.modified(request));
                    if (connectionType == null || ConnectionSchemaType.DEFAULT == connectionType) {
                        resolved = mapping.target().id().poolType().isLegacy() ? null : mapping;
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Returns null when the repository has no schema target or only an UNKNOWN type for it; pool
     * errors become TargetNotAvailableException.
     */
    private DatabaseURLMapping resolveSchemaType(DatabaseURLMappingBase mapping) {
        final Log log = deps.log;
        final SchemaTargets schemas = deps.schemas;
        try {
            DatabaseURLMapping chosen = null;
            final SchemaTarget schemaTarget = schemas.schemaTarget(mapping.target());
            if (schemaTarget == null || SchemaType.UNKNOWN == schemaTarget.id().schemaType()) {
                log.finest("Could not find a specific mapping for: " + this);
            } else {
                final SchemaTarget merged = merge(mapping.schema(), schemaTarget);
                chosen = mapping.modify().schema(merged).build();
            }
            return chosen;
        } catch (ConnectionPoolException e) {
            throw new TargetNotAvailableException(e);
        }
    }

    /**
     * Looks up the gateway proxy user for a pool's session user in a metadata table. It returns ""
     * when the pool is invalid, the connection is of an unknown kind, or no proxied or legacy mode
     * is configured. It returns the default user or "" for some known SQL errors, and null for
     * other failures.
     */
    public static final class PlsqlGatewayProxyUserLoader implements Callable<String> {

        private final DataSourceTarget target;
        private static final String DEFAULT_GW_USER = "APEX_PUBLIC_USER";
        private static final String NO_GW_USER = "";

        public PlsqlGatewayProxyUserLoader(DataSourceTarget target) {
            this.target = target;
        }

        @Override
        public String call() throws Exception {
            String plsqlgwusr = null;
            final Log log = target.log();
            // NOTE: The normalized target is used because ORDS needs to use a
            // non-proxied connection to check the PL/SQL gateway proxy user.
            // Otherwise, it would recursively try to get the PL/SQL gateway
            // configuration for your proxied schema.
            final DataSourceTarget normalized = target.modify().schema(null).build();
            // Check if we have a proxy configured in the DB for the current
            // session user.

            if (!normalized.isValid()) {
                return NO_GW_USER;
            }
            try (final Connection conn = normalized.getConnection()) {
                // Connections from pools of OTHER type are not queried; the empty result disables
                // proxied mode in isPLSQLGatewayEnabled.
                if (conn == null || ConnectionType.OTHER.matches(conn)) {
                    // ignore the proxy config for unknown pool connections
                    return NO_GW_USER;
                }
                // Uses the same mode test as setupPLSQLGatewayProxySettings, so the table is read
                // only when the proxy user would be used.
                if (shouldQueryPLSQLConfiguration()) {
                    try (final PreparedStatement stmt = conn
                            .prepareStatement("select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = sys_context('userenv', 'session_user')");
                            final ResultSet rs = stmt.executeQuery()) {
                        // The return value of next() is not tested; reading the column when no row
                        // is current raises an SQLException, which the catch below handles.
                        rs.next();
                        plsqlgwusr = rs.getString(1);
                    }
                } else {
                    return NO_GW_USER;
                }
            } catch (SQLException | ConnectionPoolException e) {
                // Only SQL error codes in knownSQLErrors change the result. Example: proxied mode
                // plus RESULT_AFTER_LAST_ROW gives APEX_PUBLIC_USER; TABLE_OR_VIEW_DOESNT_EXIST on
                // a CDB in proxied mode does the same. Other known codes give "", while unknown
                // codes and ConnectionPoolException leave null, which isPLSQLGatewayEnabled treats
                // as empty.
                String plsqlGatewayModeFromConf = target.conf().get("plsql.gateway.mode", "");
                boolean isProxiedMode = "proxied".equalsIgnoreCase(plsqlGatewayModeFromConf);
                if (e instanceof SQLException) {
                    SQLException e2 = (SQLException)e;
                    if (knownSQLErrors.contains(e2.getErrorCode())) {
                        if (RESULT_AFTER_LAST_ROW == e2.getErrorCode() && isProxiedMode) {
                            // If no data found in the result set and we run 
                            // in proxied mode, fall back to the default user
                            plsqlgwusr = DEFAULT_GW_USER;
                        } else if (
                                TABLE_OR_VIEW_DOESNT_EXIST == e2.getErrorCode() 
                             && isProxiedMode 
                             && isCDB(target)
                        ) {
                            // if this is a CDB and the config table is missing,
                            // fall back to the default user
                            plsqlgwusr = DEFAULT_GW_USER;
                        } else {
                            plsqlgwusr = NO_GW_USER;
                        }
                    } 
                }
                // isCDB can itself throw IllegalStateException here, and that exception then
                // leaves call() instead of the warning being logged.
                if (isProxiedMode && ! isCDB(target)) {
                    // Only print this message if the proxied config was enabled explicitly
                    log.warning(new PlsqlGatewayConfigurationException("PL/SQL Gateway mode of pool " + target.id() + " is set to proxied but ORDS could not read the proxy configuration from the database", e));
                } else {
                    // Log as finer to avoid polluting the logs
                    log.finer(new PlsqlGatewayConfigurationException("Could not read PL/SQL Gateway proxy configuration from the database. ", e));
                }
            }
            return plsqlgwusr;
        }

        private final boolean shouldQueryPLSQLConfiguration() {
            // Proxied mode or the legacy flag enables the lookup; an absent mode defaults to "".
            String plsqlGatewayModeFromConf = target.conf().get("plsql.gateway.mode", "");
            boolean isLegacyGwEnabled = PrimitiveTypes.valueOf(target.conf().get("plsql.gateway.enabled", "false"), Boolean.class);
            return "proxied".equalsIgnoreCase(plsqlGatewayModeFromConf) || isLegacyGwEnabled;
        }

        /**
         * Error codes that the catch in call() maps to a fixed result; any other code leaves the
         * result null.
         */
        private static final int INVALID_USERENV_PARAMETER = 2003;
        private static final int TABLE_OR_VIEW_DOESNT_EXIST = 942;
        private static final int RESULT_AFTER_LAST_ROW = 17289;
        private static final int INSUFFICIENT_PRIVILEGES = 1031;

        /**
         * A fixed-size list; contains() compares boxed codes with equals, so the int from
         * getErrorCode matches after autoboxing.
         */
        private static final List<Integer> knownSQLErrors = Arrays.asList(INVALID_USERENV_PARAMETER,
                TABLE_OR_VIEW_DOESNT_EXIST, RESULT_AFTER_LAST_ROW, INSUFFICIENT_PRIVILEGES);

    }

    /**
     * Unchecked wrapper used only to log a gateway configuration read failure together with its
     * cause; the constructor is protected.
     */
    public static final class PlsqlGatewayConfigurationException extends RuntimeException {

        private static final long serialVersionUID = 3713384776954238510L;

        protected PlsqlGatewayConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
