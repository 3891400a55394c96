/*
 * Wraps each pool built by a delegate loader in a RefreshablePoolDataSource and gives it a
 * Supplier that yields the configuration to use on refresh. When the shared configuration set
 * exists, the supplier looks up the current configuration by the pool's id on every call.
 * Otherwise it keeps the pool's own configuration, and swaps in the latest one only when an
 * optional loader returns it. The clock from confs is shared by the refreshable pool and the fixed
 * supplier.
 */
package oracle.dbtools.common.config.db;

import java.time.Clock;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.LatestPoolConfigurationLoader;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

class RefreshablePoolDataSourceFactory extends ConfiguredPoolDataSourceLoader<RefreshablePoolDataSource> {
	private final DatabasePoolConfigurations confs;
	/**
	 * Builds the underlying pool, and is also handed to each RefreshablePoolDataSource so that it
	 * can build pools again later.
	 */
	private final ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;
	private final Log log;

	RefreshablePoolDataSourceFactory(Log log, DatabasePoolConfigurations confs,
			ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		super(confs);
		this.log = log;
		this.confs = confs;
		this.loader = loader;
	}

	public Clock clock() {
		return confs.clock();
	}

	@Override
	public RefreshablePoolDataSource load(DatabasePoolConfiguration conf) {
		// The plain pool is built first, because the choice of configuration supplier reads the
		// pool's own conf() and id.
		ConfiguredPoolDataSource pool = loader.load(conf);
		RefreshablePoolDataSource refreshable = refreshablePool(pool, conf);
		return refreshable;
	}

	DatabasePoolConfigurations confs() {
		return confs;
	}

	RefreshablePoolDataSource refreshablePool(ConfiguredPoolDataSource pool, DatabasePoolConfiguration conf) {
		Supplier<Configuration> configurationLoader = null;

		// A non-null configuration set means a live lookup by id; only when it is null does the
		// pool keep its fixed configuration.
		if (confs.confs() != null) {
			configurationLoader = new LatestConfigurationLoader(confs.confs(), pool.conf().id());
		} else {
			// With a null conf there is no loader, so the supplier always returns the pool's own
			// configuration.
			configurationLoader = new FixedConfigurationLoader(pool.conf(), pool.conf().id(),
					(conf != null) ? conf.loader() : Optional.empty(), confs.clock());
		}
		RefreshablePoolDataSource refreshable = new RefreshablePoolDataSource(log, confs.clock(), pool,
				configurationLoader, loader);
		return refreshable;
	}

	private static final class LatestConfigurationLoader implements Supplier<Configuration> {
		private final transient DataSourceConfigurations confs;
		private final DataSourceIdentifier id;

		private LatestConfigurationLoader(DataSourceConfigurations confs, DataSourceIdentifier id) {
			this.confs = confs;
			this.id = id;
		}

		@Override
		public Configuration get() {
			// Returns null when no configuration set is held; otherwise whatever the set holds for
			// this id.
			if (confs == null) {
				return null;
			}
			return confs.conf(id);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("LatestConfigurationLoader [id=");
			builder.append(id);
			builder.append("]");
			return builder.toString();
		}
	}

	private static final class FixedConfigurationLoader implements Supplier<Configuration> {
		private final Configuration conf;
		private final DataSourceIdentifier id;
		private final Optional<LatestPoolConfigurationLoader> loader;
		private final Clock clock;

		private FixedConfigurationLoader(Configuration conf, DataSourceIdentifier id,
				Optional<LatestPoolConfigurationLoader> loader, Clock clock) {
			this.conf = conf;
			this.id = id;
			this.loader = loader;
			this.clock = clock;
		}

		@Override
		public Configuration get() {
			if (loader.isPresent()) {
				// The instant is read before ensureLatest runs, so the rebuilt configuration is
				// stamped with the time the refresh began.
				Instant created = clock.instant();
				Optional<HasConfiguration> latest = loader.get().ensureLatest();
				if (latest.isPresent()) {
					// The latest configuration is copied into a new DatabasePoolConfiguration
					// carrying that creation time.
					return DatabasePoolConfiguration.of(latest.get()).created(created).build();
				}
			}
			// Reached when there is no loader or ensureLatest finds nothing, so the original
			// configuration is kept.
			return conf;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("FixedConfigurationLoader [id=");
			builder.append(id);
			builder.append("]");
			return builder.toString();
		}
	}
}
