package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The outcome of the remote validation of a request: whoever the user is, the request is allowed
 * only if the remote service allowed it. A refused request is answered with a
 * {@link RemoteValidationAuthorizationException}, not a challenge.
 */
public class RemoteValidationAuthorizationConstraint implements AuthorizationConstraint {

	/**
	 * @param name  what was validated
	 * @param valid whether the remote service allowed it
	 */
	public RemoteValidationAuthorizationConstraint(String name, boolean valid) {
		this.name = name;
		this.valid = valid;
	}

	@Override
	public boolean authorized(Principal principal) {
		// The principal is ignored, even when null. Only the remote outcome counts.
		return valid;
	}

	@Override
	public AuthenticationChallenge<?>[] challenges() {
		// No challenges, so a refusal asks for no credentials.
		return new AuthenticationChallenge<?>[0];
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		// Equal only with the same name and the same outcome, so allowed and refused differ.
		return constraint instanceof RemoteValidationAuthorizationConstraint && name.equals(constraint.name())
				&& valid == ((RemoteValidationAuthorizationConstraint) constraint).valid;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return "RemoteValidation [" + name + (valid ? ", allowed]" : ", refused]");
	}

	private final String name;
	private final boolean valid;
}
