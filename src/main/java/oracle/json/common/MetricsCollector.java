package oracle.json.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the SQL statements run for the document store and the time they took.
 */
public class MetricsCollector
{
  private final AtomicLong statements = new AtomicLong();
  private final AtomicLong nanos = new AtomicLong();

  /**
   * Records one statement that started at the given System.nanoTime().
   */
  public void recordStatement(long startNanos)
  {
    statements.incrementAndGet();
    nanos.addAndGet(System.nanoTime() - startNanos);
  }
}
