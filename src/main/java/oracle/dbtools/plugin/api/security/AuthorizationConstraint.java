package oracle.dbtools.plugin.api.security;

import java.security.Principal;

/**
 * A constraint a user must satisfy to access a resource, for example holding a
 * privilege.
 */
public interface AuthorizationConstraint {
  /**
   * Determines whether the principal satisfies the constraint.
   *
   * @param principal the authenticated user, or {@code null} when none is
   *   authenticated
   *
   * @return {@code true} if the principal is authorized
   */
  public boolean authorized(Principal principal);

  /**
   * The challenges sent to a client that is refused by the constraint.
   *
   * @return the challenges, never {@code null}
   */
  public AuthenticationChallenge<?>[] challenges();

  /**
   * Determines whether the constraint is the same as another.
   *
   * @param constraint the other constraint
   *
   * @return {@code true} if both constrain in the same way
   */
  public boolean equals(AuthorizationConstraint constraint);

  /**
   * The name of the constraint, for example the name of the privilege it
   * requires.
   *
   * @return the name
   */
  public String name();
}
