/*
 * Describes a relation from an enabled object to another object under a named constraint, together
 * with the column references it involves. Relations are built through the nested Builder.
 * EnabledObject.getRelations keeps only the relations whose relationObjectID names an enabled
 * object.
 */
package oracle.dbtools.rest.schema.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Relation {

	private final List<RelationReference> references;
	private final String constraintName;
	private final String relationObjectID;
	private final String relationObjectName;
	
	/**
	 * Sorts the given list in place by RelationReference's natural order. As a result, two
	 * relations whose references were added in different orders hold equal lists and compare
	 * equal. The list sorted here is the builder's own list, which this object keeps.
	 */
	Relation(String constraintName, String relationObjectName, List<RelationReference> references, String relationObjectID) {
		Collections.sort(references);
		this.constraintName = constraintName;
		this.references = references;
		this.relationObjectName = relationObjectName;
		this.relationObjectID = relationObjectID;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Relation other = (Relation) obj;
		// The list comparison depends on order, so it is the constructor's sort that makes
		// equality independent of the order in which references were added.
		return Objects.equals(constraintName, other.constraintName) && Objects.equals(references, other.references)
				&& Objects.equals(relationObjectID, other.relationObjectID)
				&& Objects.equals(relationObjectName, other.relationObjectName);
	}

	public String getConstraintName() {
		return constraintName;
	}

	public List<RelationReference> getReferences() {
		return references;
	}

	public String getRelationObjectID() {
		return relationObjectID;
	}

	public String getRelationObjectName() {
		return relationObjectName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(constraintName, references, relationObjectID, relationObjectName);
	}

	public static Builder getBuilder() {
		return new Builder();
	}
	
	public static class Builder {
		private final List<RelationReference> references = new ArrayList<>();
		private String relationObjectID;
		private String relationObjectName;
		private String constraintName;
		
		Builder() {
			
		}
		
		public Builder addReference(RelationReference reference) {
			this.references.add(reference);
			return this;
		}
		
		/**
		 * Passes the builder's reference list to the constructor, which sorts and keeps it.
		 * References added after build therefore also appear in the built relation.
		 */
		public Relation build() {
			return new Relation(this.constraintName, this.relationObjectName, this.references, this.relationObjectID);
		}
		
		public Builder constraintName(String constraintName) {
			this.constraintName = constraintName;
			return this;
		}

		public Builder relationObjectID(String relationObjectID) {
			this.relationObjectID = relationObjectID;
			return this;
		}

		public Builder relationObjectName(String relationObjectName) {
			this.relationObjectName = relationObjectName;
			return this;
		}
	}
}
