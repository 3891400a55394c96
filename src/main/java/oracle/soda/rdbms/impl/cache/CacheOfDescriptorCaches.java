/*
 * Hands out one DescriptorCache per schema name and creates it on first request; a null schema
 * name shares the entry of the empty name.
 */
package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One descriptor cache per schema.
 */
public class CacheOfDescriptorCaches
{
  private final ConcurrentHashMap<String, DescriptorCache> caches =
    new ConcurrentHashMap<String, DescriptorCache>();

  public DescriptorCache putIfAbsentAndGet(String schemaName)
  {
    return caches.computeIfAbsent(schemaName == null ? "" : schemaName, k -> new DescriptorCache());
  }

  public void clear()
  {
    caches.clear();
  }
}
