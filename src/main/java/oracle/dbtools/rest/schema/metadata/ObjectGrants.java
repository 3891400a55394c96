/*
 * Holds the privilege and role names attached to an enabled object. Instances are built through
 * the nested Builder and read by EnabledObject's access checks.
 */
package oracle.dbtools.rest.schema.metadata;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ObjectGrants {

	private final Set<String> roles;
	private final Set<String> privileges;
	
	ObjectGrants(Set<String> privileges, Set<String> roles) {
		this.privileges = privileges;
		this.roles = roles;
	}

	@Override
	public int hashCode() {
		return Objects.hash(privileges, roles);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectGrants other = (ObjectGrants) obj;
		return Objects.equals(privileges, other.privileges) && Objects.equals(roles, other.roles);
	}

	public Set<String> getRoles() {
		return roles;
	}
	
	public Set<String> getPrivileges() {
		return privileges;
	}
	
	/**
	 * Only privileges are checked. Grants that hold roles alone count as empty, and EnabledObject
	 * treats them as unprotected.
	 */
	public boolean isEmpty() {
		return privileges.isEmpty();
	}

	public static Builder getBuilder() {
		return new Builder();
	}
	
	/**
	 * Names are collected into sets, so duplicates collapse, and roles(Set) adds to any roles
	 * already given rather than replacing them. build() passes these same sets, so later calls on
	 * the builder also change the built grants.
	 */
	public static class Builder {

		private final Set<String> privileges = new HashSet<>();
		private final Set<String> roles = new HashSet<>();
		
		Builder() {
		}
		
		public Builder role(String role) {
			this.roles.add(role);
			return this;
		}
		
		public Builder roles(Set<String> roles) {
			this.roles.addAll(roles);
			return this;
		}
		
		public Builder privilege(String privilege) {
			this.privileges.add(privilege);
			return this;
		}
		
		public ObjectGrants build() {
			return new ObjectGrants(privileges, roles);
		}
		
	}
}
