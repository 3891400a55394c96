/*
 * Periodically asks each tenant's MongoServer to check its cursors, using the configured cursor
 * timeout. The same value is used as the check threshold and as the delay before the next run.
 * Each run reschedules itself on the connector's scheduler, so one schedule() call keeps it going.
 */
package oracle.ml.jetty;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

import org.eclipse.jetty.server.Connector;

public class MongoCursorMonitor implements Runnable {
  static final Logger LOG = Logger.getLogger(MongoCursorMonitor.class.getName());
	
	Connector connector;
	MongoConfiguration configuration;
	MongoTenants tenants;
	
	public MongoCursorMonitor(Connector connector, MongoConfiguration configuration, MongoTenants tenants) {
		this.connector = connector;
		this.configuration = configuration;
		this.tenants = tenants;
	}

	private long getTimeout() {
  	return configuration.getCursorTimeout();
  }
  
	public void run() {
		// The timeout is read once per run, so a changed configuration value affects both the
		// check and the next delay.
		long delay = getTimeout();
		try {
  		for (MongoSharedServices services : tenants.getMap().values()) {
				MongoServer mserver = services.getMongoServer();
				mserver.cursorCheck(services, delay);
  		}
  	} catch (Exception e) {
  		// An Exception thrown by any tenant's check skips the remaining tenants for this run, but
  		// it does not stop the rescheduling below.
  		LOG.severe(MongoServer.renderException(e));
  	}
  	schedule(delay);
  }

	public void schedule() {
  	schedule(getTimeout());
  }

	public void schedule(long time) {
		connector.getScheduler().schedule(this, time, TimeUnit.MILLISECONDS);
  }
}
