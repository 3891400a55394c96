/*
 * Hands out execution timers that all report to one ExecutionTimerReport, which is fixed when the
 * provider is built. timer() creates a new ExecutionTimerImpl bound to that report and the given
 * timing point. The nested Builder starts from an existing provider's report and lets report()
 * replace it. build() then returns a new provider, so the instance modify() was called on keeps
 * its own report.
 */
package oracle.dbtools.common.timing;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ExecutionTimersProvider implements ExecutionTimers {

    @Inject
    protected ExecutionTimersProvider(
            ExecutionTimerReport report) {
        this.report = report;
    }

    @Override
    public ExecutionTimers.Builder modify() {
        return new Builder(this);
    }

    @Override
    public ExecutionTimerReport report() {
        return report;
    }

    @Override
    public ExecutionTimer timer(TimingPoint timingPoint) {
        return new ExecutionTimerImpl(report, timingPoint);
    }

    private final ExecutionTimerReport report;

    private static final class Builder implements ExecutionTimers.Builder {

        public Builder(ExecutionTimersProvider existing) {
            this.report = existing.report;
        }

        @Override
        public ExecutionTimersProvider build() {
            return new ExecutionTimersProvider(report);
        }

        @Override
        public ExecutionTimersProvider.Builder report(ExecutionTimerReport report) {
            this.report = report;
            return this;
        }

        private ExecutionTimerReport report;
    }

}
