/*
 * Servlet filter that resolves each request to a tenant mapping or a node mapping and hands it on.
 * It looks in the tenant mapping cache without loading, then asks NodeURLMapper, and loads a
 * tenant mapping only when neither matched. All of this runs inside a timed url-mapping tracing
 * span. A found tenant mapping records its tenant on the request tracing context and runs through
 * TenantMappingDispatcher, whose refresh calls back into TenantMappings. A node mapping runs its
 * own filter; otherwise the request fails with TenantMappingNotFoundException.
 */
package oracle.dbtools.url.mapping.tenant;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.node.NodeURLMapper;

@Priority(ring = 1, value = Integer.MAX_VALUE)
@Provides
public class TenantMappingFilter extends HttpFilter implements Filter {
  private final TenantMappingDispatcher<TenantMapping> dispatcher;
  private final TenantMappings mappings;
  private final NodeURLMapper node;
  
  @Inject
  TenantMappingFilter(Log log, NodeURLMapper node, TenantMappings mappings) {
    this.node = node;
    this.mappings = mappings;
    // The method reference lets the dispatcher replace a stale mapping through TenantMappings,
    // which owns the cache.
    this.dispatcher = new TenantMappingDispatcher<>(log, mappings::refresh);
  }

  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    final TenantMappingIdentifier id = this.mappings.id(request);
    Optional<TenantMapping> mapping = Optional.empty();
    Optional<URLMapping> nodeMapping = Optional.empty();
    
    final ExecutionTiming timing = this.timing(request);
    Span span = OrdsTracer.tracer().spanBuilder("url-mapping").startSpan();
    try(Scope scope = span.makeCurrent()) {
      // Checking the cache first means a cached tenant mapping wins even when the node mapper
      // would also match the request.
      mapping = this.mappings.mapping(id, false);
      if (!mapping.isPresent()) {
        nodeMapping = Optional.ofNullable(this.node == null ? null : this.node.map(request));
        if (!nodeMapping.isPresent()) {
          // A load is attempted only after both the cached lookup and the node mapping missed.
          mapping = this.mappings.mapping(id, true);
        }
      }
    } catch (IOException e) {
      OrdsTracer.recordSpanError(span, e);
      // An IOException from the lookup is split in two: remote server errors become
      // RemoteTenantMappingException, and all others become TenantMappingUnavailableException.
      if (e instanceof TenantMapping.Loader.ExceptionTrait &&
          ((TenantMapping.Loader.ExceptionTrait)e).isRemoteServerError()) {
        throw RemoteTenantMappingException.from(e);
      } else {
        throw TenantMappingUnavailableException.from(e);
      }
    } catch (Throwable t) {
      // Any other throwable is recorded on the span and rethrown unchanged.
      OrdsTracer.recordSpanError(span, t);
      throw t;
    } finally {
      // The span ends and the URL_MAPPING timer stops on every path, before dispatch. This keeps
      // downstream processing out of the mapping timing.
      span.end();
      timing.stop();
    }
    
    if (mapping.isPresent()) {
      TenantMapping tenantMapping = mapping.get();
      // The tenant is set before dispatch so the tracing context carries it while downstream
      // filters run.
      this.injectTenantIdentifier(request, tenantMapping);
      this.dispatcher.dispatch(tenantMapping, 
                               request, 
                               response, 
                               chain);
    } else if (nodeMapping.isPresent()) {
      nodeMapping.get().doFilter(request, response, chain);
    } else {
      throw new TenantMappingNotFoundException(id.toString());
    }
  }

  private void injectTenantIdentifier(HttpServletRequest request, TenantMapping mapping) {
    Optional<TenantIdentifier> tenant = mapping.tenant();
    
    // The tenant is recorded only when the mapping supplies one; the interface default returns
    // empty.
    if (tenant.isPresent()) {
      ServletRequests.getInstance().services(request).acquire(RequestTracingContext.class).tenant(tenant.get());
    }
  }
  
  private ExecutionTiming timing(HttpServletRequest request) {
    return ServletRequests.getInstance().services(request).acquire(ExecutionTimers.class).timer(TimingPoints.URL_MAPPING).start();
  }
}
