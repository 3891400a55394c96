/*
 * Identifies a host by its name, lowercased in the root locale so that names differing only in
 * case are equal and hash alike. A null name is kept as the empty name.
 */
package oracle.dbtools.http.remote.validate;

import java.util.Locale;
import java.util.Objects;

/**
 * A host by its name, in any case.
 */
public final class RemoteHost implements RemoteHostIdentifier {

	public RemoteHost(String serverName) {
		this.serverName = serverName == null ? "" : serverName.toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RemoteHost && serverName.equals(((RemoteHost) obj).serverName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(serverName);
	}

	@Override
	public String toString() {
		return serverName;
	}

	private final String serverName;
}
