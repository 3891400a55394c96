/*
 * Wraps a Guava cache so that refresh reloads an entry only once it is old enough. refresh
 * invalidates the cached value when its age has reached the minimum interval, or when the interval
 * is disabled, and get then calls the loader only if the key is absent. Other cache calls pass to
 * the wrapped cache through ForwardingCache.
 */
package oracle.dbtools.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.ForwardingCache;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.conf.TimeDuration;

public class RefreshRateControlledCache<K, V extends HasAge>
  extends ForwardingCache<K, V>
{
  public RefreshRateControlledCache(
    Cache<K, V> cache,
    TimeDuration minRefreshInterval)
  {
    IllegalArgumentChecker.ifNullThrowIAE(cache, minRefreshInterval);

    this.cache = cache;

    this.minRefreshInterval = minRefreshInterval;
  }

  public V refresh(
    K key,
    Callable<? extends V> loader)
    throws ExecutionException
  {
    IllegalArgumentChecker.ifNullThrowIAE(key, loader);

    V v = cache.getIfPresent(key);

    // A young entry stays cached, so get returns it without calling the loader; e.g. age 2000 ms
    // against a 5000 ms interval gives -3000, so no refresh.
    if (v != null && canBeRefreshed(v))
      cache.invalidate(key);

    return get(key, loader);
  }

  private boolean canBeRefreshed(V v)
  {
    if (minRefreshInterval == TimeDuration.disabled())
      return true;

    if (compareMilliseconds(v.age(), minRefreshInterval) >= 0)
      return true;

    return false;
  }

  private long compareMilliseconds(
    Duration first,
    TimeDuration second)
  {
    return first.toMillis() - second.toMillis();
  }

  @Override
  protected Cache<K, V> delegate()
  {
    return cache;
  }

  private final Cache<K, V> cache;
  private final TimeDuration minRefreshInterval;

}
