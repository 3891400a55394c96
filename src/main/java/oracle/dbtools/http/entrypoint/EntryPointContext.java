package oracle.dbtools.http.entrypoint;

import java.time.Clock;

import javax.servlet.ServletConfig;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * What is known of a request when it enters: the servlet serving it, the languages of its client,
 * its timers, its tracing context and its log.
 */
class EntryPointContext {

    private final Clock clock;
    private final LocalePreference localePreference;
    private final RequestLogSink log;
    private final ServletConfig servletConfig;
    private final ExecutionTimers timers;
    private final RequestTracingContext tracingContext;

    /**
     * Values are stored as given, without null checks.
     */
    EntryPointContext(Clock clock, ServletConfig servletConfig, LocalePreference localePreference, ExecutionTimers timers,
        RequestTracingContext tracingContext, RequestLogSink log) {
        this.clock = clock;
        this.servletConfig = servletConfig;
        this.localePreference = localePreference;
        this.timers = timers;
        this.tracingContext = tracingContext;
        this.log = log;
    }

    /**
     * Binds what is known of the request in the scope of the request: the request's log is its
     * {@link LogSink}.
     *
     * @param scope the scope of the request
     */
    void inject(Services.Builder scope) {
        // The same log is bound under both RequestLogSink and LogSink, so either lookup finds this
        // request's log.
        scope.set(Clock.class, clock)
            .set(ServletConfig.class, servletConfig)
            .set(LocalePreference.class, localePreference)
            .set(ExecutionTimers.class, timers)
            .set(RequestTracingContext.class, tracingContext)
            .set(RequestLogSink.class, log)
            .set(LogSink.class, log);
        // When the preference is also the common locale type, it is bound under that type too, so
        // lookups by either type find the same object.
        if (localePreference instanceof oracle.dbtools.common.locale.LocalePreference) {
            scope.set(oracle.dbtools.common.locale.LocalePreference.class, localePreference);
        }
    }

    ServletConfig servletConfig() {
        return servletConfig;
    }

    ExecutionTimers timers() {
        return timers;
    }

    RequestTracingContext tracingContext() {
        return tracingContext;
    }
}
