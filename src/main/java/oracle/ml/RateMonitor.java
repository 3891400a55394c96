package oracle.ml;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/* 
 * Each time a request is made or a connection made, call request() or connect().
 * Requests and connections are counted within fixed time windows; each new
 * window starts a new count.
 */

public class RateMonitor {
  protected final static Logger LOG = Logger.getLogger(RateMonitor.class.getName());
  
  /**
   * Both windows must be positive, because each timestamp's window index is the time divided by
   * the window size.
   */
  private static final long REQUEST_RATE_WINDOW_MS
          = Long.getLong("oracle.ml.request_rate_window_ms",1000);
  
  private static final long CONNECT_RATE_WINDOW_MS
          = Long.getLong("oracle.ml.connect_rate_window_ms",1000);

  /**
   * Counts open connections, incremented here and decremented by disconnect, separately from the
   * per-window rate.
   */
  private AtomicLong connections = new AtomicLong(0);
  
  private volatile long connectionRate = 0;
  
  private long requestRate;
  
  /**
   * -1 means never, and getLastActive returns -1 if neither event has happened.
   */
  private volatile long lastRequestTime = -1;

  private volatile long lastConnectTime = -1;
  
  public long connect() {
    
    connections.getAndIncrement();
    
    long now = System.currentTimeMillis();
    
    // Only one thread at a time updates the connection window.
    synchronized (connections) {
      
      // Windows are aligned to the epoch, not to the first event. With 1000 ms, calls at 1999 and
      // 2000 fall into different windows, so the count restarts at 1.
      if (lastConnectTime/CONNECT_RATE_WINDOW_MS==
        now/CONNECT_RATE_WINDOW_MS)
        connectionRate++;
      else connectionRate = 1;
      
      lastConnectTime = now;
    }
    
    if (LOG.isLoggable(Level.FINEST)) {
      LOG.fine("Connection rate " + connectionRate + " at "
        +lastConnectTime+" "+(lastConnectTime%CONNECT_RATE_WINDOW_MS));
    }
    
    return connectionRate;
  }
  
  /*
   * Returns the number of requests in the current window
   */
  public long request() {
    
    long now = System.currentTimeMillis();
    
    synchronized (this) {
      
      if (lastRequestTime/REQUEST_RATE_WINDOW_MS
          == now/REQUEST_RATE_WINDOW_MS)
          requestRate++;
      else requestRate = 1;

      lastRequestTime = now;
    }

    if (LOG.isLoggable(Level.FINEST)) {
      LOG.fine("Request Rate " + requestRate + " at "
        +lastRequestTime+" "+(lastRequestTime/REQUEST_RATE_WINDOW_MS));
    }
    return requestRate;
  }

  public void disconnect() {
    connections.decrementAndGet();
  }

  /**
   * Rough guess at when the process associated with this monitor was last
   * active.
   *
   * @return the later of the last connect time and the last request time
   */
  public long getLastActive() {
    return Math.max(lastConnectTime, lastRequestTime);
  }
  
  public long getConnections() {
    return connections.get();
  }

  public void resetConnections() {
    connections.set(0);
  }
  
  public long getConnectionRate() {
    // Returns 0 when the last connect fell into an earlier window.
    return (lastConnectTime/CONNECT_RATE_WINDOW_MS==System
            .currentTimeMillis()/CONNECT_RATE_WINDOW_MS)
            ? connectionRate : 0;
  }

  public long getRequestRate() {
    return (lastRequestTime/REQUEST_RATE_WINDOW_MS==System
            .currentTimeMillis()/REQUEST_RATE_WINDOW_MS)
            ? requestRate : 0;
  }

}
