package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A resource that decides per request which authorization constraint applies,
 * instead of the constraint declared through its annotations.
 */
public interface HasDynamicAuthorization {
  /**
   * The constraint that applies to a request.
   *
   * @param request the request
   *
   * @return the constraint, {@link #USE_DEFAULT_CONSTRAINTS} to apply the
   *   constraint declared through annotations, or {@code null} for none
   *
   * @throws ServletException if the constraint cannot be determined
   * @throws IOException if reading the request fails
   */
  public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException;

  /**
   * Marks that the constraint declared through annotations applies. It stands
   * for that constraint and is never itself evaluated against a user.
   */
  public static final AuthorizationConstraint USE_DEFAULT_CONSTRAINTS = new AuthorizationConstraint() {
    // This marker stands for the annotated constraint and is meant to be swapped for it; if
    // evaluated directly it admits every principal.
    @Override
    public boolean authorized(Principal principal) {
      return true;
    }

    // A new empty array on each call, so no caller can fill a shared one.
    @Override
    public AuthenticationChallenge<?>[] challenges() {
      return new AuthenticationChallenge<?>[0];
    }

    // Identity only: this single instance is the marker, so a caller can test a returned
    // constraint with == or equals alike.
    @Override
    public boolean equals(AuthorizationConstraint constraint) {
      return this == constraint;
    }

    @Override
    public String name() {
      return "USE_DEFAULT_CONSTRAINTS";
    }

    @Override
    public String toString() {
      return name();
    }
  };
}
