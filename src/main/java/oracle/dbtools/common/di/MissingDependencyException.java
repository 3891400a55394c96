package oracle.dbtools.common.di;

/**
 * Reports a service that no instance or type provides.
 */
public class MissingDependencyException
  extends DependencyInjectionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Package-private, so only code in this package raises it.
   */
  MissingDependencyException(
    String message,
    Throwable cause)
  {
    super(message, cause);
  }
}
