package oracle.dbtools.common.di;

import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The {@link Log} used where no log is available from dependency injection, such as while the
 * services themselves are being loaded. It is the {@link GlobalLog}.
 */
public final class FallbackLog
{
  private FallbackLog()
  {
  }

  /**
   * Returns the global log on every call, so it works before any injection scope exists.
   */
  public static Log log()
  {
    return GlobalLog.getInstance();
  }
}
