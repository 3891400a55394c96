package oracle.dbtools.plugin.api;

/**
 * A service told when the application starts up and shuts down. Plug-ins
 * provide implementations of this type to run work at those moments.
 */
public interface Lifecycle {
  /**
   * Called once the application has started.
   */
  public void startup();

  /**
   * Called when the application shuts down.
   */
  public void shutdown();
}
