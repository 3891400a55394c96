/*
 * Holds one column's name, type, scale, primary-key flag and nullability, filled in through a
 * mutable Builder whose build() copies every field into a new Column. Equality and the hash code
 * cover all five fields, so two columns that differ only in scale or nullability are not equal,
 * while toString shows only the name and type.
 */
package oracle.dbtools.rest.schema.metadata;

import java.util.Objects;

/**
 * A column of an enabled object.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class Column {

	Column(Builder b) {
		this.name = b.name;
		this.type = b.type;
		this.primaryKey = b.primaryKey;
		this.scale = b.scale;
		this.nullable = b.nullable;
	}

	public static Builder getBuilder() {
		return new Builder();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Column)) {
			return false;
		}
		Column other = (Column) obj;
		// Objects.equals lets a null name or type match only another null; the three primitive
		// fields are compared with ==.
		return Objects.equals(name, other.name) && Objects.equals(type, other.type) && primaryKey == other.primaryKey
				&& scale == other.scale && nullable == other.nullable;
	}

	public String getName() {
		return name;
	}

	public int getScale() {
		return scale;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal columns always hash alike.
		return Objects.hash(name, type, primaryKey, scale, nullable);
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	@Override
	public String toString() {
		return "Column [" + name + ", " + type + "]";
	}

	/**
	 * Fields never set build as null, false or 0; a builder can be reused, and each build() takes
	 * its values as they stand at that moment.
	 */
	public static class Builder {

		public Column build() {
			return new Column(this);
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder nullable(boolean nullable) {
			this.nullable = nullable;
			return this;
		}

		public Builder primaryKey(boolean primaryKey) {
			this.primaryKey = primaryKey;
			return this;
		}

		public Builder scale(int scale) {
			this.scale = scale;
			return this;
		}

		public Builder type(String type) {
			this.type = type;
			return this;
		}

		private String name;
		private boolean nullable;
		private boolean primaryKey;
		private int scale;
		private String type;
	}

	private final String name;
	private final boolean nullable;
	private final boolean primaryKey;
	private final int scale;
	private final String type;
}
