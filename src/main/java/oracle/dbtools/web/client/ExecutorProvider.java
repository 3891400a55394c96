/*
 * Implements Executor by running each submitted task at once on the calling thread, so work handed
 * to it finishes before execute returns. The static instance serves callers outside dependency
 * injection; the lifecycle hooks do nothing.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Inject;

import java.util.concurrent.Executor;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@ApplicationScoped
public class ExecutorProvider implements Executor, Lifecycle {
  
  @Inject
  ExecutorProvider() {
    
  }

  @Override
  public void execute(Runnable command) {
    command.run();
  }

  @Override
  public void shutdown() {
  }

  @Override
  public void startup() {
  }
  
  /**
   * Returns the shared static instance, which is separate from any instance the injector creates;
   * both behave identically.
   */
  public static ExecutorProvider getInstance() {
    return instance;
  }
  
  private static final ExecutorProvider instance = new ExecutorProvider();

}
