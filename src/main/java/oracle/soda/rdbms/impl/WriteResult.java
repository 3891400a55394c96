package oracle.soda.rdbms.impl;

/**
 * The outcome of a write on many documents: how many were found and how many were changed.
 */
public class WriteResult
{
  private final long processed;
  private final long successful;

  /**
   * Both counts are stored as given; nothing here checks that successful stays within processed.
   */
  public WriteResult(long processed, long successful)
  {
    this.processed = processed;
    this.successful = successful;
  }

  public long getProcessedCount()
  {
    return processed;
  }

  public long getSuccessfulCount()
  {
    return successful;
  }
}
