/*
 * A database tenant mapping backed by a JDBC pool URL mapping, carrying an optional tenant
 * identifier; a null tenant becomes empty.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

public class JDBCTenantMapping extends DatabaseTenantMapping implements TenantMapping {

	private final Optional<TenantIdentifier> tenant;

	JDBCTenantMapping(Log log, TenantIdentifier tenant, JDBCPoolURLMapping mapping, boolean root,
			TenantMappingCacheFactory cacheFactory) {
		super(log, mapping, root, cacheFactory);
		this.tenant = Optional.ofNullable(tenant);
	}

	public Optional<TenantIdentifier> tenant() {
		return tenant;
	}

	@Override
	public String toString() {
		// Falls back step by step: the class name when there is no mapping, the mapping alone when
		// there is no target, and otherwise the mapping, an arrow and the target id.
		if (mapping == null) {
			return "JDBCTenantMapping";
		}
		if (target() == null) {
			return mapping.toString();
		}
		return mapping.toString() + " -> " + target().id();
	}

}
