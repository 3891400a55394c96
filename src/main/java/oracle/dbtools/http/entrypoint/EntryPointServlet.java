/*
 * Handles each incoming HTTP request from start to finish. It builds a per-request context with a
 * correlation ID, a request log sink and a locale preference, then starts a request timer and a
 * tracing span. The request is checked and normalized, bound to the application scope and passed
 * to the EntryPoint taken from that scope. Any throwable from that inner work is logged and
 * rendered as an error response, and illegal-URI and illegal-Content-Type failures are turned into
 * bad requests first. Only failures outside that inner block escape; they are recorded on the
 * span. Once the span exists, it is always ended and the timer stopped.
 */
package oracle.dbtools.http.entrypoint;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.errors.ResponseRenderer;
import oracle.dbtools.http.errors.TracingStatus;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * {@link WebApplicationRequestDispatcher} that performs request dispatching and rendering of
 * responses.
 */
@Provides
public class EntryPointServlet implements WebApplicationRequestDispatcher {

    private final Clock clock;
    private final ECIDs ecids;
    private final ErrorResponseFormat errorResponseFormat;
    private final Path externalErrorPath;
    private final Level level;
    private final LocalePreferences localePreferences;
    private final LogPipe log;
    private final LogSink sink;
    private final ExecutionTimers timers;
    private final TracingStatus tracingStatus;
    private final RequestURIValidator uriValidator;
    
    /**
     * Creates a new instance with the given dependencies.
     * 
     * @param log a log pipe
     * @param sink a log sink
     * @param level a log level
     * @param clock a clock
     * @param timers provides execution timers for measuring request processing time
     * @param ecids provides diagnostic correlation IDs for requests
     * @param localePreferences extracts an application locale preference from a request
     * @param printDebugToScreen whether debug information is printed to the screen
     * @param errorResponseFormat the format of error responses
     * @param externalErrorPath the external HTTP error folder path
     * @param system resolves a file system
     */
    @Inject 
    EntryPointServlet( 
        LogPipe log,
        LogSink sink,
        Level level, 
        Clock clock, 
        ExecutionTimers timers, 
        ECIDs ecids,
        LocalePreferences localePreferences,
        @Named("debug.printDebugToScreen") boolean printDebugToScreen,
        @Named("error.responseFormat")  ErrorResponseFormat errorResponseFormat,
        @Optional @Named("error.externalPath") String externalErrorPath,
        @Optional SystemState system) {
        this.log = log;
        this.sink = sink;
        this.level = level;
        this.clock = clock;
        this.timers = timers;
        this.ecids = ecids;
        this.localePreferences = localePreferences;
        // Derived from the printDebugToScreen setting and handed to the error renderer as its
        // tracing setting.
        this.tracingStatus = TracingStatus.of(printDebugToScreen);
        this.errorResponseFormat = errorResponseFormat;
        // Stays null unless an external error path was configured and a SystemState was supplied.
        // In that case the path is resolved on that state's file system, and the renderer receives
        // null otherwise.
        this.externalErrorPath = (externalErrorPath != null && system != null) ? system.fileSystem().getPath(externalErrorPath) : null;
        this.uriValidator = new RequestURIValidator();
    }
    
    @Override
    public void service(ServletConfig servletConfig, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Taken before any other work and given to the error renderer as the request's start time.
        Instant requestStartTimestamp = clock.instant();
        // The context is built outside the try blocks, so its ECID and tracing context are ready
        // for error logging and rendering. A failure here propagates before the timer or span
        // exist.
        EntryPointContext context = entryPointContext(servletConfig, request);
        ExecutionTiming timer = context.timers().timer(TimingPoints.request(request)).start();
        Span span = requestSpan(context, request);
        
        try (Scope scope = span.makeCurrent()) {
            // Applies the default encoding only when the client declared none, and does so before
            // any later step reads the request body or parameters.
            if (request.getCharacterEncoding() == null) {
                request.setCharacterEncoding(Text.defaultEncoding());
            }
            
            try {
                // The URI attribute is set before validation, so it is present even when the URI
                // is rejected and an error is rendered.
                UriRequest uri = UriRequest.uriRequest(request);
                request.setAttribute(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
                // If the URI is rejected here, the failure is caught below like any other.
                uriValidator.validate(uri.uri());
                HttpServletRequest normalizedRequest = new NormalizedHttpServletRequest(request);
                Services applicationScope = applicationScope(servletConfig);
                ServletRequests requests = ServletRequests.getInstance();
                // Binds the application scope to the normalized request; EntryPoint later reads
                // that scope back from this request.
                HttpServletRequest withServicesScope = requests.services(normalizedRequest, applicationScope);
                HttpServletResponse normalizedResponse = normalize(applicationScope, withServicesScope, response);
                EntryPoint entryPoint = applicationScope.acquire(EntryPoint.class);
                entryPoint.service(context, withServicesScope, normalizedResponse);
            } catch (Throwable e) {
                Throwable t = e; 
                
                // Only these two exception types are wrapped in BadRequestException, with a reason
                // naming the bad part, "url" or "Content-Type". Any other throwable is logged and
                // rendered as it is.
                if (t instanceof URIs.IllegalURIException) {
                    t = new BadRequestException(t, Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "", new Object[0])));
                }
                if (t instanceof ContentType.IllegalContentTypeException) {
                    t = new BadRequestException(t, Reason.reason("Content-Type", new TranslatableMessage(HttpMessages.class, "IllegalContentType", "", new Object[0])));
                }
                
                ErrorLogger errors = new ErrorLogger(log);
                errors.log(context.tracingContext(), t);
                HasServletResponse renderer = ResponseRenderer.builder(log, requestStartTimestamp, context.tracingContext().ecid())
                        .format(errorResponseFormat)
                        .tracing(tracingStatus)
                        .externalErrorsFolder(externalErrorPath)
                        .error(t)
                        .build();
                // Renders with the original request and response, not the normalized wrappers, so
                // rendering still works when normalization itself failed.
                renderer.service(request, response);
            }
        } catch (Throwable t) {
            // Reached only by throwables that escape the inner catch, such as from
            // setCharacterEncoding or from the renderer. Each one is recorded on the span and
            // rethrown.
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            span.end();
            timer.stop();    
        }
    }

    /**
     * Builds a span named "request" that carries the request URI and the ECID. The tenant id is
     * added only when the tracing context has one.
     */
    private Span requestSpan(EntryPointContext context, HttpServletRequest request) {
        RequestTracingContext tracingCtx = context.tracingContext();
        SpanBuilder spanBuilder = OrdsTracer.tracer().spanBuilder("request")
                .setAttribute("ords.request-uri", request.getRequestURI())
                .setAttribute("ords.ecid", tracingCtx.ecid().toString());
        if (tracingCtx.tenant().isPresent()) {
            spanBuilder.setAttribute("ords.tenantid", tracingCtx.tenant().get().toString());
        }
        return spanBuilder.startSpan();
    }
    
    /**
     * A missing ApplicationContext attribute or missing services both throw IllegalStateException,
     * which the inner catch turns into an error response.
     */
    private Services applicationScope(ServletConfig servletConfig) {
        ServletContext servletContext = servletConfig.getServletContext();
        ApplicationContext app = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        
        if (app == null) {
            throw new IllegalStateException();
        }
        
        Services applicationScope = app.services();

        if (applicationScope == null) {
            throw new IllegalStateException();
        }
        
        return applicationScope;
    }
    
    private EntryPointContext entryPointContext(ServletConfig servletConfig, HttpServletRequest request) {
        // Reuses a caller-supplied ECID when ecids finds one and generates a random one otherwise.
        // Either way it is stored as a request attribute so later code can read it.
        java.util.Optional<ECID> explicitECID = ecids.external(request);
        ECID ecid = (explicitECID.isPresent() ? explicitECID.get() : ECID.random());
        request.setAttribute("oracle.dbtools.http.ecid", ecid);
        RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
        RequestLogSink requestLogSink = new RequestLogSink(request, ecid, level, sink);
        LocalePreference localePreference = localePreferences.preference(request);
        EntryPointContext entryPointContext = new EntryPointContext( 
            clock,
            servletConfig,
            localePreference,
            timers,
            tracingContext,
            requestLogSink);
        return entryPointContext;
    }
    
    /**
     * Lets the HttpResponses service from the application scope wrap the response for this
     * request.
     */
    private HttpServletResponse normalize(Services applicationScope, HttpServletRequest request, HttpServletResponse response) {
        HttpResponses responses = applicationScope.acquire(HttpResponses.class);
        HttpServletResponse normalized = responses.normalize(request, response);
        return normalized;
    }
}
