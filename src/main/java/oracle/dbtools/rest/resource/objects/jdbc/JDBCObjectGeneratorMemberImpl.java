/*
 * Holds one member of a generated object: its name, alias, Java class and optional database data
 * type. Members are created only through the builder, whose build() resolves the class. An
 * explicit class wins, else Object when a data type is set, else String. modify() copies the
 * values into a new builder so a changed member can be built from an existing one.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Objects;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * <em>Immutable</em> {@link JDBCObjectGeneratorMember}. A member typed by a database data type is
 * of the class {@link Object} unless a class is also given; an untyped member is text.
 */
class JDBCObjectGeneratorMemberImpl implements JDBCObjectGeneratorMember {

	private JDBCObjectGeneratorMemberImpl(String name, String aliasing, Class<?> type, DataType datatype) {
		this.name = name;
		this.aliasing = aliasing;
		this.type = type;
		this.datatype = datatype;
	}

	static JDBCObjectGeneratorMember.Builder builder() {
		return new Builder();
	}

	@Override
	public String aliasing() {
		return aliasing;
	}

	@Override
	public DataType datatype() {
		return datatype;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JDBCObjectGeneratorMemberImpl)) {
			return false;
		}
		JDBCObjectGeneratorMemberImpl other = (JDBCObjectGeneratorMemberImpl) obj;
		return Objects.equals(name, other.name) && Objects.equals(aliasing, other.aliasing)
				&& Objects.equals(type, other.type) && Objects.equals(datatype, other.datatype);
	}

	@Override
	public int hashCode() {
		// datatype is left out of the hash. This still agrees with equals, because equal members
		// also have equal name, aliasing and type.
		return Objects.hash(name, aliasing, type);
	}

	@Override
	public JDBCObjectGeneratorMember.Builder modify() {
		// The class is copied as build resolved it, so later setting or clearing the data type on
		// this builder does not switch it between Object and String.
		return new Builder().name(name).aliasing(aliasing).type(type).type(datatype);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String toString() {
		// Shows the data type's own string when one is set, else the Java class.
		return "[" + name + ", " + (datatype == null ? type : datatype.getDataTypeString()) + "]";
	}

	@Override
	public String toString(AliasProvider context) {
		// Uses the alias the context gives this member in place of its name.
		return "[" + context.getAlias(this) + ", " + (datatype == null ? type : datatype.getDataTypeString()) + "]";
	}

	@Override
	public Class<?> type() {
		return type;
	}

	private static final class Builder implements JDBCObjectGeneratorMember.Builder {

		@Override
		public JDBCObjectGeneratorMember.Builder aliasing(String aliasing) {
			this.aliasing = aliasing;
			return this;
		}

		@Override
		public JDBCObjectGeneratorMember build() {
			// For example, a member given only a DataType becomes Object, one given neither a
			// class nor a data type becomes String, and one given String.class with a DataType
			// stays String.
			return new JDBCObjectGeneratorMemberImpl(name, aliasing,
					type == null ? (datatype == null ? String.class : Object.class) : type, datatype);
		}

		@Override
		public JDBCObjectGeneratorMember.Builder name(String name) {
			this.name = name;
			return this;
		}

		@Override
		public JDBCObjectGeneratorMember.Builder type(Class<?> type) {
			this.type = type;
			return this;
		}

		@Override
		public JDBCObjectGeneratorMember.Builder type(DataType datatype) {
			this.datatype = datatype;
			return this;
		}

		private String aliasing;
		private DataType datatype;
		private String name;
		private Class<?> type;
	}

	private final String aliasing;
	private final DataType datatype;
	private final String name;
	private final Class<?> type;
}
