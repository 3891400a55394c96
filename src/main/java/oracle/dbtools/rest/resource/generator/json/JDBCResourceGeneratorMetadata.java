package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Adds to the resource generator metadata how the rows of a query become items: which columns are
 * the key of an item, which are left out, and whether the items are described by metadata.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class JDBCResourceGeneratorMetadata extends ResourceGeneratorMetadata {

	/**
	 * The set builders are built once here, so this instance's key and ignored columns are fixed;
	 * includeKeyFields is true unless the builder turned it off.
	 */
	protected JDBCResourceGeneratorMetadata(Builder<? extends Builder<?>> builder) {
		super(builder);
		this.hasMetadata = builder.hasMetadata;
		this.ignoredFields = builder.ignoredFields.build();
		this.includeKeyFields = builder.includeKeyFields;
		this.keyFields = builder.keyFields.build();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		JDBCResourceGeneratorMetadata other = (JDBCResourceGeneratorMetadata) obj;
		return hasMetadata == other.hasMetadata && includeKeyFields == other.includeKeyFields
				&& ignoredFields.equals(other.ignoredFields) && keyFields.equals(other.keyFields);
	}

	/**
	 * Uses the same four fields as equals, on top of the base hash, so equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (hasMetadata ? 1231 : 1237);
		result = prime * result + (includeKeyFields ? 1231 : 1237);
		result = prime * result + ignoredFields.hashCode();
		result = prime * result + keyFields.hashCode();
		return result;
	}

	/**
	 * @return true when the items are described by metadata
	 */
	public boolean hasMetadata() {
		return hasMetadata;
	}

	/**
	 * @return the columns left out of the items
	 */
	public Set<String> ignoredFields() {
		return ignoredFields;
	}

	/**
	 * @return true when the key columns are among the properties of the items
	 */
	public boolean includeKeyFields() {
		return includeKeyFields;
	}

	/**
	 * @return the key columns of the items, in key order
	 */
	public Set<String> keyFields() {
		return keyFields;
	}

	@Override
	public Builder<?> modify() {
		// The new builder starts from this instance's values; because its set methods add, calling
		// keyFields on it extends the existing key columns rather than replacing them.
		return new Builder<>(this);
	}

	@Override
	protected StringBuilder toStringDebug(StringBuilder sb) {
		return super.toStringDebug(sb).append(", hasMetadata=").append(hasMetadata).append(", keyFields=")
				.append(keyFields).append(", ignoredFields=").append(ignoredFields).append(", includeKeyFields=")
				.append(includeKeyFields);
	}

	/**
	 * Not thread-safe. Key and ignored fields are added to those already given.
	 */
	public static class Builder<T extends Builder<T>> extends ResourceGeneratorMetadata.Builder<T> {

		protected Builder() {
			super();
		}

		/**
		 * Only the base values are copied; this class's fields keep their defaults: no metadata,
		 * key fields included, no key or ignored columns.
		 */
		protected Builder(ResourceGeneratorMetadata metadata) {
			super(metadata);
		}

		protected Builder(JDBCResourceGeneratorMetadata metadata) {
			super(metadata);
			this.hasMetadata = metadata.hasMetadata();
			this.ignoredFields.add(metadata.ignoredFields());
			this.includeKeyFields = metadata.includeKeyFields();
			this.keyFields.add(metadata.keyFields());
		}

		@Override
		public JDBCResourceGeneratorMetadata build() {
			return new JDBCResourceGeneratorMetadata(this);
		}

		@SuppressWarnings("unchecked")
		public T hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T ignoredFields(Iterable<String> ignoredFields) {
			this.ignoredFields.add(ignoredFields);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T keyFields(Iterable<String> keyFields) {
			// Appends to the key columns given so far; there is no way to remove one.
			this.keyFields.add(keyFields);
			return (T) this;
		}

		private boolean hasMetadata;
		private final ImmutableSet.Builder<String> ignoredFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
	}

	private final boolean hasMetadata;
	private final Set<String> ignoredFields;
	private final boolean includeKeyFields;
	private final Set<String> keyFields;
}
