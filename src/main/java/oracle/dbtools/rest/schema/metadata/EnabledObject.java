/*
 * Describes a table or view exposed as a web service object: its columns, its outgoing relations
 * and the grants that guard it. Instances are assembled through the nested Builder, and modify()
 * turns an existing object back into a Builder that holds copies of its column and relation sets.
 * Access checks go through ObjectGrants: an object with no privileges is open to every caller, and
 * otherwise a caller needs at least one matching role or scope. getRelations narrows the relations
 * to those whose target ID is in a given set of enabled object IDs.
 */
package oracle.dbtools.rest.schema.metadata;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class EnabledObject  {
	
	public enum ObjectType  {TABLE, VIEW};
	
	private final Set<Column> columns;
	private final String id;
	private final String objectName;
	private final String basePath;
	private final ObjectType objectType;
	private final Set<Relation> relations;
	private final ObjectGrants objectGrants;
	
	EnabledObject(String id, String objectName, String basePath, Set<Column> columns, ObjectType type, Set<Relation> relations, ObjectGrants objectGrants) {
		this.id = id;
		this.objectName = objectName;
		this.basePath = basePath;
		this.columns = columns;
		this.objectType = type;
		this.relations = relations;
		this.objectGrants = objectGrants;
	}

	public boolean containsColumn(String attributeName) {
		return getColumn(attributeName)!=null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnabledObject other = (EnabledObject) obj;
		return Objects.equals(basePath, other.basePath) && Objects.equals(columns, other.columns)
				&& Objects.equals(id, other.id) && Objects.equals(objectGrants, other.objectGrants)
				&& Objects.equals(objectName, other.objectName) && objectType == other.objectType
				&& Objects.equals(relations, other.relations);
	}

	/**
	 * The lookup upper-cases the argument and compares it exactly with each stored name. A lookup
	 * of "ename" finds a column named "ENAME" but never one stored as "Ename". If several columns
	 * share the name, any one of them may come back, and if none matches the result is null.
	 */
	public Column getColumn(String columneName) {
		String columnNameUpperCase = columneName.toUpperCase();
		return columns.stream()
								.filter(column -> columnNameUpperCase.equals(column.getName()))
								.findAny().orElse(null);
	}


	public ObjectGrants getObjectGrants() {
		return objectGrants;
	}
	
	public Set<Column> getColumns() {
		return columns;
	}

	public String getID() {
		return this.id;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public String getBasePath() {
		return this.basePath;
	}
	
	public ObjectType getObjectType() {
		return this.objectType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(basePath, columns, id, objectGrants, objectName, objectType, relations);
	}
	
	/**
	 * Columns and relations are copied into new sets, so changes made through the builder leave
	 * this object's sets alone. The grants object is passed by reference.
	 */
	public Builder modify() {
		return new Builder().columns(new HashSet<>(columns))
										.type(objectType)
										.objectName(objectName)
										.id(id)
										.basePath(basePath)
										.relations(new HashSet<>(relations))
										.grants(objectGrants);
	}

	/**
	 * The result depends only on privileges, because ObjectGrants.isEmpty ignores roles. Grants
	 * that hold roles but no privileges leave the object unprotected.
	 */
	public boolean isProtected() {
		return !objectGrants.isEmpty();
	}
	
	/**
	 * The checks run in this order. An unprotected object, or a protected one whose grants have no
	 * roles, admits anyone, even with null roles. Only after that does null deny access, and
	 * otherwise a single shared role is enough.
	 */
	public boolean canAccessWithRoles(Iterable<String> roles) {
		if (!isProtected()) {
			return true;
		}
		Set<String> objectRoles = objectGrants.getRoles();
		if (objectRoles.isEmpty()) {
			return true;
		}
		if (roles == null) {
			return false;
		}
		return canAccess(objectRoles, roles);
	}

	public boolean canAccessWithScopes(Iterable<String> scopes) {
		if (!isProtected()) {
			return true;
		}
		Set<String> objectPrivileges = objectGrants.getPrivileges();
		return canAccess(objectPrivileges, scopes);
	}

	/**
	 * Returns true on the first entitlement found in the grant set. An empty entitlement list
	 * gives false.
	 */
	private boolean canAccess(Set<String> objectGrants, Iterable<String> userEntitlements) {
		for (String userGrant : userEntitlements) {
			if (objectGrants.contains(userGrant)) {
				return true;
			}
		}
		return false;
	}

	protected Set<Relation> getRelations(Set<String> enabledObjects) {
		return relations.stream().filter(relation->  enabledObjects.contains(relation.getRelationObjectID())).collect(Collectors.toSet());
	}
	
	public static Builder getBuilder() {
		return new Builder();
	}

	/**
	 * The builder starts with empty column and relation sets and with grants that have no entries,
	 * so an object built without grants() is unprotected. build() hands over the builder's own
	 * sets, so calling addColumn or addRelation after build also changes the built object.
	 */
	public static class Builder {

		private Set<Column> columns = new HashSet<>();
		private String id;
		private String objectName;
		private String basePath;
		private Set<Relation> relations = new HashSet<>();
		private ObjectGrants objectGrants = ObjectGrants.getBuilder().build();
		private ObjectType type;

		Builder() {
			
		}

		public Builder addColumn(Column columns) {
			this.columns.add(columns);
			return this;
		}

		public Builder addRelation(Relation relation) {
			this.relations.add(relation);
			return this;
		}
		
		public EnabledObject build() {
			return new EnabledObject(this.id, this.objectName, this.basePath, this.columns, this.type, this.relations, objectGrants);
		}

		public Builder columns(Set<Column> columns) {
			this.columns = columns;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder objectName(String objectName) {
			this.objectName = objectName;
			return this;
		}

		public Builder basePath(String basePath) {
			this.basePath = basePath;
			return this;
		}

		public Builder relations(Set<Relation> relations) {
			this.relations = relations;
			return this;
		}
		
		public Builder grants(ObjectGrants objectGrants) {
			this.objectGrants = objectGrants;
			return this;
		}

		public Builder type(ObjectType type) {
			this.type = type;
			return this;
		}
		
	}
}
