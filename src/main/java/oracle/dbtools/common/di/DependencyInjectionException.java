package oracle.dbtools.common.di;

import java.io.IOException;

import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.impl.InjectorMessages;

/**
 * Reports that a service could not be provided.
 */
public class DependencyInjectionException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  protected DependencyInjectionException(
    String message,
    Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Converts a failure of the injector: a cyclic dependency becomes a
   * {@link CyclicDependencyException}, a service without provider a
   * {@link MissingDependencyException}.
   *
   * @param e
   *          the failure
   *
   * @return the converted exception
   */
  public static DependencyInjectionException convert(
    InjectorException e)
  {
    // Cyclic is tested first, so a failure that is both cyclic and missing becomes a
    // CyclicDependencyException.
    if (e.isCyclicDependency())
      return new CyclicDependencyException(e.getMessage(), e);

    if (e.isMissingDependency())
      return new MissingDependencyException(e.getMessage(), e);

    // Any other failure keeps the injector's message and the injector failure as its cause.
    return new DependencyInjectionException(e.getMessage(), e);
  }

  public static DependencyInjectionException ioError(
    IOException e)
  {
    // The message carries the I/O error's message, and the I/O exception is kept as the cause.
    return new DependencyInjectionException(InjectorMessages.format(InjectorMessages.IO_ERROR, e.getMessage()), e);
  }

  public static DependencyInjectionException noProvidersFound()
  {
    // Carries no cause.
    return new DependencyInjectionException(InjectorMessages.get(InjectorMessages.NO_PROVIDERS_FOUND), null);
  }
}
