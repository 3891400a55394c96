package oracle.dbtools.common.config.db;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;

/**
 * Destroys a pool gracefully: while connections are borrowed from it, the pool is left alone until
 * the graceful timeout has passed since the task was created; then it is destroyed whatever is
 * borrowed.
 */
public class DatabasePoolDestroyTask {

    /**
     * Null until the pool is destroyed; once set, attemptToDestroy() returns true at once without
     * asking the manager again.
     */
    final AtomicReference<Instant> completed;
    final Instant created;
    final String uniquePoolName;

    private final Clock clock;
    private final TimeDuration gracefulTimeout;
    private final Log log;
    private final UniversalConnectionPoolManager manager;
    private final Function<DatabasePoolDestroyTask, Void> submitter;

    DatabasePoolDestroyTask(final Log log, final Clock clock, final UniversalConnectionPoolManager manager, final Instant created,
            final String uniquePoolName, final TimeDuration gracefulTimeout, final Function<DatabasePoolDestroyTask, Void> submitter) {
        this.log = log;
        this.clock = clock;
        this.manager = manager;
        this.created = created;
        this.uniquePoolName = uniquePoolName;
        this.gracefulTimeout = gracefulTimeout;
        this.submitter = submitter;
        this.completed = new AtomicReference<>();
    }

    /**
     * Destroys the pool unless connections are still borrowed from it and the graceful timeout
     * has not passed yet. A pool that no longer exists counts as destroyed.
     *
     * @return true if the pool is gone, false if it must be tried again later.
     */
    public boolean attemptToDestroy() {
        if (completed.get() != null) {
            return true;
        }
        try {
            final UniversalConnectionPool pool = manager.getConnectionPool(uniquePoolName);
            // Borrowed connections keep the pool alive, but only until the graceful timeout
            // measured from created.
            if (pool.getBorrowedConnectionsCount() > 0 && !hasTimedOut()) {
                return false;
            }
            manager.destroyConnectionPool(uniquePoolName);
        } catch (final UniversalConnectionPoolException e) {
            // the pool is not (or no longer) known to the manager
            log.fine(e);
        }
        // This is reached after an exception too, so a pool the manager does not know is recorded
        // as destroyed.
        completed.set(clock.instant());
        return true;
    }

    /**
     * Destroys the pool at once, whatever is borrowed from it.
     */
    public void forceDestroy() {
        try {
            manager.destroyConnectionPool(uniquePoolName);
        } catch (final UniversalConnectionPoolException e) {
            log.fine(e);
        }
        // Set even when destroying failed, so later attempts treat the task as done.
        completed.set(clock.instant());
    }

    /**
     * Queues this task to be attempted until the pool is gone.
     */
    public void submit() {
        submitter.apply(this);
    }

    @Override
    public String toString() {
        return "DatabasePoolDestroyTask [uniquePoolName=" + uniquePoolName + ", created=" + created + ", completed="
                + completed.get() + "]";
    }

    private boolean hasTimedOut() {
        // No timeout, or a disabled one, means no grace period: a pool with borrowed connections
        // is destroyed on the first attempt.
        if (gracefulTimeout == null || !gracefulTimeout.enabled()) {
            return true;
        }
        // For example, created at T with a 30 second timeout: at T+29s it is still waiting, at
        // exactly T+30s it has timed out.
        return !clock.instant().isBefore(created.plusMillis(gracefulTimeout.toMillis()));
    }
}
