package oracle.dbtools.common.di;

import oracle.dbtools.injector.impl.InjectorMessages;

/**
 * Thrown by a service that cannot work with the dependencies it was given, for example when none
 * of its optional dependencies is available.
 */
public class DependencyNotAvailableException
  extends DependencyInjectionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Private, so instances come only from notAvailable, always without a cause.
   */
  private DependencyNotAvailableException(
    String message)
  {
    super(message, null);
  }

  /**
   * Reports that a type lacks the dependencies it needs.
   *
   * @param type
   *          the type
   *
   * @return the exception
   */
  public static DependencyNotAvailableException notAvailable(
    Class<?> type)
  {
    // The message names the type by its fully qualified class name.
    return new DependencyNotAvailableException(InjectorMessages.format(InjectorMessages.DEPENDENCY_NOT_AVAILABLE,
                                                                       type.getName()));
  }
}
