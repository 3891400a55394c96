/*
 * Resolves tenant mappings and JDBC data sources from the local pools folder, and lists the pools
 * that can be used. The constructor reads path mappings, a default mapping and host-based tenants
 * only when the pools folder exists, and an error is logged, leaving the later Optionals empty.
 * load picks a pool by the request's host through the tenants and falls back to the default
 * mapping, and dataSource turns that mapping into a data source. poolLocators lists the default
 * mapping's pools minus those flagged invalid for shared hostnames.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

@Priority(1000)
@Provides
@ApplicationScoped
public class LocalTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader, JDBCPoolEnumerator {

  private Optional<LocalPathMappings> pathMappings;
  private final Optional<DefaultLocalTenantMapping> defaultMapping;
  private final LocalDependencies deps;
  private final Optional<LocalTenants> localTenants;
  private final RequestMappers requestMappers;

  @Inject
  public LocalTenantMappingLoader(LocalDependencies deps,
                                  RequestMappers requestMappers,
                                  TenantMappingCacheFactory cacheFactory) {
    Optional<DefaultLocalTenantMapping> defaultMapping = Optional.empty();
    Optional<LocalTenants> localTenants = Optional.empty();
    pathMappings = Optional.empty();
    Path poolsFolder = deps.poolsFolder();

    // Without an existing pools folder all three Optionals stay empty, so load returns empty and
    // poolLocators returns an empty set.
    if (poolsFolder != null && Files.exists(poolsFolder)) {
      try {
        pathMappings = Optional.ofNullable(LocalPathMappings.from(deps, requestMappers));
        // If LocalPathMappings.from returned null, pathMappings.get() throws here, and the catch
        // below logs it with the default mapping and tenants left empty.
        defaultMapping = Optional.of(new DefaultLocalTenantMapping(deps, pathMappings.get(), requestMappers, cacheFactory));
        localTenants = Optional.ofNullable(LocalTenants.from(deps, pathMappings.get()));
      }
      catch (Throwable t) {
        // Catching Throwable keeps construction from failing, and the loader then serves whatever
        // was built before the error.
        deps.log().severe(t);
      }
    }

    this.defaultMapping = defaultMapping;
    this.localTenants = localTenants;
    this.deps = deps;
    this.requestMappers = requestMappers;
  }

  public Optional<LocalPathMappings> getMappings() { return pathMappings; }

  /**
   * Returns empty when no host-based tenants were loaded, even if a default mapping exists; an
   * IOException from load is logged as a warning and also gives empty.
   */
  public Optional<JDBCDataSource> dataSource(TenantMappingIdentifier id) {
    if (localTenants.isPresent()) {
      try {
        return load(id).map(deps.tenantMappings()::dataSource);
      }
      catch (IOException e) {
        deps.log().warning(e);
        return Optional.empty();
      }
    }

    return Optional.empty();
  }

  public Optional<JDBCDataSource> defaultDataSource() {
    return defaultMapping.map(deps.tenantMappings()::dataSource);
  }

  @Override
  public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
    // The tenants' locator lowercases the host before looking it up and returns null for a null
    // host.
    if (this.localTenants.isPresent()) {
      LocalTenants localTenants = this.localTenants.get();
      String host = TenantMappingIdentifier.host(id);
      JDBCPoolLocator locator = localTenants.locator(host);

      if (locator != null) {
        RequestMapper mapper = requestMappers.host(host);
        LocalPathMappings pathMappings = localTenants.pathMappings();

        // The pool's path mappings are used only when it has its own; otherwise the mapping is
        // built from the request mapper and locator alone.
        if (pathMappings != null && pathMappings.hasLocalPathMappings(locator)) {
          return Optional.of(deps.tenantMappings().mapping(mapper, locator, pathMappings));
        }

        return Optional.of(deps.tenantMappings().mapping(mapper, locator));
      }
    }

    // No tenants or no pool for the host falls back to the default mapping; map(m -> m) widens the
    // Optional to TenantMapping.
    return defaultMapping.map(m -> m);
  }

  @Override
  public Iterable<JDBCPoolLocator> poolLocators() {
    if (defaultMapping.isPresent()) {
      Set<JDBCPoolLocator> poolLocators = defaultMapping.get().poolLocators();

      if (localTenants.isPresent()) {
        Set<JDBCPoolLocator> invalidPoolLocators = localTenants.get().getInvalidPoolLocators();

        // Pools that share a hostname are dropped: if pools a and b both list one host, neither is
        // returned, while the default mapping's own set is left unchanged.
        return poolLocators.stream()
            .filter(locator -> !invalidPoolLocators.contains(locator))
            .collect(Collectors.toSet());
      }

      return poolLocators;
    }

    return Collections.emptySet();
  }
}
