/*
 * Describes one column pair of a foreign key, built through a Builder that copies its three fields
 * into an unchanging value. References are ordered by their position in the key alone, so sorting
 * a key's references puts them in key column order.
 */
package oracle.dbtools.rest.schema.metadata;

import java.util.Objects;

/**
 * One column of a foreign key: the column and the column of the related object it refers to, and
 * its position within the key, by which references are ordered.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class RelationReference implements Comparable<RelationReference> {

	RelationReference(Builder b) {
		this.columnName = b.columnName;
		this.relationColumnName = b.relationColumnName;
		this.order = b.order;
	}

	public static Builder getBuilder() {
		return new Builder();
	}

	@Override
	public int compareTo(RelationReference other) {
		// Only the position is compared, so two references with the same order but different
		// column names compare as 0 while equals returns false; compareTo is not consistent with
		// equals. Example: references with orders 2 and 1 sort as 1, 2.
		return Integer.compare(order, other.order);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RelationReference)) {
			return false;
		}
		RelationReference other = (RelationReference) obj;
		return Objects.equals(columnName, other.columnName)
				&& Objects.equals(relationColumnName, other.relationColumnName) && order == other.order;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getOrder() {
		return order;
	}

	public String getRelationColumnName() {
		return relationColumnName;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, keeping equal references in the same hash
		// bucket.
		return Objects.hash(columnName, relationColumnName, order);
	}

	/**
	 * An order never set builds as 0 and names never set build as null.
	 */
	public static class Builder {

		public RelationReference build() {
			return new RelationReference(this);
		}

		public Builder columnName(String columnName) {
			this.columnName = columnName;
			return this;
		}

		public Builder order(int order) {
			this.order = order;
			return this;
		}

		public Builder relationColumnName(String relationColumnName) {
			this.relationColumnName = relationColumnName;
			return this;
		}

		private String columnName;
		private int order;
		private String relationColumnName;
	}

	private final String columnName;
	private final int order;
	private final String relationColumnName;
}
