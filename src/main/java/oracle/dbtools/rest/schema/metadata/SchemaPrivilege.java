package oracle.dbtools.rest.schema.metadata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A privilege of the schema: the patterns it protects and the roles that hold it.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class SchemaPrivilege {

	SchemaPrivilege(Builder b) {
		this.id = b.id;
		this.name = b.name;
		// Each build copies the builder's sets, so patterns or roles added to the builder later
		// never reach a privilege already built. The copies keep the order in which values were
		// added.
		this.patterns = Collections.unmodifiableSet(new LinkedHashSet<>(b.patterns));
		this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(b.roles));
	}

	public static Builder getBuilder() {
		return new Builder();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Set<String> getPatterns() {
		return patterns;
	}

	public Set<String> getRoles() {
		return roles;
	}

	/**
	 * Patterns and roles are added to those already given; a null is skipped.
	 */
	public static class Builder {

		/**
		 * A builder may be built more than once. Each result holds its own copies of the sets.
		 */
		public SchemaPrivilege build() {
			return new SchemaPrivilege(this);
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder pattern(String pattern) {
			if (pattern != null) {
				patterns.add(pattern);
			}
			return this;
		}

		public Builder role(String role) {
			if (role != null) {
				roles.add(role);
			}
			return this;
		}

		private String id;
		private String name;
		/**
		 * Insertion order is kept, and a value added twice is stored once.
		 */
		private final Set<String> patterns = new LinkedHashSet<>();
		private final Set<String> roles = new LinkedHashSet<>();
	}

	private final String id;
	private final String name;
	private final Set<String> patterns;
	private final Set<String> roles;
}
