/*
 * Runs a resolved tenant mapping's filter and recovers once from staleness. A RuntimeException
 * from the mapping's doFilter may be one the mapping judges stale, or a template-pool error whose
 * cause may carry stale metadata. In either case the refresh function supplied by the owner is
 * asked for a replacement. A different replacement then handles the request, while an empty or
 * equal result rethrows the original error. A null mapping passes the request straight down the
 * chain.
 */
package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.plugin.api.logging.Log;

public class TenantMappingDispatcher<V extends TenantMapping> {
  private final Log log;
  private final BiFunction<HttpServletRequest, V, Optional<V>> refresh;

  public TenantMappingDispatcher(Log log, BiFunction<HttpServletRequest, V, Optional<V>> refresh) {
    this.log = log;
    this.refresh = refresh;
  }
  
  public final void dispatch(V mapping, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    log.fine("Mapped request to: " + mapping);
    if (mapping == null) {
      chain.doFilter(request, response);
    } else {
      try {
        mapping.doFilter(request, response, chain);  
      } catch (RuntimeException e) {
        if (mapping.isStale(e) || this.isStaleTemplatePool(e, mapping)) {
          log.fine("Mapping: " + mapping + " is stale");
          Optional<V> refreshed = this.refresh.apply(request, mapping);
          // The equals check stops a refresh that returns the same mapping from re-running a
          // filter that just failed.
          if (!refreshed.isPresent() || mapping.equals(refreshed.get())) {
            log.fine("Failed to refresh tenant mapping: " + mapping);
            throw e;
          } else {
            V refreshedMapping = refreshed.get();
            log.fine("Refreshed mapping: " + mapping + " to: " + refreshedMapping);
            log.fine(e.getMessage());
            // The retry happens exactly once: an exception from the refreshed mapping propagates
            // without another refresh.
            refreshed.get().doFilter(request, response, chain);
          }
        } else {
          if (this.isNullPointerException(e)) {
            log.warning("The mapping: " + mapping + " , is in an invalid state and could not recover.");
          }
          throw e;
        }
      }
    }
  }

  private boolean isStaleTemplatePool(RuntimeException error, V mapping) {
    final boolean isTemplatePool = 
      error instanceof ConnectionPoolException && 
      ((ConnectionPoolException)error).error() == ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;
    
    if (isTemplatePool) {
      // A CONFIGURATION_IS_TEMPLATE error is judged stale only when its cause, classified through
      // ConnectionPoolExceptions, may have stale metadata.
      final ServiceUnavailableError cause = ConnectionPoolExceptions.error(null, error.getCause(), null);
      return cause.mayHaveStaleMetadata();
    }
    
    return false;
  }

  private boolean isNullPointerException(Throwable throwable) {
    if (throwable == null) {
      return false;
    }
    
    // Walks the cause chain recursively and never tests the top exception itself. For example, a
    // RuntimeException wrapping an IllegalStateException that wraps a NullPointerException returns
    // true on the second step.
    return throwable.getCause() instanceof NullPointerException ? true : isNullPointerException(throwable.getCause());
  }
}
