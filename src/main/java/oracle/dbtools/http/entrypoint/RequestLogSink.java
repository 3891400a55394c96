package oracle.dbtools.http.entrypoint;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.http.errors.RequestTracingContext;

/**
 * The log of one request. Its messages carry the request's ECID and are passed on to the log of
 * the server, which logs those of the levels it logs. The messages of the request's own level and
 * above are also kept, as the trace that an error page shows when debugging is on.
 */
public class RequestLogSink extends LogMessage.SinkBase<RequestLogSink> implements LogSink {

    private final ECID ecid;
    private final RequestTracingContext request;
    private final LogSink sink;
    private final StringBuilder trace;
    private final Level traceLevel;

    /**
     * @param request the request
     * @param ecid the correlation id of the request
     * @param level the least level of the messages kept in the trace
     * @param sink the log of the server
     */
    public RequestLogSink(HttpServletRequest request, ECID ecid, Level level, LogSink sink) {
        // The context level is the lower of the request level and the server level, so messages
        // wanted by either get through. For example, FINE for the request and INFO for the server
        // gives FINE. The clock is the server log's.
        super(LogMessage.sinkContext(lowest(level, sink)).clock(sink.context().clock()).build());
        this.ecid = ecid;
        this.sink = sink;
        // A null level is treated as OFF, so nothing is traced.
        this.traceLevel = level == null ? Level.OFF : level;
        this.trace = new StringBuilder();
        this.request = RequestTracingContext.from(request, ecid);
    }

    /**
     * @param log the log of a request, may be null
     * @return the messages kept for the request, null if there is no log
     */
    public static String trace(RequestLogSink log) {
        if (log == null) {
            return null;
        }
        // Written and read under the same lock, since messages of one request may be recorded from
        // several threads.
        synchronized (log.trace) {
            return log.trace.toString();
        }
    }

    @Override
    public boolean isLoggable(Level level) {
        return isTraced(level) || sink.isLoggable(level);
    }

    @Override
    protected RequestLogSink record(LogMessage.Builder prepared) {
        // The ECID and request are set before formatting, so trace lines carry them too.
        prepared.ecid(ecid).request(request);
        Level level = prepared.level();
        if (isTraced(level)) {
            String text = FORMATTER.format(prepared.build());
            synchronized (trace) {
                trace.append(text);
            }
        }
        // The server log receives only the levels it logs, whatever the trace keeps.
        if (sink.isLoggable(level)) {
            sink.log(prepared);
        }
        return this;
    }

    private boolean isTraced(Level level) {
        // Level.OFF has the highest intValue, so it is excluded explicitly rather than by
        // comparison.
        return level != null && traceLevel != Level.OFF && level.intValue() >= traceLevel.intValue();
    }

    private static Level lowest(Level level, LogSink sink) {
        Level sinkLevel = sink.context().level();
        // A null or OFF request level adds nothing, so the server level alone applies.
        if (level == null || level == Level.OFF) {
            return sinkLevel;
        }
        return level.intValue() < sinkLevel.intValue() ? level : sinkLevel;
    }

    /**
     * Shared by all request logs.
     */
    private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().build();
}
