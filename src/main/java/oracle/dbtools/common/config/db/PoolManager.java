package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.time.Clock;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

@Provides({PoolManager.class, Lifecycle.class})
public class PoolManager implements Lifecycle {

	private final Clock clock;
	private final Log log;
	// The destroyer receives the same manager reference, which is null if lookup failed.
	private final DatabasePoolDestroyer poolDestroyer;
	private final UniversalConnectionPoolManager poolManager;
	private final JDBCResourceTracker tracker;

	/**
	 * Creates a new PoolManager.
	 * @param log the log for the pool manager to use
	 * @param clock the clock for the pool manager to use
	 * @param tracker the JDBCResourceTracker to use
	 */
	@Inject
	public PoolManager(Log log, Clock clock, JDBCResourceTracker tracker) {
		this.tracker = tracker;

		UniversalConnectionPoolManager poolManager = null;
		// A failed lookup is only logged. Construction continues and the manager field stays null.
		try {
			poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
		} catch (UniversalConnectionPoolException e) {
			log.severe(e);
		}
		this.log = log;
		this.poolDestroyer = new DatabasePoolDestroyer(log, clock, poolManager);
		this.poolManager = poolManager;
		this.clock = clock;
	}

	/**
	 * Create a database pool destroy task for the specified pool name and timeout.
	 * @param uniquePoolName the pool
	 * @param gracefulTimeout the timeout
	 * @return a database pool destroy task
	 */
	public DatabasePoolDestroyTask destroyTask(String uniquePoolName, TimeDuration gracefulTimeout) {
		return poolDestroyer.destroyPoolTask(uniquePoolName, gracefulTimeout);
	}

	/**
	 * Return whether the specified pool is valid or not.
	 * @param uniquePoolName the pool
	 * @return whether the specified pool is valid or not
	 */
	public boolean isValid(String uniquePoolName) {
		try {
			// A lookup failure, such as an unknown name, is logged at finest and reported as not
			// valid.
			final UniversalConnectionPool pool = poolManager.getConnectionPool(uniquePoolName);
			final UniversalConnectionPoolLifeCycleState lifeCycleState = pool.getLifeCycleState();
			// A pool that is still starting counts as valid, not just one that is running.
			final boolean isValid =
					UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.equals(lifeCycleState) ||
					UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING.equals(lifeCycleState);
			return isValid;
		} catch (UniversalConnectionPoolException e) {
			log.finest(e);
			return false;
		}
	}

	@Override
	public void shutdown() {
		poolDestroyer.shutdown();
	}

	@Override
	public void startup() {
		poolDestroyer.startup();
    }

	/**
	 * Tracks the pool data source if a tracker is available.
	 * @param pds the pool data source to track
	 * @return the tracked pool data source
	 */
	public PoolDataSource track(PoolDataSource pds) {
		// Without a tracker the data source is returned unwrapped.
		if (tracker == null) {
			return pds;
		} else {
			return tracker.track(pds);
		}
	}

	/**
	 * Return a unique pool name from the specified data source ID.
	 * @param id the data source ID
	 * @return a unique pool name from the data source ID
	 */
	public String uniquePoolName(DataSourceIdentifier id) {
		// The current instant is appended so repeated pools for the same identifier get distinct
		// names. Two calls at the same instant give the same name.
		return id.poolIdentifier().toString() + "-" + clock.instant();
	}

	/**
	 * Gets the universal connection pool with the specified pool name.
	 * @param uniquePoolName the pool name
	 * @return the universal connection pool with the specified pool name
	 */
    public UniversalConnectionPool universalConnectionPool(String uniquePoolName)  {
        try {
            // Returns null instead of throwing when the pool cannot be found.
            final UniversalConnectionPool pool = poolManager.getConnectionPool(uniquePoolName);
            return pool;
        } catch (UniversalConnectionPoolException e) {
            log.finest(e);
            return null;
        }
    }

}
