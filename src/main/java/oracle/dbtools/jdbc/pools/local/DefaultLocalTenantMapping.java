/*
 * Maps incoming HTTP requests to JDBC tenant mappings built from pool folders on the local file
 * system. doFilter first tries the explicit URL path mappings and otherwise falls back to the base
 * class. Prefix lookups go through a cache, and each cache miss calls load, which builds a mapping
 * either from the default pool folder or from a matching subfolder of the pools folder. The
 * default pool is cached under the "default" prefix and is dispatched and refreshed through a
 * dispatcher bound to refresh. Once poolLocators finds folder names that collide
 * case-insensitively, it records them in a shared set, and load then refuses to map them.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

public class DefaultLocalTenantMapping extends DatabaseTenantMappingBase {

	private final ConfigurationContext configContext;
	/**
	 * Stays null unless the default pool folder existed when this object was built. load checks
	 * both this field and defaultPoolMapper before mapping the default prefix.
	 */
	private final LocalPoolLocator defaultPoolLocator;
	private final RequestMapper defaultPoolMapper;
    private final LocalResourceModules localModules;
	private final LocalPoolRequestMappers mappers;
    private final LocalPathMappings pathMappings;
    private final Path poolsFolder;
	private final Path defaultPoolFolder;
	private final JDBCTenantMappings tenantMappings;
	private final Wallets wallets;

	DefaultLocalTenantMapping(
			LocalDependencies deps,
            LocalPathMappings pathMappings,
			RequestMappers requestMappers, TenantMappingCacheFactory cacheFactory
	) {
		super(deps.log(), cacheFactory);
		this.tenantMappings = deps.tenantMappings();

		this.configContext = deps.configurationContext();
        this.poolsFolder = deps.poolsFolder();
		this.mappers = new LocalPoolRequestMappers(deps.log(), requestMappers);
		this.pathMappings = pathMappings;
		this.wallets = deps.wallets();
		this.localModules = deps.localModules();

		// The cache calls load only for a prefix it does not yet hold.
		cache = cacheFactory.getTenantMappingCache(key -> load(key));

        LocalPoolLocator locator = null;
        RequestMapper mapper = null;

        this.defaultPoolFolder = deps.defaultPoolFolder();
        // The default folder is checked once, here. If it is created later, it is not picked up as
        // the default pool.
        if (Files.exists(defaultPoolFolder)) {
            locator = locator(defaultPoolFolder);
            mapper = requestMappers.anyPath();
        }

        this.defaultPoolLocator = locator;
        this.defaultPoolMapper = mapper;

		// The dispatcher is given refresh so that it can renew the cached default mapping.
		defaultTenantMappingdispatcher = new TenantMappingDispatcher<>(log, this::refresh);
	}

	@Override
	public DatabaseURLMapping databaseMapping() {
		// Returns null when no default pool mapping exists or when the cache lookup throws
		// IOException. The cast assumes that the cached default mapping extends
		// DatabaseTenantMappingBase.
		try {
            final DatabaseTenantMapping defaultPool = getDefaultTenantMapping();

            if (defaultPool == null) {
            	return null;
			}

            return ((DatabaseTenantMappingBase) defaultPool).databaseMapping();
		} catch (IOException e) {
			return null;
		}
	}

	private DatabaseTenantMapping getDefaultTenantMapping() throws IOException {
		// An empty Optional becomes null, which databaseMapping and dispatchSelf pass on.
		Optional<DatabaseTenantMapping> child = cache.mapping(DEFAULT_POOL_PREFIX, true);
		return child.isPresent() ? child.get() : null;
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
        // Explicit URL path mappings take precedence over the prefix-based handling in the base
        // class.
        final JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            pathMapping.doFilter(request, response, chain);
        } else {
        	super.doFilter(request, response, chain);
		}
	}

	/**
	 * Lists the immediate subdirectories that are pool folders and counts their names in lower
	 * case. For example, "Sales" and "sales" each count 2, so both are dropped. Locators that the
	 * path mappings report as invalid are then removed as well. Any IOException is rethrown
	 * unchecked.
	 */
	public Set<JDBCPoolLocator> poolLocators() {
		try (Stream<Path> children = java.nio.file.Files.list(poolsFolder)) {
			final List<Path> paths = children
					.filter(Files::isDirectory)
					.filter(LocalPoolLocator::isPoolFolder)
					.collect(Collectors.toList());

			Map<String, Long> map = paths.stream().collect(Collectors.groupingBy(s -> s.getFileName().toString().toLowerCase(), Collectors.counting()));
            final Set<JDBCPoolLocator> invalidPoolLocators = pathMappings.getInvalidPoolLocators();

			return paths.stream()
                    .filter(p -> isValidPool(map, p))
                    .map(this::locator)
                    .filter(locator -> !invalidPoolLocators.contains(locator))
                    .collect(Collectors.toSet());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean isValidPool(Map<String, Long> map, Path path) {
		// The key is always present because the map was built from the same paths. A count above 1
		// marks every folder that shares the name.
		boolean isSingle = map.get(path.getFileName().toString().toLowerCase()) == 1;
		if (!isSingle) {
			log.warning(JDBCPoolMessages.format("WARNING_POOL_DUPLICATE", path));
			// Entries are only ever added to this set, never removed. isMappable consults it, so
			// once a folder is flagged, load will no longer map it.
			invalidPoolPaths.add(path);
		}
		return isSingle;
	}

	@Override
	public DatabaseURLMapping resolve(HttpServletRequest request)
			throws IOException {
		// Unlike doFilter, resolve tries the base class first and only then the explicit path
		// mappings.
		DatabaseURLMapping resolved = super.resolve(request);
		if (resolved != null) {
			return resolved;
        }

        final JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            return pathMapping.databaseMapping();
        }

        return null;
	}

    protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Passes the default mapping on, even when it is null.
		defaultTenantMappingdispatcher.dispatch(getDefaultTenantMapping(), request, response, chain);
	}

	// Used by cache
	protected Optional<DatabaseTenantMapping> load(String prefix) {
		if (prefix == null) return Optional.empty();

		// A new locator is built on each load, so a refreshed default mapping does not reuse the
		// locator created in the constructor.
		if (prefix.equals(DEFAULT_POOL_PREFIX) && defaultPoolMapper != null && defaultPoolLocator != null) {
			final JDBCTenantMapping mapping = tenantMappings.mapping(defaultPoolMapper, locator(defaultPoolFolder));
			return Optional.of(mapping);
        }

        final Path maybePoolFolder = resolvePoolFolder(prefix);
        if (isMappable(maybePoolFolder)) {
            final JDBCTenantMapping mapping = mapPoolFolder(maybePoolFolder);
            return Optional.of(mapping);
		}

		return Optional.empty();
	}

	private Path resolvePoolFolder(String prefix) {
        // An exact name match is tried first, then a case-insensitive scan. For example, prefix
        // "HR" with only the folder "hr" present yields the "hr" path. If nothing matches, the
        // unmatched path is returned and isMappable decides on it.
        final Path maybePoolFolder = poolsFolder.resolve(prefix);
        if (Files.exists(maybePoolFolder)) {
            return maybePoolFolder;
        }

        try (Stream<Path> stream = java.nio.file.Files.list(poolsFolder)) {
			return stream
                    .filter(poolFolder -> poolFolder.getFileName().toString().equalsIgnoreCase(prefix))
                    .findFirst()
                    .orElse(maybePoolFolder);
        } catch (IOException e) {
			throw new IllegalStateException(e);
		}
    }

    /**
     * Folders that have hostnames are excluded from prefix mapping.
     */
    private boolean isMappable(Path maybePoolFolder) {
		// Folder must be a pool folder without hostnames that has not been flagged as a duplicate
        return LocalPoolLocator.isPoolFolder(maybePoolFolder) && !Hostnames.hasHostnames(maybePoolFolder)
                && !invalidPoolPaths.contains(maybePoolFolder);
	}

	private LocalPoolLocator locator(Path poolFolder){
		return new LocalPoolLocator(configContext, wallets, localModules, poolFolder);
	}

    private JDBCTenantMapping mapPoolFolder(Path poolFolder) {
		final LocalPoolLocator locator = locator(poolFolder);
        // Each pool folder gets its own request mapper from the wrapped mappers. The default pool
        // instead uses the any-path mapper.
        final RequestMapper mapper = mappers.mapper(poolFolder);
		return tenantMappings.mapping(mapper, locator);
	}

	private JDBCTenantMapping mapUrlPath(HttpServletRequest request) {
		// Both the mapper and the pool locator come from the matching path mapping.
		final Optional<LocalPathMapping> match = pathMappings.map(request);
		if (match.isPresent()) {
			return tenantMappings.mapping(match.get().getMapper(), match.get().getPoolLocator());
		}
		return null;
	}

	private final Optional<DatabaseTenantMapping> refresh(HttpServletRequest request, DatabaseTenantMapping existing) {
		// Always refreshes the default prefix, whatever the request.
		return cache.refresh(DEFAULT_POOL_PREFIX, existing);
	}

	/**
	 * Filled by isValidPool and read by isMappable.
	 */
	private final HashSet<Path> invalidPoolPaths = new HashSet<>();
	protected final transient TenantMappingCache<String, DatabaseTenantMapping> cache;
	private static final String DEFAULT_POOL_PREFIX = "default";

	protected final transient TenantMappingDispatcher<DatabaseTenantMapping> defaultTenantMappingdispatcher;
}
