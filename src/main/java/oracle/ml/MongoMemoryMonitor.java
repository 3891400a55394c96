/*
 * Tracks heap pressure as one of three states held in an atomic integer. The constructor picks a
 * heap pool, sets its collection-usage threshold near the top of its size, and registers a
 * MemoryMXBean listener that raises the state to critical once that threshold is exceeded after a
 * collection. A GCListener on every garbage collector bean inspects Eden after each collection and
 * only lowers the state back to normal or stressed. If no suitable pool exists, the constructor
 * returns before adding listeners, so the state stays normal.
 */
package oracle.ml;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

// Query status with getMememoryStatus
public class MongoMemoryMonitor {
  /**
   * Written from notification threads and read by getMememoryStatus callers, hence atomic.
   */
  AtomicInteger status = new AtomicInteger(MEMORY_NORMAL);
  MemoryPoolMXBean tenuredGen;
  final double threshold = 0.99;
  static final Logger LOG = Logger.getLogger(MongoMemoryMonitor.class.getName());

  public static final int MEMORY_NORMAL = 0;
  public static final int MEMORY_STRESSED = 1;
  public static final int MEMORY_CRITICAL = 2;

  public MongoMemoryMonitor()
  {
    try {
      // Takes the first heap pool that supports usage thresholds; which pool that is depends on
      // the JVM's collector.
      tenuredGen = ManagementFactory.getMemoryPoolMXBeans()
                    .stream()
                    .filter(p -> p.getType() == MemoryType.HEAP)
                    .filter(MemoryPoolMXBean::isUsageThresholdSupported)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("OldGen MemoryPoolMXBean not found"));
    }
    catch(IllegalStateException e) {
      LOG.severe(e.getMessage());
      return;
    } 
    LOG.finest("The MemoryPoolMXBean is " + tenuredGen.getName());
    MemoryUsage usage = tenuredGen.getUsage();
    long size = usage.getMax();
    // A max of -1 (undefined) or one above committed falls back to committed. For example, with
    // max -1 and committed 1000 MB the threshold becomes 990 MB.
    if (size < 0 || size > usage.getCommitted())
      size = usage.getCommitted();
    // A collection-usage threshold is checked against usage measured right after a GC, not against
    // live allocation.
    tenuredGen.setCollectionUsageThreshold((long) (threshold * size));

    NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
    emitter.addNotificationListener(((n, hb) -> {
      if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(n.getType())) {
        MemoryUsage oldGenUsage = tenuredGen.getUsage();
        long max = oldGenUsage.getMax();
        long used = oldGenUsage.getUsed();
        // This listener is the only place that sets MEMORY_CRITICAL; GCListener never raises the
        // state.
        status.getAndSet(MEMORY_CRITICAL);
        LOG.severe("Memory critical:" + used*100.0/max + "%");
      }
    }), null, null);

    // add notification listener to the GCbeans
    List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
    for (GarbageCollectorMXBean gcbean: gcbeans) {
      // Extract and cast 'gcbean' to NotificationEmitter
      emitter = (NotificationEmitter) gcbean;
      emitter.addNotificationListener(new GCListener(), null, null);
    }
  }

  class GCListener implements NotificationListener
  {
    public void handleNotification(Notification notification, Object handback) {
      if (notification.getType().equals((GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION))) {
        CompositeData cd = (CompositeData) notification.getUserData();
        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);
        String action = info.getGcAction();
        String cause = info.getGcCause();
        if (LOG.isLoggable(Level.FINEST)) LOG.finest(action + "cause: " + cause);
          
        Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
        for (Map.Entry<String, MemoryUsage> entry: mem.entrySet()) {
          String name = entry.getKey();
          // Only the first pool whose name contains "Eden" is examined; the break at the end of
          // this block stops the scan.
          if (name.contains("Eden")) {
            MemoryUsage memdetail = entry.getValue();
            long memCommitted = memdetail.getCommitted();
            long memMax = memdetail.getMax();
            long memUsed = memdetail.getUsed();
            // Usage is measured against committed size. For example, 450 used of 500 committed
            // gives 90.0.
            double ratio = (memUsed * 100.0)/memCommitted;
            // Eden counts as fully expanded when its max is undefined or already equals committed.
            boolean expanded = memMax < 0 || memMax==memCommitted;
            if (LOG.isLoggable(Level.FINEST)) LOG.finest(name + (expanded? "(fully expanded)":"(still expandable)") + "  usage=" + ratio + "%");
            // In the normal state nothing changes here, since this listener only relaxes a raised
            // state.
            if (status.get() != MEMORY_NORMAL) {
              // While Eden can still grow, pressure is treated as over and the state resets
              // without looking at the ratio.
              if (!expanded) {
                status.getAndSet(MEMORY_NORMAL);
                LOG.severe("Memory Normal");
                break;
              }
              // With the defaults, 89.9% gives NORMAL, 90.0% gives STRESSED, and 99% or more
              // leaves the state unchanged.
              if (ratio < STRESSED_LEVEL) {
                status.getAndSet(MEMORY_NORMAL);
                LOG.severe("Memory Normal");
              } else if (ratio < CRITICAL_LEVEL) {
                status.getAndSet(MEMORY_STRESSED);
                LOG.severe("Memory Stressd");
              } 
            }
            break;
          }
        }
      }
    }
  }

  public int getMememoryStatus() {
    return status.get();
  }

  /**
   * Read once from system properties at class initialization, with defaults 90 and 99 as
   * percentages.
   */
  final static int STRESSED_LEVEL = Integer.getInteger("oracle.ml.MongoMemoryMonitor.STRESSED_LEVEL", 90);
  final static int CRITICAL_LEVEL = Integer.getInteger("oracle.ml.MongoMemoryMonitor.CRITICAL_LEVEL", 99);
}
