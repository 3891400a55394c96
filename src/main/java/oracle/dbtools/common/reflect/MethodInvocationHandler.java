package oracle.dbtools.common.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.dbtools.common.util.Closeables;

/**
 * Handler for intercepting method invocations.
 * <p>
 * Each method invocation on a proxy instance will be delivered here via a call to {@link #invoke(Object, Method, Object[])}; this default
 * implementation forwards the invocation to the delegate {@link #target} through a call to the delegate's {@link Method#invoke(Object, Object...)
 * 'invoke' method}.
 * <p>
 * Method invocations are forwarded to the {@link MethodInvocationDecorator decorator} through a call to the
 * {@link MethodInvocationDecorator#before before hook}. Implementations of the decorator are at liberty to throw exceptions to intercept method
 * invocations. For example, the following decorator checks the type of argument to a method, throwing an exception if the argument has an
 * invalid type:
 * 
 * <pre>
 *   MethodInvocationDecorator checkParameters = new MethodInvocationDecorator() {
 *    
 *     public MethodInvocation before(MethodInvocation invocation) {
 *       if (invocation.method().getName().equals("someSpecialMethod")) {
 *         for (Object parameter : invocation.parameters()) {
 *           if (!parameter.getClass().equals(Integer.class)) {
 *             throw new IllegalArgumentException("Special method requires 'Integer' parameters");
 *           }
 *         }
 *       }
 *       return invocation;
 *     }
 *   };
 * </pre>
 * <p>
 * For each invocation, the invocation handler creates the original {@link MethodInvocation}. The decorator is passed the original invocation
 * and is expected to return a (possibly) modified invocation. If an exception is thrown, then the method invocation is intercepted.
 * <p>
 * Note that the decorator does <em>not</em> apply recursively. When the decorator modifies a method invocation, the modified form is not
 * passed back to the {@link MethodInvocationDecorator#before before hook}. The modified invocation will be used to map the method invocation on
 * the delegate.
 * <p>
 * If the proxy invocation is a success, then the invocation handler passes the modified invocation to the decorator's
 * {@link MethodInvocationDecorator#after(MethodInvocation, Object) after hook}, along with the result returned by invocation on the target.
 * The hook's return value will be passed back to the caller of the proxy. In the case of a failed invocation, the invocation handler will pass
 * the exception thrown by the target and the modified invocation to the decorator's
 * {@link MethodInvocationDecorator#onException(Throwable, MethodInvocation)} hook. The hook's return value will be thrown back to the caller
 * of the proxy.
 * <p>
 * Because the <em>modified</em> invocation is passed to the {@link MethodInvocationDecorator#after(MethodInvocation, Object) result} and
 * {@link MethodInvocationDecorator#onException(Throwable, MethodInvocation) exception} hooks, those hooks should take the modification into
 * account when mapping the response back to the caller.
 * <p>
 * Invocation handlers are thread-safe, provided that the object targeted by the underlying proxy and the implementation of
 * {@link MethodInvocationDecorator} are also thread-safe.
 */
public class MethodInvocationHandler implements InvocationHandler {
  /**
   * This is only the starting target; before() may return an invocation aimed at a different
   * object, and that one is called.
   */
  final Object target;
  private final MethodInvocationDecorator decorator;

  /**
   * Neither argument is checked here. A null decorator fails only on the first call to invoke.
   */
  public MethodInvocationHandler(Object target, MethodInvocationDecorator decorator) {
    this.target = target;
    this.decorator = decorator;
  }

  /**
   * Invokes the decorated method on the delegate implementation. Expected to be used only by the JDK reflection infrastructure.
   * 
   * @param proxy the proxy object on which the invocation will be performed
   * @param targetMethod the method that is being invoked
   * @param parameters the parameters for the invocation
   * @return the result of invoking the method on the delegate
   * @throws Throwable the exception produced by the decorator's exception hook if the invocation throws, or any other failure
   */
  @Override
  public Object invoke(final Object proxy, final Method targetMethod, final Object[] parameters) throws Throwable {
    // Starts as null so both catch blocks can pass it to close. It holds the target's return value
    // only when after() throws after a successful call.
    Object result = null;
    MethodInvocation original = new MethodInvocation(proxy, target, targetMethod, parameters);
    // before() runs outside the try, so an exception it throws reaches the caller directly.
    // onException is not called, and there is no result to close.
    MethodInvocation modifiedInvocation = decorator.before(original);

    try {
      // Perform the actual invocation; possible to avoid the method invocation if the decorator throws.
      result = modifiedInvocation.method().invoke(modifiedInvocation.target(), modifiedInvocation.parameters());

      // Post-process the results of the invocation, possibly modifying the response
      Object modifiedResult = decorator.after(modifiedInvocation, result);

      // Return the result of the invocation, including the decorator's modifications.
      return modifiedResult;
    }
    catch (InvocationTargetException e) {

      // Close the result; we won't be passing it to the client
      Closeables.close(result);

      // Unwrap the target exception from the invocation exception
      Throwable t = e.getCause();

      // Let the decorator modify the exception that was thrown, whether or not it was declared by the method
      for (Class<?> ex : targetMethod.getExceptionTypes()) {
        if (ex.isAssignableFrom(t.getClass())) {
          throw decorator.onException(t, modifiedInvocation);
        }
      }
      // Exceptions the target method does not declare also go to onException. Its return value is
      // thrown as-is, so it should be unchecked or declared, or the proxy wraps it in
      // UndeclaredThrowableException.
      throw decorator.onException(t, modifiedInvocation);
    }
    catch (Throwable t) {
      // Covers IllegalAccessException and IllegalArgumentException from Method.invoke, and
      // anything thrown by after(). These are rethrown unchanged and never go through onException.
      Closeables.close(result);
      throw t;
    }
  }

  /**
   * Returns the object being proxied by this handler.
   * 
   * @return target object
   */
  public Object getTarget() {
    return target;
  }
}
