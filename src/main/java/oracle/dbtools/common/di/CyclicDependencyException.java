package oracle.dbtools.common.di;

/**
 * Reports services that depend on each other, so that none of them can be created.
 */
public class CyclicDependencyException
  extends DependencyInjectionException
{
  private static final long serialVersionUID = 1L;

  /**
   * Package-private: made within this package, as by convert.
   */
  CyclicDependencyException(
    String message,
    Throwable cause)
  {
    super(message, cause);
  }
}
