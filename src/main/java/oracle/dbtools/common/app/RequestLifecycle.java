package oracle.dbtools.common.app;

/**
 * A service told when each request starts and when it ends.
 */
public interface RequestLifecycle
{
  /**
   * Called before the request is processed.
   */
  void requestStartup();

  /**
   * Called after the request is processed, also when processing failed.
   */
  void requestTeardown();
}
