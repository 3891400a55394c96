/*
 * Application-scoped lifecycle bean that owns the SharedServices used by SodaDispatch. startup
 * builds them from the ORDS configuration, and shutdown destroys them. Between those two calls,
 * getSharedServices returns the live instance; before startup and after shutdown it returns null.
 */
package oracle.json.ords;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.json.common.SharedServices;

/**
 * This class holds the state associated with the ORDS JSON Service.
 */

@Provides({SodaShared.class, Lifecycle.class})
@ApplicationScoped
public class SodaShared
  implements Lifecycle {

  private final Logger   LOG = Logger.getLogger(SodaShared.class.getName());

  private final Configuration params;

  // Null until startup runs and again after shutdown.
  private SharedServices sosmShared;

  @Inject
  public SodaShared(Configuration conf) {
    this.params = conf;
  }

  public SharedServices getSharedServices() {
    return sosmShared;
  }

  @Override
  public void startup() {

    LOG.fine("Starting up ORDS JSON service");

    // Created with a null argument, then filled from five ORDS configuration keys. Each value is
    // passed through exactly as params.get returns it.
    oracle.json.common.Configuration c =
        new oracle.json.common.Configuration(null);
    
    c.setCacheEnabledParam(params.get("soda.cachingEnabled"));
    c.setLimitDefaultParam(params.get("soda.defaultLimit"));
    c.setLimitMaxParam(params.get("soda.maxLimit"));
    c.setDropDisabledParam(params.get("soda.disableDropCollection"));
    c.setPrintDebugToScreenParam(params.get("debug.printDebugToScreen"));
    
    sosmShared = new SharedServices(c, false);
    
  }

  @Override
  public void shutdown() {
    LOG.fine("Shutting down ORDS JSON service");
    // Requires that startup has run, since destroy is called on the instance startup created.
    // Resetting the field to null afterwards means getSharedServices returns null.
    sosmShared.destroy();
    sosmShared = null;
  }
}
