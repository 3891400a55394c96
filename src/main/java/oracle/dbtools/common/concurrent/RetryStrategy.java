package oracle.dbtools.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs a task, and runs it again when it fails with a retryable error, up to a number of retries.
 * Between attempts it waits, starting with the back-off interval and doubling the wait after each
 * attempt, up to the maximum interval. Instances are immutable and safe for use by several
 * threads.
 */
public final class RetryStrategy {
    private RetryStrategy(final Builder builder) {
        this.log = builder.log;
        this.backOffInterval = builder.backOffInterval;
        this.maximumInterval = builder.maximumInterval;
        this.retryCount = builder.retryCount;
        this.retryableExceptions = builder.retryableExceptions;
    }

    /**
     * Builds a {@link RetryStrategy}. Unless set: no log, a back-off interval of 100 ms, a
     * maximum interval of 2 s, no retries, and every error is retryable.
     */
    public static final class Builder {
        private Builder() {
        }

        /**
         * Copies every setting, so a modified builder leaves this strategy unchanged.
         */
        private Builder(final RetryStrategy existing) {
            this.log = existing.log;
            this.backOffInterval = existing.backOffInterval;
            this.maximumInterval = existing.maximumInterval;
            this.retryCount = existing.retryCount;
            this.retryableExceptions = existing.retryableExceptions;
        }

        /**
         * Sets the first wait between attempts.
         *
         * @return this builder
         */
        public Builder backOffInterval(final TimeDuration backOffInterval) {
            this.backOffInterval = backOffInterval.toMillis();
            return this;
        }

        /**
         * @return the strategy built.
         */
        public RetryStrategy build() {
            return new RetryStrategy(this);
        }

        /**
         * Sets the log that retries are reported to.
         *
         * @return this builder
         */
        public Builder log(final Log log) {
            this.log = log;
            return this;
        }

        /**
         * Sets the longest wait between attempts.
         *
         * @return this builder
         */
        public Builder maximumInterval(final TimeDuration maximumInterval) {
            this.maximumInterval = maximumInterval.toMillis();
            return this;
        }

        /**
         * Sets how many times a failed task is run again.
         *
         * @return this builder
         */
        public Builder retryCount(final int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Sets which errors are retried; others fail the task at once.
         *
         * @return this builder
         */
        public Builder retryableExceptions(final Selector<Throwable> retryableExceptions) {
            this.retryableExceptions = retryableExceptions;
            return this;
        }

        private long backOffInterval = 100;
        private Log log;
        private long maximumInterval = 2000;
        private int retryCount;
        private Selector<Throwable> retryableExceptions = Selectors.all();
    }

    /**
     * @return a builder of a strategy.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs the task, retrying it as this strategy says.
     *
     * @return the result of the first attempt that succeeds
     * @throws Exception the error of the last attempt, when no attempt succeeds (or the error is
     *                   not retryable)
     */
    public <T> T execute(final Callable<T> task) throws Exception {
        long wait = backOffInterval;
        // attempt counts from 0, so a retryCount of n allows n + 1 calls in all. With the default
        // of 0, the first error is thrown.
        for (int attempt = 0;; ++attempt) {
            try {
                // Checked and unchecked exceptions alike go through the retry rule. Errors are
                // never caught and end the run at once.
                return task.call();
            } catch (Exception e) {
                // The selector must answer TRUE for a retry; false or null fails the task at once.
                if (attempt >= retryCount || !Boolean.TRUE.equals(retryableExceptions.apply(e))) {
                    throw e;
                }
                // Attempts are reported counting from 1, so the first failure logs as attempt 1.
                if (log != null) {
                    log.fine("Attempt " + (attempt + 1) + " of " + task + " failed, retrying in " + wait + " ms: " + e);
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(wait);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the retries. The flag is restored for the caller, and the
                    // task's error is thrown rather than the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // The first wait is the back-off interval even when it is above the maximum; only
                // later waits are capped. The defaults give 100, 200, 400, 800 and 1600 ms, then
                // 2000 ms from then on.
                wait = Math.min(wait * 2, maximumInterval);
            }
        }
    }

    /**
     * @return a builder starting from this strategy.
     */
    public Builder modify() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "RetryStrategy [retryCount=" + retryCount + ", backOffInterval=" + backOffInterval
                + "ms, maximumInterval=" + maximumInterval + "ms]";
    }

    private final long backOffInterval;
    private final Log log;
    private final long maximumInterval;
    private final int retryCount;
    private final Selector<Throwable> retryableExceptions;
}
