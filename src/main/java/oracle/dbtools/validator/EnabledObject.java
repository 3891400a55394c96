/*
 * Records one named object together with the column and relation names reported against it, held
 * in hash sets so a repeated name is stored once.
 */
package oracle.dbtools.validator;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class EnabledObject {

	public EnabledObject(String name) {
		this.name = name;
	}

	public void addColumn(String column) {
		columns.add(column);
	}

	public void addRelation(String relation) {
		relations.add(relation);
	}

	/**
	 * Compares name, columns and relations, so two objects with the same name but different
	 * columns are not equal. Because the sets are mutable, adding a column after storing the
	 * object in a hash-based collection changes its hash code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnabledObject other = (EnabledObject) obj;
		return Objects.equals(columns, other.columns) && Objects.equals(name, other.name)
				&& Objects.equals(relations, other.relations);
	}

	/**
	 * Returns the live set, so changes made through it affect this object.
	 */
	public Set<String> getColumns() {
		return columns;
	}

	public String getName() {
		return name;
	}

	public Set<String> getRelations() {
		return relations;
	}

	@Override
	public int hashCode() {
		return Objects.hash(columns, name, relations);
	}

	/**
	 * For example, name EMP with only column SAL gives "[ name= EMP, columns = [SAL] ]"; empty
	 * sets are left out.
	 */
	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder();
		toString.append("[ name= " + name);
		if (!columns.isEmpty()) {
			toString.append(", columns = " + columns);
		}
		if (!relations.isEmpty()) {
			toString.append(", relations = " + relations);
		}
		toString.append(" ]");
		return toString.toString();
	}

	private final Set<String> columns = new HashSet<>();
	private final String name;
	private final Set<String> relations = new HashSet<>();
}
