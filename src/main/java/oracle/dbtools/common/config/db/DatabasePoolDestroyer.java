/*
 * Destroys UCP connection pools in the background, retrying any pool that does not go away on the
 * first attempt. destroyPoolTask creates a task whose callback, when the task invokes it, puts the
 * task on a shared concurrent queue. A Guava scheduled service, started in startup, takes one task
 * from the head every 1.5 seconds by default, reports it when the attempt succeeds and puts it
 * back at the tail when it fails. Shutdown stops that service and then force-destroys every pool
 * the manager still lists.
 */
package oracle.dbtools.common.config.db;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ServiceManager;

import jakarta.inject.Inject;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;

/**
 * A UCP pool may not go away on the first try when it is destroyed, and if not must be
 * tried again later.
 *
 */
@Provides({ DatabasePoolDestroyer.class, Lifecycle.class })
public class DatabasePoolDestroyer implements Lifecycle {

	private final Clock clock;
	private final TimeDuration destroyFrequency;
	private final Log log;
	private final UniversalConnectionPoolManager manager;	
	
	@Inject
	public DatabasePoolDestroyer(Log log, Clock clock, UniversalConnectionPoolManager manager) {
		this(log, clock, manager, STARTUP_TIMEOUT_DEFAULT, SHUTDOWN_TIMEOUT_DEFAULT, DESTROY_FREQUENCY_DEFAULT);
	}
	
	// The ServiceManager is built here, so it exists before startup; the poolsToBeDestroyed
	// initializer has already run by this point, so the queue exists before any task's callback
	// fires.
	DatabasePoolDestroyer(Log log, Clock clock, UniversalConnectionPoolManager manager, TimeDuration startupTimeout, TimeDuration shutdownTimeout, TimeDuration destroyFrequency) {
		this.log = log;
		this.clock = clock;
		this.manager = manager;
		DatabasePoolDestroyService destroyService = new DatabasePoolDestroyService();
		this.serviceManager = new ServiceManager(Iterables.iterable(destroyService));
		this.startupTimeout = startupTimeout;
		this.shutdownTimeout = shutdownTimeout;
		this.destroyFrequency = destroyFrequency;
	}

	DatabasePoolDestroyTask destroyPoolTask(String uniquePoolName, TimeDuration gracefulTimeout) {
		Instant now = clock.instant();
		DatabasePoolDestroyTask task = new DatabasePoolDestroyTask(log, clock, manager, now, uniquePoolName, gracefulTimeout, new Function<DatabasePoolDestroyTask, Void>() {
			@Override
			public Void apply(DatabasePoolDestroyTask t) {
				poolsToBeDestroyed.add(t);
				return null;
			}});
		return task;
	}
	
	
	@Override
	public void shutdown() {
		try {
			// Waits up to the shutdown timeout, 5 seconds by default; a timeout is logged at fine
			// level, and pool destruction still goes ahead.
			serviceManager.stopAsync().awaitStopped(shutdownTimeout.duration(), shutdownTimeout.unit());
		} catch (TimeoutException e) {
			log.fine(e);
		}
		try {
			for (String poolName: manager.getConnectionPoolNames()) {
				// A null graceful timeout is passed, since these pools are force-destroyed
				// straight away.
				destroyPoolTask(poolName, null).forceDestroy();
			}
		} catch (UniversalConnectionPoolException e) {
			log.fine(e);
		}
	}

	@Override
	public void startup() {
		try {
			// Waits up to the startup timeout; on timeout only a warning is logged, and startup
			// continues.
			serviceManager.startAsync().awaitHealthy(startupTimeout.duration(), startupTimeout.unit());
		} catch (TimeoutException e) {
			log.warning(e);
		}
	}

	protected void reportPoolDestroyed(DatabasePoolDestroyTask task) {
		log.info("Destroyed pool: " + task.uniquePoolName + " task created: " + task.created + ", task completed: "+ task.completed.get());
	}

	private final ConcurrentLinkedQueue<DatabasePoolDestroyTask> poolsToBeDestroyed = new ConcurrentLinkedQueue<>();
	private final ServiceManager serviceManager;
	private final TimeDuration shutdownTimeout;
	private final TimeDuration startupTimeout;
	private static final TimeDuration DESTROY_FREQUENCY_DEFAULT = new TimeDuration(1500, TimeUnit.MILLISECONDS);
	
	private static final TimeDuration SHUTDOWN_TIMEOUT_DEFAULT = new TimeDuration(5, TimeUnit.SECONDS);
	
	private static final TimeDuration STARTUP_TIMEOUT_DEFAULT = new TimeDuration(5, TimeUnit.SECONDS);
	class DatabasePoolDestroyService extends AbstractScheduledService {

		@Override
		protected void runOneIteration() throws Exception {
			// Only one task per iteration: with 3 tasks queued and the default 1500 ms rate, each
			// task is retried about every 4.5 seconds.
			DatabasePoolDestroyTask poolToBeDestroyed = poolsToBeDestroyed.poll();
			if (poolToBeDestroyed != null) {
				if (poolToBeDestroyed.attemptToDestroy()) {
					reportPoolDestroyed(poolToBeDestroyed);
				} else {
					poolsToBeDestroyed.add(poolToBeDestroyed);
				}
			}
		}

		@Override
		protected Scheduler scheduler() {
			// The initial delay is 0, so the first iteration runs as soon as the service starts;
			// an exception escaping runOneIteration fails the service and ends all further
			// iterations.
			return Scheduler.newFixedRateSchedule(0, destroyFrequency.duration(), destroyFrequency.unit());
		}
	}
}
