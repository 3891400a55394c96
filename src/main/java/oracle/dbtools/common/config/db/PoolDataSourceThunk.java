package oracle.dbtools.common.config.db;

import oracle.dbtools.common.ucp.PoolDataSourceDelegate;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool data source that hands every call on to another, and that releases, when closed, the
 * other objects given with it and then the pool it hands on to.
 */
public abstract class PoolDataSourceThunk extends PoolDataSourceDelegate implements AutoCloseable {

    private final Object[] alsoClose;
    private final Log log;

    /**
     * Hands calls on to the pool, and closes it when closed.
     */
    protected PoolDataSourceThunk(final PoolDataSource delegate) {
        // No log is kept, so a failing close of an AutoCloseable is dropped without a report.
        this(null, delegate);
    }

    /**
     * Hands calls on to the pool. When closed, closes the given objects (in order), then the
     * pool.
     */
    protected PoolDataSourceThunk(final Log log, final PoolDataSource delegate, final Object... alsoClose) {
        super(delegate);
        this.log = log;
        // A null array becomes empty, so close() can iterate without a check.
        this.alsoClose = alsoClose == null ? new Object[0] : alsoClose;
    }

    /**
     * Releases the objects given at construction, then the pool handed on to when it can be
     * closed. Failures are logged and do not stop the rest from being released.
     */
    @Override
    public void close() {
        for (final Object resource : alsoClose) {
            close(resource);
        }
        // delegate() is read at close time, so a subclass that overrides it decides which pool is
        // closed. The pool is always closed after the other objects.
        close(delegate());
    }

    /**
     * Releases a resource; a failure is logged.
     */
    protected void close(final Object resource) {
        // AutoCloseable objects are closed here so their failures go to this log. Anything else is
        // handed to Closeables.close.
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (final Exception e) {
                if (log != null) {
                    log.warning(e);
                }
            }
        } else {
            Closeables.close(resource);
        }
    }
}
