package oracle.dbtools.common.app;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts up every {@link Lifecycle} service when an {@link ApplicationContext} opens, in priority
 * order, and shuts them down in the reverse order when it closes. A service set that ignores this
 * type makes an application context that starts none of them, as the command line does.
 */
@Provides
@ApplicationScoped
public class ApplicationLifeCycle
{
  @Inject
  ApplicationLifeCycle(
    Iterable<Lifecycle> lifecycles)
  {
    this.lifecycles = lifecycles;
    started = new ArrayList<>();
  }

  /**
   * Shuts down the services started, last started first.
   */
  public synchronized void shutdown()
  {
    for (int i = started.size() - 1; i >= 0; i--)
      started.get(i).shutdown();

    // Clearing makes a second shutdown do nothing, and lets a later startup record its services
    // afresh.
    started.clear();
  }

  /**
   * Starts up the services, highest priority first. Each instance started is the one shut down.
   */
  public synchronized void startup()
  {
    // A service whose startup throws is not recorded, so shutdown never calls it. The services
    // started before it stay recorded and are shut down.
    for (Lifecycle lifecycle : lifecycles) {
      lifecycle.startup();
      started.add(lifecycle);
    }
  }

  private final Iterable<Lifecycle> lifecycles;
  private final List<Lifecycle> started;
}
