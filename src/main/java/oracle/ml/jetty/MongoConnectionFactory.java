/*
 * Builds the connections for Jetty's MONGO protocol and owns the parts they share: the tenant
 * registry, the parsed configuration, the shutdown handler, the access log and the monitors. The
 * constructor puts the shutdown handler in front of the server's existing handler. Callers must
 * call initializeMonitorThreads, which runs once the connector is started and assigns the access
 * log last. Until then newConnection hands out only connections that close at once. With SSL, the
 * tenant is bound after the handshake, either by the connection itself for SNI or from
 * proxy-supplied endpoint attributes. timedShutdown polls the connected endpoints until no
 * MongoConnection is active or time runs out.
 */
package oracle.ml.jetty;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoMemoryMonitor;
import oracle.ml.MongoServer;
import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.io.ssl.SslHandshakeListener;
import org.eclipse.jetty.server.AbstractConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.AttributesMap;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class MongoConnectionFactory extends AbstractConnectionFactory {
	
  /**
   * Keys for per-endpoint attributes, looked up by each constant's exact name.
   */
  enum ConnectionAttribute {
  	PP2_TYPE_AUTHORITY, PP2_PORT, AUTHORITY2, VALID;
  	/**
  	 * Gives null for any endpoint that is not an AttributesMap, and for attributes that were never
  	 * set.
  	 */
  	Object get(EndPoint endPoint) {
  		if (endPoint instanceof AttributesMap)
  			return ((AttributesMap) endPoint).getAttribute(this.toString());
  		return null;
  	}
  }

	protected static final Logger LOG = Logger.getLogger(MongoConnectionFactory.class.getName());
	
	public static String PROTOCOL_NAME = "MONGO";
	
	private MongoTenants tenants;
	private ServerConnector connector;
	private MongoConfiguration configuration;
	private volatile MongoAsyncAccessLog accessLog;
	
	public ServerConnector getServerConnector() {
		return connector;
	}
	
	/**
	 * Stands in for a connection that was refused. It closes as soon as it opens or data arrives,
	 * and records the reason in the access log on close.
	 */
	private final class InvalidConnection extends AbstractConnection {
		private final MongoAccessLog.CloseReason reason;
		private final String message;

		private InvalidConnection(EndPoint endPoint, Executor executor, MongoAccessLog.CloseReason reason, String message) {
			super(endPoint, executor);
			this.reason = reason;
			this.message = message;
		}

		@Override
    public void onOpen() {
	    close();
    }

		@Override
		public void onClose(Throwable cause) {
			EndPoint ep = getEndPoint();
			MongoAsyncAccessLog log = accessLog;
			// the access log is not available before the monitors are started
			if (log == null)
				return;
			// Remote address and port come from the plain endpoint, while host and the second
			// authority come from attributes that may be null.
			log.close((String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(ep), MongoConnection.getRemoteAddress(getEndPoint()), 
				MongoConnection.getRemotePort(getEndPoint()), (String) ConnectionAttribute.AUTHORITY2.get(ep), reason, message);
		}

		public void onFillable() {
      close();
		}
	}
	
	private MongoMemoryMonitor memoryMonitor = null;
	
	public MongoAsyncAccessLog getAccessLog() {
		return accessLog;
	}
	
	public MongoMemoryMonitor getMemoryMonitor() {
		return memoryMonitor;
	}

	private final ShutdownHandler shutdown;
	public MongoTenants getTenants() {
		return tenants;
	}
	public MongoConfiguration getConfiguration() {
		return configuration;
	}
	public ShutdownHandler getShutdown() {
		return shutdown;
	}

	public MongoConnectionFactory(Properties configuration, Map<?, ?> localTenants, ServerConnector connector)
			throws Exception {
		this(configuration, new MongoLocalTenantManager(localTenants), connector, null);
	}
	
	public MongoConnectionFactory(Properties configuration, MongoTenantManager tenantManager, ServerConnector connector) 
			throws Exception {
		this(configuration, tenantManager, connector, null);
  }

	public MongoConnectionFactory(Properties configuration, MongoTenantManager tenantManager, ServerConnector connector,
		SslContextFactory sslContextFactory) throws Exception {
  	// The connector must already belong to a server, because its handler is replaced below.
  	super(PROTOCOL_NAME);
  	this.tenants = new MongoTenants(this, tenantManager);
  	this.configuration = new MongoConfiguration(configuration);
  	this.connector = connector;
  	Server server = this.connector.getServer();
  	HandlerCollection handlers = new HandlerCollection();
  	shutdown = new MongoShutdownHandler(this);
  	// The shutdown handler comes first in the collection, and the server's previous handler is
  	// kept after it.
  	handlers.setHandlers(new Handler[] { (Handler) shutdown, server.getHandler() });
  	server.setHandler(handlers);
  	if (LOG.isLoggable(Level.FINE)) LOG.fine("Shutdown handler registered.");
  	// Logged at SEVERE so the implementation version shows even at the default log level.
  	LOG.severe("ORAMLVERSION " + MongoConnectionFactory.class.getPackage().getImplementationVersion());
  }
	
  private String hostname = null;
  public void setHostname(String value) {
  	hostname = value;
  }
  
	/**
	 * If the connector is not started yet, the monitors start from its lifecycle-started event, so
	 * this can be called before or after startup.
	 */
	public void initializeMonitorThreads() {
  	if (connector.isStarted()) {
  		startMonitors();
  	} else {
  		connector.addEventListener(new LifeCycle.Listener() {
				public void lifeCycleStarted(LifeCycle event) {
					startMonitors();
				}
			});
  	}
  }

	private void startMonitors() {
		new MongoCursorMonitor(connector, configuration, tenants).schedule();
	  new MongoRequestMonitor(connector, configuration).schedule();
		new MongoTransactionMonitor(connector, configuration, tenants).schedule();

		String vmname = System.getProperty("java.vm.name");
		// The memory monitor is created only on HotSpot VMs. On other VMs getMemoryMonitor stays
		// null.
		if(vmname.contains("HotSpot")) {
			memoryMonitor = new MongoMemoryMonitor();
			LOG.fine("Memory Monitor started for " + vmname);
		} else {
			LOG.fine("Memory Monitor not started for " + vmname);
		}
		// Assigned last because newConnection treats a non-null access log as the sign that
		// startup is done. The field is volatile so that connector threads see the write.
		accessLog = new MongoAsyncAccessLog(connector, shutdown).schedule();
  }
  
  public Connection newConnection(Connector con, EndPoint endPoint) {
  	// Connections accepted before startMonitors has run are refused with reason SEVERE and message
  	// "not started".
  	if (accessLog == null)
	  	return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, "not started");
  	try {
    	MongoConnection connection = new MongoConnection(con, endPoint, con.getExecutor(), this);
  		if(!configuration.useSsl()) {
    		// Without SSL, every connection gets the tenant of the configured hostname, with port
    		// -1.
    		connection.initTenant(tenants.getMongoTenant(hostname), hostname, -1);
	  		return connection;
	  	}
	  	
	  	// With SSL enabled, the endpoint is expected to be the decrypted side of an SslConnection.
	  	// The proxy attributes are read from the raw endpoint beneath it.
	  	SslConnection.DecryptedEndPoint decryptedEndPoint = (SslConnection.DecryptedEndPoint)endPoint;
	  	SslConnection sslCon = decryptedEndPoint.getSslConnection();
	  	
	    EndPoint sslEndPoint = sslCon.getEndPoint();	    
    	
			if(configuration.useSni()) {    
	    	// With SNI, the connection itself listens for the handshake and picks its tenant
	    	// there.
	    	sslCon.addHandshakeListener(connection);
	      return connection;
	    }
			Boolean valid = (Boolean) ConnectionAttribute.VALID.get(sslEndPoint);
			// A VALID attribute that is missing or false refuses the connection with reason
			// INVALID.
			if(valid == null || !valid)
    		return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.INVALID, null);
    	final String host = (String) ConnectionAttribute.PP2_TYPE_AUTHORITY.get(sslEndPoint);
    	// If the port attribute is missing, the unboxing throws. Like the missing-host exception,
    	// this ends in the catch below and yields a SEVERE InvalidConnection.
    	final int port = (Integer) ConnectionAttribute.PP2_PORT.get(sslEndPoint);
			if(host == null)
				throw new IllegalArgumentException("Host attribute is not set");
    	sslCon.addHandshakeListener(new SslHandshakeListener() {
    		public void handshakeSucceeded(SslHandshakeListener.Event event) {
    			// The tenant is bound only if the handshake succeeds. Until then the connection
    			// has no tenant.
    			connection.initTenant(tenants.getMongoTenant(host), host, port);
    		}
      });
    	return connection;
  	} catch (Throwable t) {
  		LOG.severe(MongoServer.renderException(t));
  		return new InvalidConnection(endPoint, con.getExecutor(), MongoAccessLog.CloseReason.SEVERE, t.getMessage());
  	}
  }
  
  
  /**
   * Poll interval for timedShutdown, in milliseconds. It can be overridden by a system property
   * and defaults to 1000.
   */
  private static final int WAIT_INCREMENT_MS = Integer.getInteger("oracle.ml.jetty.WAIT_INCREMENT_MS", 1000);
  
  /**
   * Waits until no connected endpoint holds an active MongoConnection, or until the timeout
   * passes, and always returns null. For example, a 5-second timeout with 1000 ms steps checks at
   * about 0, 1, 2, 3 and 4 seconds, then stops after the last sleep.
   */
  BiFunction<Long, TimeUnit, Void>  timedShutdown() {
    return new BiFunction<Long, TimeUnit, Void>() {
      @Override
      public Void apply(Long timeout, TimeUnit unit) {
        long now = System.currentTimeMillis();
        long duration = unit.toMillis(timeout);
        long stop = now + duration;
        do {
          Collection<EndPoint> endPoints = getServerConnector().getConnectedEndPoints();
          boolean remaining = false;
          for (EndPoint ep: endPoints) {
            MongoConnection mcon = MongoConnection.unwrapConnection(ep);
            if (mcon != null && mcon.isActive()) {
              remaining = true;
              break;
            }
          }
          if (!remaining) {
            break;
          }
          try {
            Thread.sleep(WAIT_INCREMENT_MS);
          } catch(InterruptedException e) {
            // An interrupt ends the wait by throwing IllegalStateException instead of returning.
            throw new IllegalStateException(e);
          }
        } while (stop > System.currentTimeMillis());

        return null;
      }
    };
  }
}
