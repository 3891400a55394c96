package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * Hooks of a {@link MethodInvocationHandler}, called before, after, and on failure of each
 * invocation. Each hook leaves the invocation, result or exception unchanged unless overridden.
 */
public abstract class MethodInvocationDecorator {

  /**
   * Called with each invocation before it is forwarded to the target.
   *
   * @param invocation the invocation
   * @return the invocation to forward, possibly modified
   * @throws InvocationTargetException to intercept the invocation
   */
  public MethodInvocation before(MethodInvocation invocation) throws InvocationTargetException {
    // Returning the argument forwards the call unchanged. A different invocation may name another
    // target, method or parameters.
    return invocation;
  }

  /**
   * Called with the result of a successful invocation.
   *
   * @param invocation the forwarded invocation
   * @param result the result of the target
   * @return the result passed back to the caller of the proxy
   */
  public Object after(MethodInvocation invocation, Object result) {
    // The value returned replaces the target's result, as MethodInvocationTracer does when it
    // wraps results in proxies.
    return result;
  }

  /**
   * Called with the exception thrown by the target.
   *
   * @param t the exception
   * @param invocation the forwarded invocation
   * @return the exception thrown back to the caller of the proxy
   */
  public Throwable onException(Throwable t, MethodInvocation invocation) {
    // Returning t rethrows the target's own exception. A different throwable translates the
    // failure.
    return t;
  }
}
