package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The services of a running application, built over its configuration. Opening the context starts
 * the {@link ApplicationLifeCycle}, if the services provide it; closing the context shuts it down
 * and closes the services.
 */
public class ApplicationContext
  implements Closeable
{
  /**
   * The name of the servlet context attribute holding the application context.
   */
  public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

  /**
   * Builds the services with the configuration bound, and starts the application life cycle.
   *
   * @param conf
   *          the configuration
   * @param services
   *          the services of the application
   *
   * @throws IOException
   *           if the configuration cannot be read
   */
  public ApplicationContext(
    ConfigurationContext conf,
    Services.Builder services)
    throws IOException
  {
    // Must come before build so that the built services can provide the configuration.
    conf.inject(services);
    this.services = services.build();

    // The life cycle is optional; without a provider nothing is started, and close only closes the
    // services.
    if (this.services.canProvide(TypeQualifier.provides(ApplicationLifeCycle.class))) {
      lifeCycle = this.services.acquire(ApplicationLifeCycle.class);
      lifeCycle.startup();
    }
    else {
      lifeCycle = null;
    }
  }

  /**
   * Shuts down the application life cycle, then closes the services.
   */
  @Override
  public void close()
    throws IOException
  {
    // The services are closed even if shutdown throws; that exception still propagates unless
    // closing the services throws too.
    try {
      if (lifeCycle != null)
        lifeCycle.shutdown();
    }
    finally {
      services.close();
    }
  }

  public Services services()
  {
    return services;
  }

  /**
   * Starts a builder of the services listed by the {@code META-INF/oracle.dbtools.plugin.api.di.providers}
   * resources of a class loader.
   *
   * @param classLoader
   *          the class loader
   *
   * @return the builder
   */
  public static Services.Builder using(
    ClassLoader classLoader)
  {
    return Services.builder().load(classLoader);
  }

  private final ApplicationLifeCycle lifeCycle;
  private final Services services;
}
