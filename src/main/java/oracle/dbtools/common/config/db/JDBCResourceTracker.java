/*
 * Finds JDBC resources that a request thread obtains but never closes, used only when the
 * debug.trackResources flag is set. track() wraps a PoolDataSource in a tracing proxy whose
 * JDBCTracer records each returned Connection, Statement, ResultSet, Array, Blob, Clob, SQLXML or
 * PoolDataSource, along with its creation stack, in the calling thread's ThreadTracker, and
 * removes it again when close or free is called on it. The application lifecycle sets up the
 * shared PerThread holder at startup and tears it down at shutdown. The request lifecycle installs
 * a fresh ThreadTracker at request start, and at request end logs and closes whatever is still
 * open before dropping the thread's tracker.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.reflect.MethodInvocation;
import oracle.dbtools.common.reflect.MethodInvocationDecorator;
import oracle.dbtools.common.reflect.MethodInvocationHandler;
import oracle.dbtools.common.reflect.MethodInvocationTracer;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PerThread;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

@Provides({JDBCResourceTracker.class, Lifecycle.class, RequestLifecycle.class})
@ApplicationScoped
public class JDBCResourceTracker implements Lifecycle, RequestLifecycle {

  @Inject
  JDBCResourceTracker(Log log, @Named("debug.trackResources") boolean enabled) {
    this.log = log;
    this.enabled = enabled;
  }

  @Override
  public void requestStartup() {
    // Each request gets an empty tracker, so resources recorded by earlier requests on a pooled
    // thread are not reported again.
    tracker.setupThread(new ThreadTracker());
  }

  @Override
  public void requestTeardown() {
    // The report runs before teardownThread because it needs the thread's tracker, which
    // teardownThread removes.
    tracker.get().report(log);
    tracker.teardownThread();
  }

  @Override
  public void shutdown() {
    tracker.teardown();
  }

  @Override
  public void startup() {
    tracker.setup();
  }

  /** When tracking is enabled, wrap the pool so that JDBC resources obtained through it are tracked.
   * 
   * @param pool the pool to wrap
   * @return the tracing pool, or the given pool when tracking is disabled
   */
  PoolDataSource track(PoolDataSource pool) {
    // When tracking is off the pool is returned as is, so no proxy or per-call cost is added.
    if (enabled) {
      // Every wrapped pool gets its own tracer, but all of them share this instance's PerThread
      // holder, so resources from every pool land in the same per-thread map.
      JDBCTracer tracer = new JDBCTracer(tracker);
      return new MethodInvocationTracer(tracer, TRACED_TYPES).trace(pool, PoolDataSource.class);
    } else {
      return pool;
    }
  }

  private static class JDBCTracer extends MethodInvocationDecorator implements Closeable {

    public JDBCTracer(PerThread<ThreadTracker> tracker) {
      state = tracker;
    }

    @Override
    public Object after(MethodInvocation invocation, Object result) {
      // A result is recorded only when its class implements a traced type and the current thread
      // has a tracker, so calls outside a request go unrecorded. The stack captured here is what
      // the leak report later prints as the creation point.
      if (isTracked(result) && state.isSet()) {
        state.get().track(result, Thread.currentThread().getStackTrace());
      }
      return result;
    }

    @Override
    public MethodInvocation before(MethodInvocation invocation) throws InvocationTargetException {
      // The proxy is removed before the close or free call runs, and the unchanged invocation is
      // returned so that the call itself still proceeds.
      Object identity = isSelfClose(invocation);
      if (identity != null) {
        state.get().release(invocation.proxy());
      }
      return invocation;
    }

    @Override
    public void close() throws IOException {
      state.get().close();
    }

    /**
     * Unwraps the target to the given JDBC interface through JDBCTypes.unwrap; when that throws
     * ClassCastException, the target itself serves as the identity.
     */
    public Object identity(Object target, Class<?> type) {
      try {
        Object innerLayer = JDBCTypes.unwrap(target, type);
        return innerLayer;
      } catch (ClassCastException e) {
        return target;
      }
    }

    /**
     * This is an attempt close operation, return the determined identity, or null if this is not determined to be an attempt
     * at close.
     *
     * @param invocation the intercepted invocation
     * @return the identity of the resource being closed, or null
     */
    public Object isSelfClose(MethodInvocation invocation) {
      // The intercepted method is compared against the close or free method of every entry in
      // CLOSE_METHODS, and the first match decides which interface the target is unwrapped to.
      Method method = invocation.method();
      Object target = invocation.target();
      for (Iterator<Map.Entry<Class<?>,Method>> iterator = CLOSE_METHODS.entrySet().iterator(); iterator
          .hasNext();) {
        Map.Entry<Class<?>,Method> entry = iterator.next();
        Class<?> type = entry.getKey();
        Method closeMethod = entry.getValue();
        if (Reflections.matches(closeMethod, method)) {
          return identity(target, type);
        }
      }
      return null;
    }

    /**
     * Null and untraced results are ignored, so methods returning void, primitives or other
     * objects leave the map unchanged.
     */
    private boolean isTracked(Object instance) {
      if (instance != null) {
        Class<? extends Object> type = instance.getClass();
        for (Class<?> trackedType : TRACED_TYPES) {
          if (trackedType.isAssignableFrom(type)) {
            return true;
          }
        }
      }
      return false;
    }

    private final PerThread<ThreadTracker> state;
  }

  // Holds the open resources of one request thread, keyed by reference identity so that two
  // wrappers whose equals methods agree are still tracked separately.
  private static class ThreadTracker implements Closeable {

    ThreadTracker() {
      // Ids come from incrementAndGet on a counter starting at zero, so the first tracked resource
      // is 1 and the next is 2, in creation order.
      count = new AtomicLong(0);
    }

    @Override
    public void close() throws IOException {
      for (Map.Entry<Object,TrackedResource> leaked : resources.entrySet()) {
        Closeables.close(leaked);
      }
      resources.clear();
    }

    Map<Object, TrackedResource> leaked() {
      // Shallow copy of the map, so that the report can loop over it while entries are removed
      // from resources.
      final Map<Object, TrackedResource> duplicate = (Map<Object, TrackedResource>)resources.clone();
      return duplicate;
    }

    ThreadTracker release(Object resource) {
      resources.remove(resource);
      return this;
    }

    /**
     * Runs in two passes. The first drops entries whose resource already reports itself closed.
     * The second builds one severe log message that gives the number of leaked resources and the
     * thread, and for each one its type, id and creation stack, closing each resource as it is
     * listed.
     */
    synchronized void report(Log log) {
      if(!resources.isEmpty()) {
    	  final Map<Object, TrackedResource> duplicate = leaked();
          for (Map.Entry<Object,TrackedResource> resource : duplicate.entrySet()) {
        	releaseIfClosed(resource.getKey());
          }      
      }
      if(!resources.isEmpty()) {
    	  final Map<Object, TrackedResource> duplicate = leaked();
	      StringBuilder b = new StringBuilder()	;
	      b.append(resources.size() + " resources leaked in thread: " + Thread.currentThread());
	      for(Map.Entry<Object,TrackedResource> resource: duplicate.entrySet()) {
	    	Object r = resource.getKey();
	    	b.append("Resource:\n\t");
	    	try {
	    		// A proxy is described by the name of its first interface rather than by its own
	    		// toString; if describing a resource throws, class name and hash code are used
	    		// instead.
	    		if(r != null && Proxy.isProxyClass(r.getClass())) {
	    			Class<?>[] interfaces = r.getClass().getInterfaces();
	    			if(interfaces != null && interfaces.length>0) {
	    				b.append(interfaces[0].getName());
	    				b.append("\n");
	    			} else {
	    				b.append(r);
	    				b.append("\n");
	    			}
	    		} else {
	    			b.append(r);
	    		}
	    	} catch (Exception e) {
	    		b.append(r.getClass().getName()+"@"+Integer.toHexString(r.hashCode()));
	    	}
	    	
	    	b.append("Id:\n\t");
	    	if(resource!=null && resource.getValue() != null) {
	    		b.append(resource.getValue().id);
	    	}
	        b.append("\nCreated at:\n\n");
	        Throwables.stackTrace(b, resource.getValue().inception);
	        // Leaked resources are closed once reported, so they are released even though the
	        // request's code never closed them.
	        Closeables.close(r);
	      }
	      log.severe(b.toString());      
      }
    }
    
    /**
     * Tries three ways to ask whether a resource is closed: a reflective isClosed on the object,
     * the same method sent through the proxy's invocation handler, and isClosed declared on the
     * traced interface invoked on the handler's target. The entry is released at the first true
     * answer. Every failure is swallowed; if the class has no public isClosed, getMethod throws
     * and the outer catch leaves the entry to be reported as leaked.
     */
    private void releaseIfClosed(Object obj) {
    	try {
	    	Method m = obj.getClass().getMethod("isClosed");
	    	if(m == null)
	    		return;
	    	try {
	    		if((Boolean) m.invoke(obj)) {
	    			release(obj);
	    			return;
	    		}
	    	} catch(Throwable t) {
	    	}
	    	// next try: ask through the proxy's invocation handler
	    	if(!Proxy.isProxyClass(obj.getClass())) 
	    		return;
	    	MethodInvocationHandler handler = (MethodInvocationHandler)Proxy.getInvocationHandler(obj);
	    	try {
	    		// The call goes straight to the handler, so it takes the handler's path instead of
	    		// a normal call on the proxy; it is passed no arguments.
	    		if((Boolean) handler.invoke(obj, m, null)) {
		    		release(obj);
		    		return;
		    	}    		
	    	} catch(Throwable t) {
	    	}
	    	// Last Try - call with reflection on the underlying target.
	    	try {
	    		Class<?> clazz = getTrackedClass(obj);
	    		if(clazz == null) 
	    			return;
	    		Method methodInvocation = clazz.getDeclaredMethod("isClosed",(Class<?>[])null);
	    		if(methodInvocation == null)
	    			return;
	    		if((Boolean) methodInvocation.invoke(handler.getTarget(), (Object[])null)) {
	    			release(obj);
	    		}  
	    	} catch(Throwable t) {
	    	}
    	} catch(Exception e) {
    	}
    }
    
    
    
    /**
     * Returns the first entry of TRACED_TYPES that the instance implements, or null for null or
     * untraced objects.
     */
    private Class<?> getTrackedClass(Object instance) {
      if (instance != null) {
        Class<? extends Object> type = instance.getClass();
        for (Class<?> trackedType : TRACED_TYPES) {
          if (trackedType.isAssignableFrom(type)) {
            return trackedType;
          }
        }
      }
      return null;
    }

    ThreadTracker track(Object resource, StackTraceElement[] inception) {
      // Putting the same reference again replaces its record, giving it a new id and stack.
      resources.put(resource, new TrackedResource(count.incrementAndGet(), inception));
      return this;
    }

    private final AtomicLong count;
    private final IdentityHashMap<Object, TrackedResource> resources = new IdentityHashMap<Object, TrackedResource>();

  }

  // Record of one tracked resource: its sequence id and the stack trace captured when it was
  // returned. Equality and hash cover both fields.
  static class TrackedResource {
    private TrackedResource(long id, StackTraceElement[] inception) {
      this.id = id;
      this.inception = inception;
    }

    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TrackedResource))
			return false;
		TrackedResource other = (TrackedResource) obj;
		if (id != other.id)
			return false;
		if (!Arrays.equals(inception, other.inception))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + Arrays.hashCode(inception);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrackedResource [id=");
		builder.append(id);
		builder.append(", inception=");
		builder.append(Arrays.toString(inception));
		builder.append("]");
		return builder.toString();
	}

	final long id;
    final StackTraceElement[] inception;
  }

  // Looks up the no-argument free method, the release call for Array, Blob, Clob and SQLXML.
  private static Method freeMethod(Class<?> type) {
    return Reflections.method(type, "free", new Class<?>[0]);
  }

  private static Method closeMethod(Class<?> type) {
    return Reflections.method(type, "close", new Class<?>[0]);
  }

  private final boolean enabled;
  private final Log log;
  private final PerThread<ThreadTracker> tracker = new PerThread<ThreadTracker>();

  // Release method for each closeable JDBC interface: close for Connection, Statement and
  // ResultSet, and free for the LOB, array and XML types. Subinterfaces such as PreparedStatement
  // match through their parent entry.
  private static final ImmutableMap<Class<?>,Method> CLOSE_METHODS = Immutables.maps().builder().add(Connection.class, closeMethod(Connection.class))
      .add(Statement.class, closeMethod(Statement.class)).add(ResultSet.class, closeMethod(ResultSet.class)).add(Array.class, freeMethod(Array.class))
      .add(Blob.class, freeMethod(Blob.class)).add(Clob.class, freeMethod(Clob.class)).add(SQLXML.class, freeMethod(SQLXML.class)).build();

  // The seven CLOSE_METHODS keys plus PoolDataSource, so connections and other resources returned
  // by a wrapped pool are recorded as well.
  private static final Class<?>[] TRACED_TYPES = CLOSE_METHODS.keySet().modify().add(PoolDataSource.class).build().toArray(new Class<?>[CLOSE_METHODS.keySet().size()]);

}
