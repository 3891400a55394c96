/*
 * Adapts one DatabaseURLMapping, or none, into a tenant mapping that the base class dispatches by
 * first path segment. Children are loaded by asking a resolver mapping for a child under a prefix
 * and wrapping it as a non-root tenant; the resolver is the mapping itself or, for a root mapping
 * with both schema and container, the same mapping retargeted without the schema. Requests with no
 * child go through the mapping's own filter or, when there is no mapping, straight down the chain,
 * with a not-found turned into a tenant-not-found. isStale picks out the errors that mark this
 * mapping stale.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.NotFoundTrait;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingNotFoundException;

/**
 * A {@code TenantMapping} based on a {@code DatabaseURLMapping}.
 *
 */
public class DatabaseTenantMapping extends DatabaseTenantMappingBase {

  /**
   * Creates a mapping identified by the id of the supplied {@code DatabaseURLMapping}.
   */
  public DatabaseTenantMapping(final Log log, final DatabaseURLMapping mapping, boolean root, TenantMappingCacheFactory cacheFactory) {
    // Requires a non-null mapping, since its id is read first; the other constructor is the one
    // that accepts null.
    this(log, id(mapping), mapping, root, cacheFactory);
  }

  public DatabaseTenantMapping(Log log, DataSourceIdentifier id, DatabaseURLMapping mapping, boolean root, final TenantMappingCacheFactory cacheFactory) {
    super(log, cacheFactory);
    this.id = id;
    this.mapping = mapping;
    this.cacheFactory = cacheFactory;
    // With no mapping there is no resolver, so load always returns empty and this tenant has no
    // children.
    if (mapping == null) {
      this.resolver = null;  
    } else {
      /*
       * a root mapping with both a schema and a container resolves children
       * against the container target without the schema
       */
      boolean hasDefaultSchema = root && id.schema() != null && id.container() != null;
      // For example an id with schema S and container C gives a resolver whose target keeps
      // container C with no schema, while a non-root mapping, or one lacking either part, uses the
      // mapping itself.
      this.resolver = hasDefaultSchema ? mapping.modify().target(mapping.target().modify().schema(null).build()).build() : mapping;
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase#databaseMapping()
   */
  @Override
  public DatabaseURLMapping databaseMapping() {
    return this.mapping;
  }

  @Override
  public boolean isStale(RuntimeException e) {
    // The mapping's id decides which errors count: a schema makes it a proxied schema, a container
    // without schema a switched container, a service with neither a service mapping, and none of
    // the three a plain pool. An id with service and container but no schema is a switched
    // container, so SERVICE_DOES_NOT_EXIST does not make it stale here.
    if (e instanceof ServiceUnavailableTrait && this.mapping != null) {
      ServiceUnavailableError error = ((ServiceUnavailableTrait)e).error();
      DataSourceIdentifier id = this.mapping.id();
      boolean isProxiedSchema = id.schema() != null;
      boolean isSwitchedContainer = id.container() != null && !isProxiedSchema;
      boolean isService = id.service() != null && !isSwitchedContainer && !isProxiedSchema;
      boolean isPool = id.service() == null && id.container() == null && id.schema() == null;
      if (isProxiedSchema && (ServiceUnavailableError.PROXY_FORBIDDEN == error || ServiceUnavailableError.PROXY_NOT_AUTHORIZED == error)) {
        return true;
      }
      if (isSwitchedContainer && (ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST == error || ServiceUnavailableError.SET_CONTAINER_FAILED == error)) {
        return true;
      }
      if (isService && ServiceUnavailableError.SERVICE_DOES_NOT_EXIST == error) {
        return true;
      }
      // Only a plain pool mapping defers to the inherited rule for other service errors.
      if (isPool && super.isStale(e)) {
        return true;
      }
    }
    // Any not-found error counts as stale for an APEX schema type mapping, independent of the
    // service error checks above.
    if ((Object) e instanceof NotFoundTrait && this.mapping != null && this.mapping.id().schemaType() == SchemaType.APEX) {
      return true;
    }
    // A pool failure on a REMOTE pool is stale whatever this mapping is, even when there is no
    // mapping.
    if(e instanceof ConnectionPoolException) {
      final ConnectionPoolException connectionPoolException = (ConnectionPoolException) e;
      if (connectionPoolException.id() != null && connectionPoolException.id().poolType() == PoolType.REMOTE) {
        return true;
      }
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase#modify(javax.servlet.http.HttpServletRequest)
   */
  @Override
  public HttpServletRequest modify(HttpServletRequest request) {
    if (this.mapping == null) {
      return request;
    }

    // DatabaseURLMappingBase mappings first normalize the request URI for this tenant's pool type,
    // then the mapper applies its own change.
    if (databaseMapping() instanceof DatabaseURLMappingBase) {
      DatabaseURLMappingBase urlMapping = (DatabaseURLMappingBase) databaseMapping();
      return mapping.mapper().modified(urlMapping.normalizeRequestUri(request, this.id.poolType()));
    }

    return mapping.mapper().modified(request);
  }

  /**
   * Creates a new {@code DatabaseURLMapping} corresponding to this
   * {@code DatabaseTenantMapping} but using the {@code PoolType#PLSQL} target.
   *
   * @return {@code DatabaseURLMapping} that connects to this tenant using the
   *         {@code PoolType.PLSQL} pool type
   */
  public DatabaseURLMapping plsql() {
    // A mapping already on the PL/SQL pool is returned as is.
    if (this.mapping.id().poolType() == PoolType.PLSQL) {
      return this.mapping;
    }
    // Schema mappings get no PL/SQL form and return null.
    boolean isSchemaMapping = this.mapping.id().schema() != null;
    if (isSchemaMapping) {
      return null;
    }
    DataSourceTarget plsqlTarget = this.mapping.target().modify().poolType(PoolType.PLSQL).build();
    // A PL/SQL target with no configuration properties at all is taken as unconfigured, giving
    // null.
    if (!plsqlTarget.conf().propertyNames().iterator().hasNext()) {
      return null;
    }
    // The copy swaps in the PL/SQL target and a PL/SQL gateway variant of the mapper.
    DatabaseURLMapping mapping = this.mapping.modify()
        .target(plsqlTarget)
        .mapper(this.mapping.mapper().modify().plsqlGateway().build())
        .build();
    return mapping;
  }

  @Override
  public DataSourceTarget target() {
    // Returns the resolver's target, so a root mapping with schema and container reports the
    // container target without the schema, unlike databaseMapping().
    return this.resolver.target();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    if (this.mapping == null) {
      return "DatabaseTenantMapping";
    }
    return this.mapping.toString();
  }

  /*
   * (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase#dispatchSelf(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
   */
  @Override
  protected void dispatchSelf(final HttpServletRequest request, final HttpServletResponse response,
      final FilterChain chain) throws IOException, ServletException {
    /*
     * A DatabaseTenantMapping created with a null mapping indicates that no
     * actual tenant was resolved. The request is presumed to be for a resource
     * serving out of some root path and we behave accordingly.
     */
    if (this.mapping == null) {
      try {
        chain.doFilter(request, response);
     } catch (NotFoundException e) {
       // The id string names the tenant in the error, and the original not-found is kept as the
       // cause.
       TenantMappingNotFoundException tenantNotFound = new TenantMappingNotFoundException(this.id.toString(), e);
       throw tenantNotFound;
     }
    } else {
      this.mapping.doFilter(request, response, chain);
    }
  }

  /*
   * (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase#load(java.lang.String)
   */
  @Override
  public Optional<DatabaseTenantMapping> load(final String prefix) {
    // Each child is built non-root, so the schema stripping in the constructor applies only at the
    // top level.
    if (prefix != null && this.resolver != null) {
      final DatabaseURLMapping child = this.resolver.child(prefix);
      if (child != null) {
        return Optional.of(new DatabaseTenantMapping(this.log, child, false, this.cacheFactory));
      }
    }
    return Optional.empty();
  }

  private final static DataSourceIdentifier id(DatabaseURLMapping mapping) {
    // Throws NullPointerException on a null mapping before the delegating constructor runs.
    return (Objects.requireNonNull(mapping)).id();
  }

  /**
   * Compares ordering by order of corresponding {@code DatabaseURLMapping}s.
   *
   */
  public final static Comparator<DatabaseTenantMapping> COMPARATOR = new Comparator<DatabaseTenantMapping>() {
    @Override
    public int compare(final DatabaseTenantMapping o1, final DatabaseTenantMapping o2) {
      // Ordering follows URLMapping.COMPARATOR applied to the wrapped mappings.
      return URLMapping.COMPARATOR.compare(o1.mapping, o2.mapping);
    }
  };

  /**
   * Used for child lookup and target(); it differs from mapping only in the root case handled by
   * the constructor.
   */
  private final DatabaseURLMapping resolver;
  protected final DatabaseURLMapping mapping;
  private final DataSourceIdentifier id;
  private final TenantMappingCacheFactory cacheFactory;
}
