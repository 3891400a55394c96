package oracle.dbtools.url.mapping.tenant;

import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Cache of tenant mappings.
 */
public class TenantMappingCache<K, V extends TenantMapping > {
  private final LoadingCache<K, V> mappings;
  
  TenantMappingCache(Log log,
                     TenantMapping.Loader<K, V> loader,
                     CacheConfigurations cacheConfs) {
    // Size, expiry and similar behaviour come from the shared tenantMapping cache configuration.
    this.mappings = cacheConfs.tenantMapping().cacheBuilder().build(new CacheLoader(log, loader));
  }
  
  /**
   * Clears the cached url mappings.
   * 
   * @return {@code this} for further configuration
   */
  public TenantMappingCache<K, V> clear() {
    this.mappings.invalidateAll();
    // Runs pending maintenance now, so removal work happens immediately rather than on a later
    // cache access.
    this.mappings.cleanUp();
    return this;
  }

  /**
   * Gets the tenant mapping matching the given identifier. If a load is
   * requested, such will be attempted. 
   * 
   * @param id the identifier for the mapping
   * @param load {@code true} if load is requested; {@code false} to only attempt retrieval of cached value
   * @return the optional tenant mapping
   * @throws IOException if any I/O error occurs while retrieving the mapping
   */
  public Optional<V> mapping(K id, boolean load) throws IOException {
    // With load false the cache is only read, so a miss never triggers a remote or file load.
    if (load) {
      try {
        V match = this.mappings.get(id);
        return Optional.of(match);
      } catch (ExecutionError | UncheckedExecutionException | ExecutionException e) {
        Throwable cause = e.getCause();
        // A missing mapping is signalled by the loader's private exception and is turned into
        // empty here. Because the load failed, nothing is cached, and a later call retries the
        // load.
        if (cause instanceof TenantMappingNotFoundException) {
          return Optional.empty();          
        } else if (cause instanceof RuntimeException) {
          // Unchecked causes and IOExceptions are rethrown unwrapped, so callers see the loader's
          // own error types.
          throw (RuntimeException)cause;
        } else if (cause instanceof IOException) {
          throw (IOException)cause;
        } else {
          throw new IllegalStateException(e);
        }
      }
    } else {
      V match = this.mappings.getIfPresent(id);
      return Optional.ofNullable(match);
    }
  }
  
  /**
   * Attempts to refresh the mapping for the given identifier, falling
   * back to the existing mapping if no refreshed mapping is cached.
   * 
   * @param id the identifier of the mapping
   * @param existing the existing mapping
   * @return the refreshed mapping or existing, if such was not possible
   */
  public Optional<V> refresh(K id, V existing) {
    // The refresh may keep the old value when the reload fails. In that case the result equals
    // existing, and the dispatcher treats the refresh as failed.
    this.mappings.refresh(id);
    V refreshed = this.mappings.getIfPresent(id);

    // The entry may be absent when the reload found no mapping or the entry was evicted; existing
    // is returned instead.
    if (refreshed == null) {
      return Optional.of(existing);
    } else {
      return Optional.of(refreshed);      
    }
  }

  
  /**
   * Removes the mappings for a given key, returning the removed
   * mapping, if present.
   * 
   * @param id the mapping identifier
   * @return the removed mapping, or empty if such mapping was not present
   */
  public Optional<V> remove(K id) {
    // The value is read before invalidating so it can be returned to the caller.
    final V present = this.mappings.getIfPresent(id);
    if (present == null) {
      return Optional.empty();
    }

    this.mappings.invalidate(id);
    return Optional.of(present);
  }
  
  /**
   * Mapping loader.
   */
  private final class CacheLoader extends com.google.common.cache.CacheLoader<K,V> {
    private final TenantMapping.Loader<K, V> loader;
    private final Log log;

    private CacheLoader(Log log, TenantMapping.Loader<K, V> loader) {
      this.log = log;
      this.loader = loader;
    }

    @Override
    public V load(K key) throws IOException {
      final Optional<V> mapping = this.loader.load(key);
      
      if (mapping.isPresent()) {
        return mapping.get();
      } else {
        // Throwing instead of returning null keeps absent mappings out of the cache.
        throw new TenantMappingNotFoundException();        
      }
    }
    
    @Override
    public ListenableFuture<V> reload(K key, V oldValue) throws Exception {
      try {
        // The default reload runs load synchronously, so a vanished mapping surfaces here as the
        // not-found exception.
        ListenableFuture<V> resolved = super.reload(key, oldValue);
        return resolved;
      } catch (TenantMappingNotFoundException e) {
        log.fine("A mapping no longer exists for: " + key.toString());
        // Errors are logged and rethrown, so the cache keeps the old value for that key.
        throw e;
      } catch (Exception e) {
        log.fine("Error occurred during refresh of: " + key.toString());
        log.fine(e.getCause());
        throw e;
      }
    }
  }
  
  private static class TenantMappingNotFoundException extends IOException {
    private static final long serialVersionUID = 8688422445456112212L;

    TenantMappingNotFoundException() {      
    }
  }
}
