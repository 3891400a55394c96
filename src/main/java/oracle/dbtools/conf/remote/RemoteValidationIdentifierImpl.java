package oracle.dbtools.conf.remote;

import java.util.Objects;

/**
 * What the remote validation of requests is kept by, for example the application a request is
 * for.
 */
public final class RemoteValidationIdentifierImpl {

	/**
	 * @param identifier the text identifying what is validated
	 */
	public RemoteValidationIdentifierImpl(String identifier) {
		// Null is rejected here so that equals and hashCode can use identifier without checking
		// it.
		this.identifier = Objects.requireNonNull(identifier);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal text means equal identifiers, so requests with the same text share one validation.
		return obj instanceof RemoteValidationIdentifierImpl && identifier.equals(((RemoteValidationIdentifierImpl) obj).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public String toString() {
		return identifier;
	}

	private final String identifier;
}
