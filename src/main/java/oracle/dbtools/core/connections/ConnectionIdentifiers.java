/*
 * Creates connection identifiers, either from a given name or from a random one. A random name is
 * 16 bytes from a shared SecureRandom, encoded as URL-safe Base64 without padding. Each name is
 * wrapped in a private value class whose equality, hash and string form depend only on the name
 * text.
 */
package oracle.dbtools.core.connections;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import oracle.dbtools.connections.api.Connections;

public class ConnectionIdentifiers {

	private static class IdentifierGenerator {
		/**
		 * One static generator serves every unique identifier created in the process.
		 */
		private static final SecureRandom entropy = new SecureRandom();

		private static final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();

		/**
		 * 16 bytes are 128 bits, and each Base64 character carries 6 bits, so without padding the
		 * result is always 22 characters.
		 */
		private static String getUniqueString() {
			final byte[] bytes = new byte[16];
			entropy.nextBytes(bytes);
			return encoder.encodeToString(bytes);
		}
	}

	public static Connections.Identifier createIdentifier(CharSequence charSequence) {
		return ConnectionIdentifier.createIdentifier(charSequence);
	}

	public static Connections.Identifier createUniqueIdentifier() {
		return ConnectionIdentifier.createIdentifier(IdentifierGenerator.getUniqueString());
	}

	private static final class ConnectionIdentifier implements Connections.Identifier {

		private final String name;

		/**
		 * A null name is rejected here before construction, so the stored name is never null.
		 */
		static ConnectionIdentifier createIdentifier(CharSequence name) {
			if (name == null) {
				throw new IllegalArgumentException("name");
			}
			return new ConnectionIdentifier(name);
		}

		private ConnectionIdentifier(CharSequence name) {
			// The text is copied into a String once, so a later change to a mutable source such as
			// a StringBuilder does not alter the identifier.
			this.name = name.toString();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Because the classes are compared exactly, only identifiers created by this class can
			// be equal, even if another Identifier implementation has the same name.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ConnectionIdentifier that = (ConnectionIdentifier) o;
			return Objects.equals(name, that.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name);
		}

		public String getConnectionName() {
			return name;
		}

		@Override
		public String toString() {
			return getConnectionName();
		}
	}

}
