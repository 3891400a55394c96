/*
 * Wraps the rest of the filter chain and decides what the client receives. After a normal return,
 * a ResponseRenderer writes a body if the response state says one is still needed; otherwise the
 * buffered output is flushed. When the chain throws, a client disconnect is only traced at finest
 * level. Any other failure may first be replaced by a permanent redirect for a missing trailing
 * slash, and is then logged through ErrorLogger and rendered. The log sink, log and tracing
 * context come from request-scoped services. The format, default tracing and external error folder
 * are fixed at construction, while tracing and the GraphQL flag can be overridden by response
 * headers.
 */
package oracle.dbtools.http.errors;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.JDKLogFormatter;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.entrypoint.RequestLogSink;
import oracle.dbtools.http.filters.FilterChainImpl;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Renders an error page.
 */
@Priority(ring = 0, value = Integer.MAX_VALUE - 1)
@Provides
public class ErrorPageFilter extends HttpFilter {

  public static final JDKLogFormatter LOG_FORMATTER =
      JDKLogFormatter.builder()
          .hideAll()
          .show(JDKLogFormatter.Field.HTTP, JDKLogFormatter.Field.TIMING)
          .build();

  /**
   * Exceptions are matched against this name rather than by type, so no Jetty class is referenced
   * from this code.
   */
  public static final String ORG_ECLIPSE_JETTY_IO_EOF_EXCEPTION = "org.eclipse.jetty.io.EofException";

  private final ErrorLogger errorLogger;
  private final ErrorResponseFormat responseFormat;
  private final Clock clock;
  /**
   * Null unless both the error.externalPath setting and a SystemState are present.
   */
  private final Path externalErrorPath;
  private final TracingStatus tracingStatus;
  private final TrailingSlashes trailingSlashes;

  @Inject
  ErrorPageFilter(
      LogPipe log,
      Clock clock,
      @Named("debug.printDebugToScreen") boolean printDebugToScreen,
      @Named("error.responseFormat") ErrorResponseFormat responseFormat,
      @Optional @Named("error.externalPath") String externalErrorPath,
      @Optional SystemState system,
      TrailingSlashes trailingSlashes) {
    this.errorLogger = new ErrorLogger(log);
    this.clock = clock;
    this.responseFormat = responseFormat;
    // This is only the default; a per-response X-ORDS_DEBUG header replaces it in
    // tracingStatus(response).
    this.tracingStatus = TracingStatus.of(printDebugToScreen);
    this.externalErrorPath =
        externalErrorPath != null && system != null
            ? system.fileSystem().getPath(externalErrorPath)
            : null;
    this.trailingSlashes = trailingSlashes;
  }

  @Override
  protected void doFilter(
      HttpServletRequest request,
      HttpServletResponse response,
      FilterChain chain)
      throws IOException, ServletException {
    Services services = requestScope(request);

    // The copy is taken before dispatch so that checkForMissingTrailingSlash can search the chain
    // from its start after the live chain has advanced. The cast requires a FilterChainImpl, and a
    // ClassCastException here occurs outside the try, so it is not rendered as an error page.
    FilterChain beforeDispatch = ((FilterChainImpl) chain).duplicate();

    RequestLogSink requestLog = services.acquire(RequestLogSink.class);
    Log log = services.acquire(Log.class);
    ResponseFlusher flusher = new ResponseFlusher(log, request);

    RequestTracingContext tracingContext = services.acquire(RequestTracingContext.class);
    ECID ecid = tracingContext.ecid();

    // The start time is captured before dispatch and given to the renderer on both the success
    // path and the failure path.
    Instant now = clock.instant();

    try {
      chain.doFilter(request, response);

      // The trace is read only after the chain returns, so it includes whatever was recorded while
      // the request ran.
      String trace = RequestLogSink.trace(requestLog);
      // Only responses that implement ServletResponseState can ask for a rendered body, for
      // example a status that was set without content; all other responses are simply flushed.
      if (response instanceof ServletResponseState
          && ((ServletResponseState) response).requiresResponseBody()) {
        HasServletResponse renderer =
            ResponseRenderer.builder(errorLogger.log(), now, ecid)
                .trace(trace)
                .format(responseFormat)
                .tracing(tracingStatus(response))
                .isGraphQLResponse(isGraphQLResponse(response))
                .externalErrorsFolder(externalErrorPath)
                .build();
        renderer.service(request, response);
      } else {
        flusher.flushBuffer(response);
      }
    } catch (Throwable t) {
      // When the client has gone away, nothing is logged at error level and nothing is rendered.
      if (causedByEofException(t)) {
        log.finest(String.format("ECID %s incomplete: client closed connection", ecid));
        return;
      }

      // This may replace a ServletResponseException with a MovedPermanentlyException; every other
      // throwable passes through unchanged.
      Throwable t1 =
          checkForMissingTrailingSlash(request, beforeDispatch, t);

      String trace = RequestLogSink.trace(requestLog);
      // The possibly substituted error is what gets logged, so a redirect produced above is
      // recorded as well.
      errorLogger.log(tracingContext, t1);

      HasServletResponse renderer =
          ResponseRenderer.builder(errorLogger.log(), now, ecid)
              .trace(trace)
              .format(responseFormat)
              .tracing(tracingStatus(response))
              .isGraphQLResponse(isGraphQLResponse(response))
              .externalErrorsFolder(externalErrorPath)
              .error(t1)
              .build();

      // Anything thrown while rendering is not caught here and propagates out of doFilter.
      renderer.service(request, response);
    }
  }

  static boolean causedByEofException(Throwable t) {
    // Walks the cause chain to its end. For example, a ServletException caused by an IOException
    // caused by an EofException returns true.
    while (t != null) {
      if (ORG_ECLIPSE_JETTY_IO_EOF_EXCEPTION.equalsIgnoreCase(t.getClass().getName())) {
        return true;
      }
      t = t.getCause();
    }
    return false;
  }

  /**
   * Handles failed requests due to missing trailing slashes on available servlets (see {@link
   * TrailingSlashes}). The {@link MovedPermanentlyException} takes precedence over a following not
   * found (and any other) error.
   */
  private Throwable checkForMissingTrailingSlash(
      HttpServletRequest request,
      FilterChain chain,
      Throwable t) {
    Throwable error = t;
    // Only a ServletResponseException carries a status code to test; other throwables are returned
    // as they are.
    if (t instanceof ServletResponseException) {
      int status = ((ServletResponseException) t).statusCode();

      // Use the original dispatchable chain to locate matching servlets.
      String location =
          trailingSlashes.checkForMissingTrailingSlash(request, chain, status);
      // A null location means no servlet matches the path with a slash added, so the original
      // error is kept.
      if (location != null) {
        error = new MovedPermanentlyException(location);
      }
    }
    return error;
  }

  /** Allows the default tracing status to be overridden by HTTP header. */
  private TracingStatus tracingStatus(HttpServletResponse response) {
    // The header is read from the response, so it must have been set by code earlier in the chain.
    // A value of "true" in any letter case enables tracing, any other value disables it, and an
    // absent header keeps the configured default.
    String debugHeader = response.getHeader("X-ORDS_DEBUG");
    if (debugHeader == null) {
      return tracingStatus;
    } else {
      return TracingStatus.of(Boolean.parseBoolean(debugHeader));
    }
  }

  private boolean isGraphQLResponse(HttpServletResponse response) {

    String graphQLHeader = response.getHeader("X-ORDS_GRAPHL");

    // parseBoolean returns false for a missing header, so GraphQL rendering applies only when the
    // header is "true" in any case.
    return Boolean.parseBoolean(graphQLHeader);
  }
}
