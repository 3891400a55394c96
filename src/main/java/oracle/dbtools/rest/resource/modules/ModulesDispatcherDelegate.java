/*
 * Runs the resource generator for a request that the dispatcher has already matched to a module
 * handler, after applying that handler's entity-tag rules. service recovers the handler score from
 * the "oracle.dbtools.http.servlet.dispatch.score" request attribute and reads its generator
 * metadata. For QUERY tags it computes the current tag itself by running the "etag/digest"
 * generator into a synthetic response. Other non-NONE tag types are handed to EntityTags together
 * with a GetDispatcher that can replay the GET. Each call runs inside a "dispatch" tracing span
 * and a DISPATCH timing, and both are closed in the finally block.
 */
package oracle.dbtools.rest.resource.modules;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

public class ModulesDispatcherDelegate {

  private final EntityTags etags;
  private final ResourceGenerators generators;
  private final HttpRequests requests;
  private final HttpResponses responses;
  private final ExecutionTimer timer;

  public ModulesDispatcherDelegate(final DispatchableServletDependencies deps,
      final ResourceGenerators generators) {
    this.requests = deps.requests();
    this.generators = generators;
    this.etags = deps.entityTags();
    this.responses = deps.responses();
    this.timer = deps.timers().timer(TimingPoints.DISPATCH);
  }

  public void service(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {

    // Timing starts before the handler lookup, so the time spent resolving the score is counted
    // too.
    final ExecutionTiming timing = this.timer.start();
    final ResourceHandlerScore handler = score(request);
    final ResourceGeneratorMetadata metadata = handler.resourceGeneratorMetadata();

    // Any Throwable raised while serving is recorded on the span and then rethrown unchanged, and
    // the span is ended either way.
    final Span span = OrdsTracer.tracer().spanBuilder("dispatch").startSpan();
    try (Scope scope = span.makeCurrent()) {
      final EntityTags.EntityTagType etagType = metadata.etagType();
      switch (etagType) {
        case NONE:
          service(metadata, request, response);
          break;
        case QUERY:
          // The current tag is computed before any precondition check, because
          // validatePrecondition compares the request's conditional headers against it.
          final CharSequence currentEntityTag = currentETag(metadata, request);
          if(this.etags.hasPrecondition(request)) {
            this.etags.validatePrecondition(request, currentEntityTag);
          }
          // The ETag header is set only for read methods and only when the digest produced a
          // value, and it is set before the body is generated.
          if (currentEntityTag != null && HttpMethod.isRead(request.getMethod())) {
            response.setHeader(HttpHeader.ETAG.text(), currentEntityTag.toString());
          }
          service(metadata, request, response);
          break;
        default:
          // This branch covers HASH and any other tag type; when EntityTags.etag returns false,
          // the generator is not run for this request.
          final GetDispatcher getDispatcher = new GetDispatcher(handler);
          if (this.etags.etag(request, response, getDispatcher, etagType)) {
            service(metadata, request, response);
          }
          break;
      }
    } catch (Throwable t) {
      OrdsTracer.recordSpanError(span, t);
      throw t;
    } finally {
      span.end();
      timing.stop();
    }
  }

  /**
   * Resolves the handler in one of two ways: the stored score is itself a ResourceHandlerScore, or
   * a GET request carries an AllowedMethodsScore that holds a GET handler. Any other score type
   * ends in IllegalArgumentException.
   */
  private ResourceHandlerScore score(HttpServletRequest request) {
    final DispatchScore score = (DispatchScore)request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
    if (score instanceof ResourceHandlerScore) {
      return (ResourceHandlerScore)score;
    }
    if (score instanceof AllowedMethodsScore && HttpMethod.GET.equals(request.getMethod())) {
      final AllowedMethodsScore allowed = (AllowedMethodsScore)score;
      final Optional<DispatchScore> getHandler = allowed.getHandler();
      if (getHandler.isPresent()) {
        return (ResourceHandlerScore)getHandler.get();
      }
    }
    throw new IllegalArgumentException(score.toString());
  }

  private CharSequence currentETag(final ResourceGeneratorMetadata metadata,
      final HttpServletRequest request) throws ServletException, IOException {
    // Builds a copy of the handler metadata whose content is the handler's etag query and whose
    // source type is "etag/digest", so the digest generator runs that query in place of the
    // handler source.
    final ResourceGeneratorMetadata etagMetadata = metadata.modify()
        .content(metadata.etag())
        .sourceType("etag/digest")
        .build();
    // The synthetic response is built from a copy of the request without the Origin and
    // Access-Control-Request-* headers, while the generator itself still receives the original
    // request.
    final HttpServletRequest nonCORSRequest = nonCORSRequest(request);
    final SyntheticHttpResponse response = this.responses.response(nonCORSRequest);
    this.generators.generate("etag/digest", etagMetadata, request, response);
    // The tag is whatever ETag header the digest generator wrote into the synthetic response.
    return response.getHeaders().header(HttpHeader.ETAG).value();
  }

  private HttpServletRequest nonCORSRequest(final HttpServletRequest request) {
    final HttpServletRequest modified = this.requests.modify(request)
      .removeHeaders("Origin", "Access-Control-Request-Method", "Access-Control-Request-Headers")
      .build();
    return modified;
  }

  /**
   * The generator is chosen by the metadata's source type string, and the same string keys the
   * "etag/digest" run above.
   */
  private void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    final String generatorType = metadata.sourceType();
    this.generators.generate(generatorType, metadata, request, response);
  }

  /**
   * Passed to EntityTags for tag types other than NONE and QUERY. It resolves the per-request
   * handler from the stored score, puts it back on a modified request under the dispatch-score
   * attribute, and runs that handler's generator.
   */
  private class GetDispatcher implements HasGetMethod {

    private final ResourceHandlerScore score;

    public GetDispatcher(final ResourceHandlerScore score) {
      this.score = score;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      
      final ResourceHandlerScore score = this.score.handler(request);
      final HttpServletRequest withScore = ModulesDispatcherDelegate.this.requests
          .modify(request).addAttribute("oracle.dbtools.http.servlet.dispatch.score", score).build();
      
      service(score.resourceGeneratorMetadata(), withScore, response);
    }
    
  }

}
