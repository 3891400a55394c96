package oracle.dbtools.plugin.api.security;

/**
 * Signals that a user is not authorized to access a resource.
 */
public class NotAuthorizedException extends Exception {
  /**
   * Creates an instance.
   *
   * @param constraint the name of the constraint the user does not satisfy
   */
  public NotAuthorizedException(String constraint) {
    // The constraint name doubles as the exception message, so a logged refusal shows which
    // constraint failed.
    super(constraint);
    this.constraint = constraint;
  }

  /**
   * The name of the constraint the user does not satisfy.
   *
   * @return the constraint name
   */
  public String constraint() {
    return constraint;
  }

  /**
   * Kept separately so callers get the bare name without parsing the message.
   */
  private final String constraint;
  private static final long serialVersionUID = 1L;
}
