/*
 * Periodic task that has each cached tenant's MongoServer check its transactions, passing the
 * connector's executor and the operation timeout. It reschedules itself at half the transaction
 * timeout after every run, even when a check throws. Example: a transaction timeout of 60000 gives
 * a run every 30000 ms.
 */
package oracle.ml.jetty;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.Connector;

public class MongoTransactionMonitor implements Runnable {
  static final Logger LOG = Logger.getLogger(MongoCursorMonitor.class.getName());
  Connector connector;
  MongoConfiguration configuration;
  MongoTenants tenants;
  
  public MongoTransactionMonitor (Connector connector, MongoConfiguration configuration, MongoTenants tenants) {
    this.connector = connector;
    this.configuration = configuration;
    this.tenants = tenants;
  }
  
  private long getTimeout () {
    return configuration.getOpTimeout();
  }
  
  public void run() {
    long delay = getTimeout();
    Executor executor = connector.getExecutor();
    try {
      // Covers only tenants already initialized in MongoTenants; an exception from one tenant
      // skips the rest of this pass.
      for ( MongoSharedServices services : tenants.getMap().values() ) {
        MongoServer mserver = services.getMongoServer();
        mserver.checkTransactions(services, executor, delay);
      }
    }
    catch ( Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
    schedule();
  }
  
  public void schedule() {
    // Half the transaction timeout, so a run falls within each timeout period.
    schedule(configuration.getTxnTimeout()/2);
  }
  
  public void schedule(long time) {
    connector.getScheduler().schedule(this,time,TimeUnit.MILLISECONDS);
  }
}
