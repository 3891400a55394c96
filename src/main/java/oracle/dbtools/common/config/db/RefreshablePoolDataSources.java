/*
 * Caches configured pools in a MaybeValidCache keyed by pool identifier, building a missing pool
 * through the loader on first request. Each lookup passes a Callable that defers loading until the
 * cache needs it, built either from a full identifier or from a HasConfiguration. When entries
 * leave the cache, POOL_DESTROYER closes those that hold a valid pool. close() closes the whole
 * cache.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Named;

import java.time.Clock;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidCache;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.plugin.api.conf.TimeDuration;

public class RefreshablePoolDataSources<T extends ConfiguredPoolDataSource> implements AutoCloseable {
	private transient final ConfiguredPoolDataSourceLoader<T> loader;
	private final MaybeValidCache<DataSourceIdentifier, T> pools;

	public RefreshablePoolDataSources(Clock clock, ConfiguredPoolDataSourceLoader<T> loader,
			@Named("db.invalidPoolTimeout") TimeDuration errorDuration,
			@Named("db.idlePoolTimeout") TimeDuration idleTimeout) {
		// Set to retry failed loads after errorDuration, to treat the listed connection pool
		// exceptions as "not present", to pass removed entries to POOL_DESTROYER, and to expire
		// entries idle for idleTimeout.
		pools = MaybeValidCache.builder(clock).retryAfter(errorDuration)
				.notPresentIndicatedBy(ConnectionPoolExceptions.notPresentExceptions()).onRemoval(POOL_DESTROYER)
				.expireAfterAccess(idleTimeout).build();
		this.loader = loader;
	}

	public Set<Map.Entry<DataSourceIdentifier, MaybeValid<T>>> cached() {
		return pools.cached();
	}

	public MaybeValid<T> cached(DataSourceIdentifier id) {
		return pools.getIfPresent(id);
	}

	@Override
	public void close() {
		pools.close();
	}

	public void destroy(DataSourceIdentifier id) {
		// invalidate returns the entry it removed, or null if there was none. The pool is closed
		// here only when the cached result is valid and the pool itself also reports valid.
		MaybeValid<T> pool = pools.invalidate(id);
		if (pool != null && pool.isValid() && pool.get().isValid()) {
			pool.get().close();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RefreshablePoolDataSources [pools=");
		builder.append(pools);
		builder.append("]");
		return builder.toString();
	}

	public MaybeValid<T> pool(DataSourceIdentifier id) {
		// The key is the pool identifier rather than id itself, so identifiers that share a pool
		// identifier share one cached pool. The full id is still passed to the loader.
		DataSourceIdentifier poolKey = id.poolIdentifier();
		MaybeValid<T> validity = pools.get(poolKey, new PoolFromDataSourceIdentifierLoader<T>(loader, id));
		return validity;
	}

	public MaybeValid<T> pool(HasConfiguration hasConfiguration) {
		DataSourceIdentifier poolKey = hasConfiguration.id().poolIdentifier();
		// Same keying as pool(id), but a missing pool is built from the supplied configuration
		// rather than from the identifier.
		MaybeValid<T> validity = pools.get(poolKey, new PoolFromHasConfiguration<T>(loader, hasConfiguration));
		return validity;
	}

	private static final PoolDestroyer POOL_DESTROYER = new PoolDestroyer();

	private static final class PoolDestroyer
			implements MaybeValidCache.RemovalListener<DataSourceIdentifier, ConfiguredPoolDataSource> {
		@Override
		public void onRemoval(MaybeValidCache.RemovalEvent<DataSourceIdentifier, ConfiguredPoolDataSource> event) {
			// A failed load holds no pool, so only valid entries have anything to close.
			if (event.isValid()) {
				ConfiguredPoolDataSource pool = event.getUnchecked();
				pool.close();
			}
		}
	}

	/**
	 * Defers loader.load(hasConfiguration) until the cache calls it on a miss.
	 */
	private static class PoolFromHasConfiguration<T extends ConfiguredPoolDataSource> implements Callable<T> {
		private final ConfiguredPoolDataSourceLoader<T> loader;
		private final HasConfiguration hasConfiguration;

		public PoolFromHasConfiguration(ConfiguredPoolDataSourceLoader<T> loader, HasConfiguration hasConfiguration) {
			this.loader = loader;
			this.hasConfiguration = hasConfiguration;
		}

		@Override
		public T call() throws Exception {
			return loader.load(hasConfiguration);
		}
	}

	/**
	 * Defers loader.load(id) until the cache calls it on a miss; toString shows only the id.
	 */
	private static class PoolFromDataSourceIdentifierLoader<T extends ConfiguredPoolDataSource> implements Callable<T> {
		private final DataSourceIdentifier id;
		private transient final ConfiguredPoolDataSourceLoader<T> loader;

		PoolFromDataSourceIdentifierLoader(ConfiguredPoolDataSourceLoader<T> loader, DataSourceIdentifier id) {
			this.loader = loader;
			this.id = id;
		}

		@Override
		public T call() throws Exception {
			return loader.load(id);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PoolLoader [id=");
			builder.append(id);
			builder.append("]");
			return builder.toString();
		}
	}
}
