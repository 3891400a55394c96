/*
 * Jetty handler that handles no requests and drives graceful shutdown. shutdown() installs one
 * Shutdown delegate whose completion test needs every MongoConnection on the server connector to
 * be inactive and the access log to be empty. The delegate's presence marks that shutdown has
 * begun; check() and isShutdown() forward to it.
 */
package oracle.ml.jetty;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Graceful;

public class MongoShutdownHandler extends AbstractHandler implements Graceful, ShutdownHandler {
  
  /**
   * Null until shutdown() runs; volatile so running() sees the change from other threads.
   */
  volatile Shutdown delegate = null;
  MongoConnectionFactory factory;
  
  public MongoShutdownHandler(MongoConnectionFactory factory) {
    this.factory = factory;
  }
  
  public CompletableFuture<Void> shutdown() { 
    // A second shutdown call throws IllegalStateException.
    if ( delegate != null) throw new IllegalStateException();
    delegate =  new Shutdown(factory) {
      @Override
      public boolean isShutdownDone() {
        Collection<EndPoint> endPoints = factory.getServerConnector().getConnectedEndPoints();
        for ( EndPoint ep : endPoints) {
          MongoConnection mcon = MongoConnection.unwrapConnection(ep);
          if ( mcon!= null) {
            if ( mcon.isActive() ) return false;
          }
        }
        // Pending access log entries keep shutdown from completing.
        if ( !factory.getAccessLog().isEmpty() ) return false;
        return true;
      }
    };
    return delegate.shutdown();  
  }
  
  @Override
  public boolean running() {
    // Reports running until shutdown() has been called.
    return delegate == null;
  }
  
  /**
   * Must be called only after shutdown(); before that the delegate is null.
   */
  public boolean isShutdown() {
    return delegate.isShutdown();
  }
  
  public void check() {
    // Does nothing before shutdown has begun.
    if ( delegate != null) delegate.check();
  }
  
  
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException { 
    
  }
  
}
