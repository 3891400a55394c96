package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

/**
 * Base class for {@code DatabaseTenantMappings} that dispatches on successive
 * URI path segments.
 */
public abstract class DatabaseTenantMappingBase implements TenantMapping {

  @Override
  public void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
      throws IOException, ServletException {
    // The first segment of the rewritten request picks a cached child, and the child gets the
    // rewritten request. Without a child, this mapping dispatches the original request.
    HttpServletRequest modified = this.modify(request);
    final String prefix = RequestPathSegments.firstSegment(modified);
    final Optional<DatabaseTenantMapping> child = (prefix == null ? Optional.empty() : this.children.mapping(prefix, true));
    if (child.isPresent()) {
      this.dispatchChild(child.get(), modified, response, chain);
    } else {
      this.dispatchSelf(request, response, chain);
    }
  }

  /**
   * Follows the same child chain as doFilter without dispatching. Returns the deepest mapping
   * normalized against the request, or null when that mapping has none.
   */
  public DatabaseURLMapping resolve(final HttpServletRequest request) throws IOException {
    HttpServletRequest modified = this.modify(request);
    final String prefix = RequestPathSegments.firstSegment(modified);
    if (prefix != null) {
      final Optional<DatabaseTenantMapping> child = this.children.mapping(prefix, true);
      if (child.isPresent()) {
        final DatabaseTenantMapping c = child.get();
        if (c instanceof DatabaseTenantMappingBase) {
          return ((DatabaseTenantMappingBase)c).resolve(modified);
        }
      }
    }
    DatabaseURLMapping self = this.databaseMapping();
    if (self == null) {
      return self;
    }
    return self.normalize(request);
  }

  /**
   * Returns the {@code DatabaseURLMapping} for this {@code
   * DatabaseTenantMapping}.
   *
   * @return the mapping for the tenant
   */
  public abstract DatabaseURLMapping databaseMapping();

  public DataSourceTarget target() {
    DatabaseURLMapping mapping = this.databaseMapping();
    if (mapping == null) {
      return null;
    }
    return mapping.target();
  }

  protected DatabaseTenantMappingBase(Log log, final TenantMappingCacheFactory cacheFactory) {
    this.log = log;
    // Children are cached by first path segment, and a missing segment is loaded through
    // load(prefix).
    this.children = cacheFactory.getTenantMappingCache(this::load);
    // The dispatcher calls refresh to replace a child it finds stale.
    this.dispatcher = new TenantMappingDispatcher<DatabaseTenantMapping>(log, this::refresh);
  }

  protected final TenantMappingDispatcher<DatabaseTenantMapping> dispatcher() {
    return this.dispatcher;
  }

  /**
   * Perform dispatching to services after child mappings have been considered. Default implementation
   * simply continues the filter chain. Concrete subclasses are
   * free to override this self-dispatching behavior.
   *
   * @param request servlet request
   * @param response servlet response
   * @param chain filter chain for this mapping
   */
  protected void dispatchSelf(final HttpServletRequest request, final HttpServletResponse response,
      final FilterChain chain) throws IOException, ServletException {
    chain.doFilter(request, response);
  }

  /**
   * Loads a {@code DatabaseTenantMapping} using the supplied prefix for
   * mapping lookup.
   *
   * @param prefix tenant prefix used for lookup
   * @return the {@code DatabaseTenantMapping} for the prefix
   */
  protected abstract Optional<DatabaseTenantMapping> load(final String prefix);

  /**
   * Modifies the {@code HttpServletRequest} for this
   * {@code DatabaseTenantMappingBase}.
   *
   * @param request servlet request
   * @return an update of the {@code HttpServletRequest}
   */
  protected HttpServletRequest modify(final HttpServletRequest request) {
    return request;
  }

  /*
   * Dispatches the request to a child mapping.
   */
  private void dispatchChild(final DatabaseTenantMapping child, final HttpServletRequest request,
      final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
    this.dispatcher.dispatch(child, request, response, chain);
  }

  /**
   * The segment is read again from the request the dispatcher passes in, and the cache replaces
   * the existing entry for it.
   */
  private final Optional<DatabaseTenantMapping> refresh(final HttpServletRequest request, final DatabaseTenantMapping existing) {
    String prefix = RequestPathSegments.firstSegment(request);
    return this.children.refresh(prefix, existing);
  }

  protected final transient TenantMappingCache<String,DatabaseTenantMapping> children;
  protected final transient TenantMappingDispatcher<DatabaseTenantMapping> dispatcher;
  protected final transient Log log;
}
