package oracle.dbtools.common.reflect;

import java.lang.reflect.Method;

/**
 * A method invocation on a proxy: the proxy, the object the invocation is forwarded to, the method
 * and its parameters.
 */
public class MethodInvocation {
  private final Method method;
  /**
   * Kept as given, not copied, so changes to the array show through in every holder of this
   * invocation.
   */
  private final Object[] parameters;
  private final Object proxy;
  private final Object target;

  public MethodInvocation(Object proxy, Object target, Method method, Object[] parameters) {
    this.proxy = proxy;
    this.target = target;
    this.method = method;
    this.parameters = parameters;
  }

  public Method method() {
    return method;
  }

  /**
   * The parameters of the invocation.
   *
   * @return the parameters, null when the method takes none
   */
  public Object[] parameters() {
    return parameters;
  }

  public Object proxy() {
    return proxy;
  }

  public Object target() {
    return target;
  }

  @Override
  public String toString() {
    // Parameters and proxy are left out. A java.lang.reflect.Proxy sends toString to its handler,
    // so printing one could re-enter it.
    return "MethodInvocation [method=" + method + ", target=" + target + "]";
  }
}
