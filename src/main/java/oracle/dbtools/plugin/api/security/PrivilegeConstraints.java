package oracle.dbtools.plugin.api.security;

/**
 * Looks up the authorization constraints that privileges impose.
 */
public interface PrivilegeConstraints {
  /**
   * Finds the constraint imposed by a privilege.
   *
   * @param privilege the privilege name
   *
   * @return the constraint, or {@code null} if no such privilege is defined
   */
  public AuthorizationConstraint constraint(String privilege);
}
