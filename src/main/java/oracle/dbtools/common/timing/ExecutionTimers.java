package oracle.dbtools.common.timing;

/**
 * Creates the timers of timing points, all reporting to one {@link ExecutionTimerReport}.
 */
public interface ExecutionTimers {
    /**
     * Builds a modified copy of an {@link ExecutionTimers}.
     */
    interface Builder {
        /**
         * @return the timers built.
         */
        ExecutionTimers build();

        /**
         * Sets the report the timers report to.
         *
         * @return this builder
         */
        Builder report(ExecutionTimerReport report);
    }

    /**
     * @return a builder starting from this instance.
     */
    Builder modify();

    /**
     * @return the report the timers report to.
     */
    ExecutionTimerReport report();

    /**
     * @return a timer of the point.
     */
    ExecutionTimer timer(TimingPoint timingPoint);
}
