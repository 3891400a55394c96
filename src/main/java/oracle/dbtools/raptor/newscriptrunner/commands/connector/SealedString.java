package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.Objects;

/**
 * A secret property value, such as a password. It is kept apart from plain strings so that
 * listings redact it; its text is the secret itself, for the connector that sends it.
 */
public final class SealedString {

	private final String value;

	public SealedString(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the texts are equal, null included.
		return obj instanceof SealedString && Objects.equals(((SealedString) obj).value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		// Gives the secret in plain text; anything that prints it must redact it first.
		return value;
	}
}
