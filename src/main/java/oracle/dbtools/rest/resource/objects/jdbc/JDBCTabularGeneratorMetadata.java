/*
 * Holds immutable metadata for a table or view: its column set, key and non-key splits, column
 * aliases and an optional parsed filter. A self-typed Builder collects columns and raw JSON filter
 * text, and the constructor freezes them, splits the columns by the inherited key field names,
 * generates an alias map and parses the filter. Column wraps a generic member with virtual and
 * generated-identity flags, and its equality and hash use the name alone. modify() on either type
 * returns a builder preloaded with the current state, so changes go through a rebuild.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.oracle.sql.XMLTYPE;

/**
 * Abstraction of table or view metadata
 */
public class JDBCTabularGeneratorMetadata extends JDBCObjectGeneratorMetadata {
	/**
	 * The chained setters of the returned builder return the caller's inferred type T, through an
	 * unchecked cast.
	 */
	public static <T extends JDBCTabularGeneratorMetadata.Builder<T>> T builderForTabular() {
		return (T) new JDBCTabularGeneratorMetadata.Builder();
	}

	/**
	 * Copies only the inherited settings; the builder starts with no columns and no filter text.
	 */
	public static <T extends JDBCTabularGeneratorMetadata.Builder<T>> T builderForTabular(JDBCObjectGeneratorMetadata metadata) {
		return (T) new JDBCTabularGeneratorMetadata.Builder(metadata);
	}

	/**
	 * Also copies the columns and the JSON filter text taken back from the parsed query, so the
	 * rebuilt instance parses it again.
	 */
	public static <T extends JDBCTabularGeneratorMetadata.Builder<T>> T builderForTabular(JDBCTabularGeneratorMetadata metadata) {
		return (T) new JDBCTabularGeneratorMetadata.Builder(metadata);
	}

	public static Column.Builder columnBuilder() {
		return Column.builder();
	}

	public static class Builder<T extends JDBCTabularGeneratorMetadata.Builder<T>> extends JDBCObjectGeneratorMetadata.Builder<T> {
		/**
		 * Column equality compares names only, so this set treats two columns with the same name
		 * as the same entry.
		 */
		private final ImmutableSet.Builder<Column> columns = Immutables.sets().builder();
		private String jsonFilters = null;

		protected Builder() {
			super();
		}

		protected Builder(JDBCObjectGeneratorMetadata metadata) {
			super(metadata);
		}

		protected Builder(JDBCTabularGeneratorMetadata metadata) {
			super(metadata);
			columns(metadata.columns());
			// The filter text is null when the source has no parsed filter, and then the rebuilt
			// instance has none either.
			jsonFilters = metadata.filterSQLQuery() != null? metadata.filterSQLQuery().jsonFilters():null;
		}

		/**
		 * @return {@link JDBCTabularGeneratorMetadata} built from the current builder state
		 */
		@Override
		public JDBCTabularGeneratorMetadata build() {
			return new JDBCTabularGeneratorMetadata(this);
		}

		public T column(Column column) {
			columns.add(column);
			return (T) this;
		}

		@Deprecated
		public T column(String name, Class<?> type) {
			return column(Column.builder().name(name).type(type).build());
		}

		public T columns(Iterable<Column> columns) {
			this.columns.add(columns);
			return (T) this;
		}

		/**
		 * The removal matches any column with the same name, since equals ignores type, alias and
		 * flags; adding afterwards puts the new column's values in its place.
		 */
		public T replaceColumn(Column column) {
			columns.remove(column);
			columns.add(column);
			return (T) this;
		}

		public T jsonFilters(String jsonFilters) {
			this.jsonFilters = jsonFilters;
			return (T)this;
		}

		public String jsonFilters() {
			return jsonFilters;
		}
	}

	public static class Column implements JDBCObjectGeneratorMember {
		public static Column.Builder builder() {
			// A new column starts neither virtual nor a generated identity.
			return new Column.Builder(JDBCObjectGeneratorMemberImpl.builder(), false, false);
		}

		public static class Builder implements JDBCObjectGeneratorMember.Builder {
			/**
			 * The delegate carries the name, alias and type; this builder adds only the two flags.
			 */
			private final JDBCObjectGeneratorMember.Builder member;
			private boolean virtual;
			private boolean generatedIdentity;

			protected Builder(JDBCObjectGeneratorMember.Builder member, boolean virtual, boolean generatedIdentity) {
				super();
				this.member = member;
				this.virtual = virtual;
				this.generatedIdentity = generatedIdentity;
			}

			@Override
			public Column.Builder aliasing(String aliasing) {
				member.aliasing(aliasing);
				return this;
			}

			@Override
			public Column build() {
				// The member is built first and then wrapped with the flags as they stand now.
				return new Column(member.build(), virtual, generatedIdentity);
			}

			@Override
			public Column.Builder name(String name) {
				member.name(name);
				return this;
			}

			@Override
			public Column.Builder type(Class<?> type) {
				member.type(type);
				return this;
			}

			@Override
			public Column.Builder type(DataType datatype) {
				member.type(datatype);
				return this;
			}

			public Column.Builder virtual(boolean virtual) {
				this.virtual = virtual;
				return this;
			}

			public Column.Builder generatedIdentity(boolean generatedIdentity) {
				this.generatedIdentity = generatedIdentity;
				return this;
			}
		}

		private final JDBCObjectGeneratorMember member;

		private final boolean virtual;

		private final boolean generatedIdentity;

		protected Column(JDBCObjectGeneratorMember member, boolean virtual, boolean generatedIdentity) {
			super();
			this.member = member;
			this.virtual = virtual;
			this.generatedIdentity = generatedIdentity;
		}

		@Override
		public String aliasing() {
			return member.aliasing();
		}

		@Override
		public DataType datatype() {
			return member.datatype();
		}

		public boolean virtual() {
			return virtual;
		}

		public boolean generatedIdentity() {
			return generatedIdentity;
		}

		/**
		 * @return true if this column is updatable</br>
		 *         This is currently true if the column is not virtual or is a
		 *         XMLTYPE column;</br>
		 *         and is not a generated identity column</br>
		 */
		@Override
		public boolean updatable() {
			// For example, a virtual XMLTYPE column passes this check and is updatable unless it
			// is a generated identity; a virtual column of any other type is not updatable. An
			// identity column fails below whatever its other settings.
			if (virtual() && !(datatype() instanceof XMLTYPE)) {
				return false;
			}

			if (generatedIdentity()) {
				return false;
			}
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Column other = (Column) obj;
			// Only the name decides equality, so two columns with the same name but different
			// types or flags are equal; a null name equals only another null name.
			if (name() == null) {
				if (other.name() != null)
					return false;
			} else if (!name().equals(other.name()))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Hashes the name alone, to stay consistent with equals.
			result = prime * result + ((name() == null) ? 0 : name().hashCode());
			return result;
		}

		@Override
		public final Builder modify() {
			// Starts from this column's member state and flags, so the result can be edited and
			// rebuilt into a new column.
			return new Column.Builder(member.modify(), virtual, generatedIdentity);
		}

		@Override
		public String name() {
			return member.name();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Column [name=");
			builder.append(name());
			builder.append(", alias=");
			builder.append(aliasing());
			builder.append(", type=");
			builder.append(type());
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Unlike toString(), the alias comes from the given provider instead of the column's own
		 * aliasing, and both flags are printed.
		 */
		public String toString(AliasProvider context) {
			StringBuilder builder = new StringBuilder();
			builder.append("Column [name=");
			builder.append(name());
			builder.append(", alias=");
			builder.append(context.getAlias(this));
			builder.append(", type=");
			builder.append(type());
			builder.append(", virtual=");
			builder.append(virtual());
			builder.append(", generatedIdentity=");
			builder.append(generatedIdentity());
			builder.append("]");
			return builder.toString();
		}

		@Override
		public Class<?> type() {
			return member.type();
		}
	}

	private final transient FilteredSQLQuery filterSQLQuery;

	/**
	 * Without filter text the result is null; otherwise the shared ClauseBuilderProvider parses
	 * the JSON into a query.
	 */
	protected FilteredSQLQuery buildFilterSQLQuery(JDBCTabularGeneratorMetadata.Builder<?> builder) {
		String jsonFilters = builder.jsonFilters;
		return (jsonFilters !=null? ClauseBuilderProvider.INSTANCE.filterQuery(jsonFilters):null);
	}

	private final Map<String, String> columnAliasing;

	private final Set<Column> columns;

	private final transient Set<Column> keyColumns;

	private final transient Set<Column> nonKeyColumns;

	/**
	 * The super call must come first, because key matching below reads keyFields() from the
	 * inherited state.
	 */
	protected JDBCTabularGeneratorMetadata(Builder<? extends JDBCTabularGeneratorMetadata.Builder<?>> builder) {
		super(builder);
		this.columns = builder.columns.build();
		final ImmutableSet.Builder<Column> keyColumns = Immutables.sets().builder();
		// Key names are matched to columns by exact, case-sensitive name equality, and names with
		// no matching column are skipped. For example, key fields [ID] over columns ID and NAME
		// give keyColumns {ID} and nonKeyColumns {NAME}.
		for (String key : this.keyFields()) {
			for (Column column : this.columns) {
				if (key.equals(column.name())) {
					keyColumns.add(column);
				}
			}
		}
		this.keyColumns = keyColumns.build();
		this.nonKeyColumns = Immutables.sets().builder(columns).remove(this.keyColumns).build();
		// The alias map is generated once from the full column set and read later by getAlias.
		columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columns);
		filterSQLQuery = buildFilterSQLQuery(builder);
	}

	public Map<String, String> columnAliasing() {
		return columnAliasing;
	}

	public Set<Column> columns() {
		return columns;
	}

	@Override
	public boolean editable() {
		// A view with no matched key columns is never editable; other objects, and views that have
		// keys, get the inherited rule.
		if ((JDBCObjectType.VIEW == objectType())
				&& (keyColumns.isEmpty())) {
			return false;
		}

		return super.editable();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The cast relies on super.equals having already rejected objects it does not treat as
		// equal. The filter query and the alias map take no part in equality or in hashCode.
		JDBCTabularGeneratorMetadata other = (JDBCTabularGeneratorMetadata) obj;
		if (columns == null) {
			if (other.columns != null)
				return false;
		} else if (!columns.equals(other.columns))
			return false;
		// The key and non-key sets come from the columns and key fields, but they are compared as
		// well.
		if (keyColumns == null) {
			if (other.keyColumns != null)
				return false;
		} else if (!keyColumns.equals(other.keyColumns))
			return false;
		if (nonKeyColumns == null) {
			if (other.nonKeyColumns != null)
				return false;
		} else if (!nonKeyColumns.equals(other.nonKeyColumns))
			return false;
		return true;
	}

	public FilteredSQLQuery filterSQLQuery() {
		return filterSQLQuery;
	}

	@Override
	public String getAlias(Aliasable aliasable) {
		// Only columns this set contains, by name, get aliases from the local map; any other
		// aliasable goes to the inherited lookup.
		if (aliasable instanceof Column) {
			Column col = (Column) aliasable;
			if (columns.contains(col)) {
				return AliasingGenerator.getAlias(columnAliasing, col.name());
			}
		}
		return super.getAlias(aliasable);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime * result + ((keyColumns == null) ? 0 : keyColumns.hashCode());
		result = prime * result + ((nonKeyColumns == null) ? 0 : nonKeyColumns.hashCode());
		result = prime * result + super.hashCode();
		return result;
	}

	public Set<Column> keyColumns() {
		return keyColumns;
	}

	@Override
	public Iterable<? extends Column> members() {
		return columns();
	}

	@Override
	public Builder<?> modify() {
		// The returned builder carries the columns and the filter text, so build() gives an equal
		// metadata object unless it is changed first.
		return builderForTabular(this);
	}

	public Set<Column> nonKeyColumns() {
		return nonKeyColumns;
	}

	@Override
	protected StringBuilder toStringDebug(StringBuilder sb) {
		// Appends the columns, each rendered with its alias as resolved by this metadata.
		return super.toStringDebug(sb)
				.append("JDBCTableObjectGeneratorMetadataImpl [metadata=")
				.append(", columns=")
				.append(colsToString(columns.iterator()));
	}

	/**
	 * An empty iterator gives "[]"; otherwise the output is "[a, b]", and the loop returns from
	 * inside once the last column has been appended.
	 */
	private String colsToString(Iterator<Column> it) {
		if (!it.hasNext()) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
			Column e = it.next();
			sb.append(e.toString(this));
			if (!it.hasNext()) {
				return sb.append(']').toString();
			}
			sb.append(',').append(' ');
		}
	}
}
