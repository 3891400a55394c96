package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Traces the invocations on an object through a {@link MethodInvocationDecorator}, and on the
 * objects of the traced types that its methods return, in turn: a traced result is passed on as a
 * traced proxy of the method's return type.
 */
public class MethodInvocationTracer {
  private final MethodInvocationDecorator decorator;
  private final Class<?>[] tracedTypes;

  /**
   * Creates the tracer.
   *
   * @param decorator the decorator told of every traced invocation
   * @param tracedTypes the interfaces whose instances returned by traced invocations are traced
   */
  public MethodInvocationTracer(MethodInvocationDecorator decorator, Class<?>[] tracedTypes) {
    this.decorator = decorator;
    // Cloned so that later changes to the caller's array do not change which types are traced.
    this.tracedTypes = tracedTypes.clone();
  }

  /**
   * Creates a traced proxy of an object.
   *
   * @param target the object
   * @param type the interface the proxy implements
   * @return the proxy
   */
  public <T> T trace(T target, Class<T> type) {
    // Every call builds a new proxy and handler, so tracing one object twice gives two distinct
    // proxies. The proxy implements only the given interface.
    final Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
      new MethodInvocationHandler(target, new Tracing()));
    return type.cast(proxy);
  }

  private boolean isTraced(Object result) {
    // Proxies are never wrapped, so an already traced result is not traced again, which would
    // report each call twice.
    if (result != null && !Proxy.isProxyClass(result.getClass())) {
      for (Class<?> tracedType : tracedTypes) {
        if (tracedType.isInstance(result)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Forwards to the decorator, after turning a traced result into a traced proxy, so that the
   * decorator sees the object the caller gets.
   */
  private class Tracing extends MethodInvocationDecorator {
    @Override
    public Object after(MethodInvocation invocation, Object result) {
      Object traced = result;
      final Class<?> returnType = invocation.method().getReturnType();
      // Proxy can implement only interfaces. The proxy implements the declared return type, not
      // the traced type matched: a method declared as returning Object is never wrapped.
      if (returnType.isInterface() && isTraced(result)) {
        @SuppressWarnings("unchecked")
        final Class<Object> type = (Class<Object>) returnType;
        // The new proxy uses a fresh Tracing of this tracer, so its own results are traced in
        // turn.
        traced = trace(result, type);
      }
      return decorator.after(invocation, traced);
    }

    @Override
    public MethodInvocation before(MethodInvocation invocation) throws InvocationTargetException {
      return decorator.before(invocation);
    }

    @Override
    public Throwable onException(Throwable t, MethodInvocation invocation) {
      return decorator.onException(t, invocation);
    }
  }
}
