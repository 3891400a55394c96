/*
 * A database mapping whose target is a pool or a schema in it, made through its Builder. The
 * builder starts with a mapper that matches any path, and modify() starts a new builder from this
 * mapping's mapper and target.
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A {@link DatabaseURLMapping} of a database pool, or of a schema in it.
 */
public class DatabaseURLMappingImpl extends DatabaseURLMappingBase {

	DatabaseURLMappingImpl(DatabaseURLMappingDependencies deps, RequestMapper mapper, DataSourceTarget target, SchemaTarget schema) {
		super(deps, mapper, target, schema);
	}

	@Override
	public DataSourceIdentifier id() {
		return target.id();
	}

	@Override
	public Builder modify() {
		// Passing the target through target() also sets the schema again when the target is a
		// SchemaTarget, so the copy keeps its schema.
		return new Builder(deps).mapper(mapper()).target(target);
	}

	@Override
	public DataSourceTarget target() {
		return target;
	}

	@Override
	public String toString() {
		return mapper() + " -> " + target.id();
	}

	/**
	 * The target of the mapping is the one given last: a schema is a target too.
	 */
	public static class Builder extends DatabaseURLMappingBase.BuilderBase {
		private final DatabaseURLMappingDependencies deps;
		private DataSourceTarget target;

		Builder(DatabaseURLMappingDependencies deps) {
			this.deps = deps;
			// Any path is matched until a caller sets another mapper.
			super.mapper(deps.requestMappers.anyPath());
		}

		@Override
		public DatabaseURLMappingImpl build() {
			return new DatabaseURLMappingImpl(deps, mapper(), target, schema());
		}

		@Override
		public Builder mapper(RequestMapper mapper) {
			super.mapper(mapper);
			return this;
		}

		@Override
		public Builder schema(SchemaTarget schema) {
			super.schema(schema);
			this.target = schema;
			return this;
		}

		@Override
		public Builder target(DataSourceTarget target) {
			// Target and schema stay in step: schema(s) then target(pool) leaves target pool and
			// schema null, while target(s) for a SchemaTarget s sets both to s.
			super.schema(target instanceof SchemaTarget ? (SchemaTarget) target : null);
			this.target = target;
			return this;
		}
	}
}
