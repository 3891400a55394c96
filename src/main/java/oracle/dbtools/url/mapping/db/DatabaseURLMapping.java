package oracle.dbtools.url.mapping.db;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A {@link URLMapping} whose requests are served by a database: a pool, and possibly a schema in
 * it.
 */
public interface DatabaseURLMapping extends URLMapping {

	/**
	 * The mapping of a path prefix below this mapping: a pluggable database, or a schema alias.
	 * 
	 * @param prefix the path prefix
	 * @return the mapping of the prefix, null if the prefix names nothing
	 */
	public DatabaseURLMapping child(String prefix);

	/**
	 * @return the identifier of the database of this mapping
	 */
	public DataSourceIdentifier id();

	/**
	 * Returns a builder that starts from this mapping. A child mapping then differs only in what
	 * is set on it, as in modify().mapper(m).target(t).build().
	 */
	public Builder modify();

	/**
	 * @param request the request
	 * @return this mapping as it serves the request
	 */
	public DatabaseURLMapping normalize(ServletRequest request);

	/**
	 * @return this mapping with the type of its schema determined, null if it can't be
	 */
	public DatabaseURLMapping resolveSchemaType();

	/**
	 * @return the database of this mapping
	 */
	public DataSourceTarget target();

	/**
	 * Setters return the builder, so calls can be chained before build().
	 */
	public interface Builder {

		public DatabaseURLMapping build();

		public Builder mapper(RequestMapper mapper);

		/**
		 * The schema is the target of the mapping, with its metadata.
		 * 
		 * @param schema the schema
		 * @return this builder
		 */
		public Builder schema(SchemaTarget schema);

		/**
		 * Replaces the database the mapping is served by. It is used for pluggable databases and
		 * for gateway pools.
		 */
		public Builder target(DataSourceTarget target);
	}
}
