package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * A resolved route for requests, which filters them towards the matching tenant's resources.
 */
public interface TenantMapping {
  /**
   * Gets the tenant associated with the mapping, if present.
   * 
   * @return the optional tenant.
   */
  public default Optional<TenantIdentifier> tenant() {
    return Optional.empty();
  }
  
  public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;
  
  /**
   * Re-declared because the dispatcher uses equals to tell whether a refresh produced a different
   * mapping.
   */
  public boolean equals(Object other);
  public int hashCode();
  
  /**
   * <p>Indicates a tenant mapping can load certain values that indicate its potentially stale.
   * A stale tenant mapping is one that points to an invalid running state. For example some of
   * it's state has been removed.</p> 
   * <p>Implementations may choose to override this method.</p>
   * 
   * @param e the error thrown
   * @return {@code} true if the value indicates that the tenant mapping may be stale; {@code} false otherwise
   */
  public default boolean isStale(RuntimeException e) {
    // By default a mapping is stale only when the error is service-unavailable and its
    // classification says metadata may be stale.
    return e instanceof ServiceUnavailableTrait &&
           ((ServiceUnavailableTrait)e).error().mayHaveStaleMetadata();
  }

  public static enum LoaderError {
    /**
     * Indicates that the user is not authenticated to use the service
     */
    UNAUTHORIZED,
    /**
     * Indicates that the service could not be retrieved.
     */
    UNAVAILABLE,
    /**
     * Indicates that an unexpected state was encountered.
     */
    UNEXPECTED,
    /**
     * Indicate the server of the service could not be reached.
     */
    UNREACHABLE;
  }
  
  /**
   * Returning an empty Optional means no mapping exists for the key. The cache then treats the key
   * as not found and stores nothing.
   */
  public static interface Loader<K, V extends TenantMapping> {
    Optional<V> load(K key) throws IOException;
    
    public interface ExceptionTrait {
      LoaderError tenantMappingLoadError();
      
      /**
       * Decides whether TenantMappingFilter raises a RemoteTenantMappingException or a
       * TenantMappingUnavailableException.
       */
      boolean isRemoteServerError();
    }
  }
}
