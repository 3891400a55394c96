package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

import oracle.soda.rdbms.impl.CollectionDescriptor;

/**
 * The collection descriptors of one schema, by collection name, with the time each was stored.
 */
public class DescriptorCache
{
  private static final class Entry
  {
    final CollectionDescriptor descriptor;
    /**
     * Stamped when the entry is built, so every put restarts the expiry clock for that name.
     */
    final long stored = System.currentTimeMillis();

    Entry(CollectionDescriptor descriptor)
    {
      this.descriptor = descriptor;
    }
  }

  private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

  /**
   * The descriptor, or null when absent or stored longer than timeout milliseconds ago (a
   * negative timeout never expires).
   */
  public CollectionDescriptor get(String name, long timeout)
  {
    Entry e = entries.get(name);
    if (e == null)
      return null;
    // A zero timeout expires an entry as soon as the clock passes its stored millisecond.
    if (timeout >= 0 && System.currentTimeMillis() - e.stored > timeout)
    {
      // The two-argument remove drops only this stale entry, so a newer put made meanwhile by
      // another thread survives.
      entries.remove(name, e);
      return null;
    }
    return e.descriptor;
  }

  public void put(String name, CollectionDescriptor descriptor)
  {
    entries.put(name, new Entry(descriptor));
  }

  public void remove(String name)
  {
    entries.remove(name);
  }

  public void clear()
  {
    entries.clear();
  }
}
