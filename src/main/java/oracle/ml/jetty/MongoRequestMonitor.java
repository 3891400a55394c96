/*
 * Periodic task that finds requests running longer than the configured operation timeout and asks
 * their contexts to cancel the SODA operation. It scans the connector's open endpoints, unwrapping
 * TLS connections to reach each MongoConnection. Each run reschedules itself on the connector's
 * scheduler after the same timeout, even if the scan throws, so one schedule call keeps it going.
 */
package oracle.ml.jetty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoServer;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;

public class MongoRequestMonitor implements Runnable {
  static final Logger LOG = Logger.getLogger(MongoRequestMonitor.class.getName());
  Connector connector;
  MongoConfiguration configuration;
  
  public MongoRequestMonitor (Connector connector, MongoConfiguration configuration) {
    this.configuration = configuration; 
    this.connector = connector;
  }
  
  private long getTimeout () {
    return configuration.getOpTimeout();
  }
  
  /**
   * The timeout is read once per run and serves both as the cutoff age and as the delay before the
   * next run.
   */
  public void run() {
    long delay = getTimeout();
    try {
      requestCheck(delay);
    }
    catch ( Exception e) {
      LOG.severe(MongoServer.renderException(e));
    }
    schedule(delay);
  }
  
  public void schedule() {
    schedule(getTimeout());
  }
  
  public void schedule(long time) {
    if ( LOG.isLoggable(Level.FINEST) ) 
      LOG.finest("Request monitor is scheduled: " + time);
    connector.getScheduler().schedule(this,time,TimeUnit.MILLISECONDS);
  }
  
  /**
   * Skips connections without a context or with a start time of zero or less. For example, with a
   * timeout of 30000, a request started 45500 ms ago logs "45 seconds", truncated, and is
   * cancelled.
   */
  void requestCheck(long timeout) {
    long currTime = System.currentTimeMillis();
    for (MongoConnection con : getCurrentConnections()) {
      MongoContext ctx = con.getMongoContext();
      if (ctx == null) continue;
      long startTime = ctx.getExecStartTime();
      if ( startTime <= 0) continue;
      long deltaTime = currTime - startTime;
      if (deltaTime > timeout) {
        String clientAddress = ctx.getClientAddress();
        LOG.fine("Request on connection " + clientAddress + " has been running for " + Long.toString(deltaTime / 1000) + " seconds");
        if (!ctx.cancelSodaOperation()) ;
      }
    }
  }
  
  /**
   * TLS connections are replaced by the connection on their decrypted endpoint. Only open
   * endpoints whose connection is a MongoConnection are kept, and the result is a new list.
   */
  public Collection<MongoConnection> getCurrentConnections() {
    ArrayList<MongoConnection> result = new ArrayList<MongoConnection>();
    Collection<EndPoint> endPoints = connector.getConnectedEndPoints();
    for (EndPoint ep : endPoints) {
      Connection con = ep.getConnection();
      if  (con instanceof SslConnection) {
        SslConnection sslCon = (SslConnection) con;
        SslConnection.DecryptedEndPoint decryptedEndPoint = sslCon.getDecryptedEndPoint();
        con = decryptedEndPoint.getConnection();
      }
      
      if (ep.isOpen() && (con instanceof MongoConnection)) {
        result.add((MongoConnection) con);
      } 
    }
    return result;
  }
}
