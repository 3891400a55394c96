/*
 * Gives one timing point a timer; each start asks the report for a fresh timing of that point, so
 * the timer keeps no per-timing state.
 */
package oracle.dbtools.common.timing;

import java.util.Objects;

/**
 * A timer whose timings are recorded by a report.
 */
class ExecutionTimerImpl implements ExecutionTimer {
    ExecutionTimerImpl(final ExecutionTimerReport report, final TimingPoint timingPoint) {
        // A null report or point fails here with NullPointerException, not later at start.
        this.report = Objects.requireNonNull(report);
        this.timingPoint = Objects.requireNonNull(timingPoint);
    }

    @Override
    public ExecutionTiming start() {
        return report.start(timingPoint);
    }

    @Override
    public String toString() {
        return timingPoint.name();
    }

    private final ExecutionTimerReport report;
    private final TimingPoint timingPoint;
}
