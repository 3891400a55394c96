package oracle.spatial.rdf.server;

/**
 * Writes to an {@link RDFLogger} that may be absent.
 */
public class LogUtils
{
  private LogUtils()
  {
  }

  /**
   * Does nothing when logger is null.
   */
  public static void debug(String msg, RDFLogger logger)
  {
    if (logger != null)
    {
      logger.debug(msg);
    }
  }

  /**
   * Like debug, does nothing when logger is null.
   */
  public static void trace(String msg, RDFLogger logger)
  {
    if (logger != null)
    {
      logger.trace(msg);
    }
  }
}
