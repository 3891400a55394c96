package oracle.dbtools.apex.security;

import java.util.Objects;

/**
 * The key of a validation result in the {@link ValidatedProceduresCache}: the location of the
 * request without its parameters, the resolved name of the procedure and the PL/SQL version.
 */
public class ValidateProcedureRequest {

	public ValidateProcedureRequest(String location, String resolvedName, String plsqlVersion) {
		this.location = location;
		this.resolvedName = resolvedName;
		this.plsqlVersion = plsqlVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ValidateProcedureRequest)) {
			return false;
		}
		ValidateProcedureRequest other = (ValidateProcedureRequest) obj;
		// All three fields take part and any may be null, so two requests that differ only in
		// PL/SQL version are separate cache keys.
		return Objects.equals(location, other.location) && Objects.equals(resolvedName, other.resolvedName)
				&& Objects.equals(plsqlVersion, other.plsqlVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, resolvedName, plsqlVersion);
	}

	@Override
	public String toString() {
		// plsqlVersion is left out, so two unequal keys can print the same text.
		return resolvedName + " at " + location;
	}

	private final String location;
	private final String plsqlVersion;
	private final String resolvedName;
}
