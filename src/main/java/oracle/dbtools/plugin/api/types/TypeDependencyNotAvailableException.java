package oracle.dbtools.plugin.api.types;

/**
 * Thrown when an instance of a type cannot be created, either because one of
 * its dependencies could not be supplied or because its constructor failed.
 */
public class TypeDependencyNotAvailableException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Both fields are transient, so after serialization dependency() and type() return null.
   */
  private final transient TypeDependency dependency;

  private final transient Class<?> type;

  private TypeDependencyNotAvailableException(Class<?> type, TypeDependency dependency, String message,
      Throwable cause) {
    super(message, cause);
    this.type = type;
    this.dependency = dependency;
  }

  /**
   * The dependency that could not be supplied.
   *
   * @return the dependency, {@code null} when the constructor itself failed
   */
  public TypeDependency dependency() {
    return dependency;
  }

  /**
   * The type that could not be instantiated.
   *
   * @return the type
   */
  public Class<?> type() {
    return type;
  }

  /**
   * Reports that the constructor of a type failed.
   *
   * @param type the type
   * @param cause the failure
   *
   * @return the exception
   */
  public static TypeDependencyNotAvailableException from(Class<?> type, Throwable cause) {
    // The dependency stays null, which is how callers tell a failed constructor from a dependency
    // that could not be supplied.
    return new TypeDependencyNotAvailableException(type, null,
      "Cannot create an instance of " + type.getName() + ": " + cause, cause);
  }

  /**
   * Reports that a dependency of a type could not be supplied.
   *
   * @param type the type
   * @param dependency the dependency
   * @param cause the failure
   *
   * @return the exception
   */
  public static TypeDependencyNotAvailableException from(Class<?> type, TypeDependency dependency,
      Throwable cause) {
    // For example "com.example.Foo requires " plus the qualifier, then ": " and the cause's
    // message; description() supplies the leading space.
    return new TypeDependencyNotAvailableException(type, dependency,
      type.getName() + dependency.description() + ": " + cause.getMessage(), cause);
  }
}
