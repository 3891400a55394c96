package oracle.dbtools.oauth.jwt;

import java.util.Objects;

/**
 * Identifies the key a JSON Web Token was signed with, by the kid and the optional x5t (the
 * certificate thumbprint) of its header.
 */
public class JWKIdentifier {

	private final String kid;
	private final String x5t;

	/**
	 * @param x5t the thumbprint, null if the token names none
	 * @param kid the key id
	 */
	public JWKIdentifier(String x5t, String kid) {
		// The argument order is x5t then kid, the reverse of the JWK constructor. Swapped
		// arguments still compile but match no key.
		this.x5t = x5t;
		this.kid = kid;
	}

	public String getKid() {
		return kid;
	}

	public String getX5t() {
		return x5t;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof JWKIdentifier))
			return false;
		JWKIdentifier other = (JWKIdentifier) obj;
		// Both fields count, and null fields compare equal to each other.
		return Objects.equals(kid, other.kid) && Objects.equals(x5t, other.x5t);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kid, x5t);
	}

	@Override
	public String toString() {
		return "JWKIdentifier [kid=" + kid + ", x5t=" + x5t + "]";
	}
}
