package oracle.dbtools.oauth.jwt;

import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

/**
 * A public key of a JSON Web Key set, with the kid and x5t it is listed under.
 */
public class JWK {

	private final String kid;
	private final RSAPublicKey publicKey;
	private final String x5t;

	public JWK(String kid, String x5t, RSAPublicKey publicKey) {
		this.kid = kid;
		this.x5t = x5t;
		this.publicKey = publicKey;
	}

	public String getKid() {
		return kid;
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public String getX5t() {
		return x5t;
	}

	/**
	 * The key matches when its kid is the one asked for and, if both the key and the identifier
	 * have a thumbprint, the thumbprints are the same.
	 */
	public boolean matches(JWKIdentifier identifier) {
		// Objects.equals makes a null kid equal only another null kid. A token always has a string
		// kid, so a key without one never matches.
		if (!Objects.equals(kid, identifier.getKid())) {
			return false;
		}
		// A token without x5t matches any key listed under its kid.
		return x5t == null || identifier.getX5t() == null || x5t.equals(identifier.getX5t());
	}

	@Override
	public String toString() {
		return "JWK [kid=" + kid + ", x5t=" + x5t + "]";
	}
}
