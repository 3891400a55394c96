/*
 * Holds the object-level description of a generated database resource: the object's name, its type
 * and an optional alias, on top of the resource metadata. Instances are immutable and are made
 * through the self-typed Builder, which starts as a TABLE with no name or alias. modify() returns
 * a builder preloaded with the current values. equals and hashCode cover these three fields plus
 * the parent's state. The duality-view subclass replaces the statement generator returned here.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.rest.resource.generator.json.JDBCResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectStatementGenerator;

public class JDBCObjectGeneratorMetadata extends JDBCResourceGeneratorMetadata {

	/*
	 * Public interface functions
	 */

	public String alias() {
		// Falls back to the object name when no alias is set; when both are null the result is
		// null.
		return aliasing != null ? aliasing : objectName;
	}

	public String aliasing() {
		return aliasing;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj)) {
			return false;
		}
		JDBCObjectGeneratorMetadata other = (JDBCObjectGeneratorMetadata)obj;
		// Each field is compared null-safely: two nulls are equal, and null against non-null is
		// not.
		if (aliasing == null) {
			if (other.aliasing != null) {
				return false;
			}
		} else if (!aliasing.equals(other.aliasing)) {
			return false;
		}
		if (objectName == null) {
			if (other.objectName != null) {
				return false;
			}
		} else if (!objectName.equals(other.objectName)) {
			return false;
		}
		if (objectType == null) {
			if (other.objectType != null) {
				return false;
			}
		} else if (!objectType.equals(other.objectType)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (objectType == null ? 0 : objectType.hashCode());
		result = prime * result + (objectName == null ? 0 : objectName.hashCode());
		result = prime * result + (aliasing == null ? 0 : aliasing.hashCode());
		result = prime * result + super.hashCode();
		return result;
	}

	/**
	 * Base objects expose no members.
	 */
	public Iterable<? extends JDBCObjectGeneratorMember> members() {
		return Immutables.sets().empty();
	}

	@Override
	public Builder<?> modify() {
		// Copies name, type and alias through the most specific factory overload.
		return builderForObject(this);
	}

	public String objectName() {
		return objectName;
	}

	public ObjectStatementGenerator objectStatementGenerator() {
		return ObjectGenericStatements.INSTANCE;
	}

	public JDBCObjectType objectType() {
		return objectType;
	}

	/*
	 * Protected Constructor
	 */

	protected JDBCObjectGeneratorMetadata(Builder<? extends Builder<?>> builder) {
		super(builder);

		objectName = builder.objectName;
		objectType = builder.objectType;
		aliasing = builder.aliasing;
	}

	/*
	 * Protected functions
	 */

	@Override
	protected StringBuilder toStringDebug(StringBuilder sb) {
		return super.toStringDebug(sb).append(", objectType=").append(objectType).append(", objectName=")
				.append(objectName).append(", aliasing=").append(aliasing);
	}

	/*
	 * Public classes
	 */

	public static class Builder<T extends Builder<T>> extends JDBCResourceGeneratorMetadata.Builder<T> {
		protected Builder() {
			super();
		}

		/**
		 * Builds from plain resource metadata, leaving name and alias null and the type TABLE.
		 */
		protected Builder(JDBCResourceGeneratorMetadata metadata) {
			super(metadata);
		}

		protected Builder(JDBCObjectGeneratorMetadata metadata) {
			super(metadata);

			// Field initializers run right after super() returns, so these assignments replace the
			// defaults.
			this.aliasing = metadata.aliasing();
			this.objectName = metadata.objectName();
			this.objectType = metadata.objectType();
		}

		public T aliasing(final String aliasing) {
			this.aliasing = aliasing;

			// The unchecked cast to the self type lets subclass builders chain calls without
			// casting.
			return (T) this;
		}

		@Override
		public JDBCObjectGeneratorMetadata build() {
			return new JDBCObjectGeneratorMetadata(this);
		}

		public T objectName(final String objectName) {
			this.objectName = objectName;

			return (T) this;
		}

		public T objectType(final JDBCObjectType objectType) {
			this.objectType = objectType;

			return (T) this;
		}

		private String aliasing = null;
		private String objectName = null;
		/**
		 * Default type for a new builder; the duality-view builder overwrites it in its
		 * constructors.
		 */
		private JDBCObjectType objectType = JDBCObjectType.TABLE;
	}
	
    /*
     * Factory functions
     */

	public static <T extends Builder<T>> T builderForObject() {
		return (T) new Builder<>();
	}

	/**
	 * The overload is picked by static argument type, so object metadata typed only as resource
	 * metadata loses its name, type and alias here.
	 */
	public static <T extends Builder<T>> T builderForObject(JDBCResourceGeneratorMetadata metadata) {
		return (T) new Builder<>(metadata);
	}

	public static <T extends Builder<T>> T builderForObject(JDBCObjectGeneratorMetadata metadata) {
		return (T) new Builder<>(metadata);
	}

	/*
	 * Attributes
	 */

	private final String aliasing;
	private final String objectName;
	private final JDBCObjectType objectType;
}
