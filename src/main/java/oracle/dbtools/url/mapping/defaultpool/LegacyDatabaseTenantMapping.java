/*
 * Routes requests and prefix lookups for a default connection that can combine a public-user
 * mapping with a PL/SQL gateway mapping and file-based mappings. doFilter tries three handlers in
 * order: the PL/SQL gateway when the request matches a PL/SQL call, then a file mapping that
 * matches the request, then the inherited public-user handling. load resolves a prefix against the
 * public-user mapping first and wraps a hit into a new instance that keeps the child's PL/SQL
 * gateway and the same file mappings; otherwise it falls back to the gateway's own lookup.
 */
package oracle.dbtools.url.mapping.defaultpool;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * A decorated {@link DatabaseTenantMapping} used to add in the legacy support for PLSQL middle tier mappings, plus the 
 * {@link FileTenantMappings} implementing chain of {@link DatabaseURLMapping}
 */

public class LegacyDatabaseTenantMapping extends DatabaseTenantMapping {

	public LegacyDatabaseTenantMapping(Log log, DataSourceIdentifier id, DatabaseURLMapping publicUser, DatabaseURLMapping plsqlGateway, FileTenantMappings fileMappings, boolean root, TenantMappingCacheFactory cacheFactory) {
		super(log, id, publicUser, root, cacheFactory);
		// A null gateway leaves plsql null, which turns off both the PL/SQL match in doFilter and
		// the gateway fallback in load.
		this.plsql = plsqlGateway == null ? null : new DatabaseTenantMapping(log, plsqlGateway, root, cacheFactory);
		this.fileMappings = fileMappings;
		this.cacheFactory = cacheFactory;
	}

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean matchesPLSQLMapping = matchesPLSQLMapping(request);
		if(matchesPLSQLMapping) {
			plsql.doFilter(request, response, chain);
		} else {
			// Null file mappings skip straight to the inherited handling; FileTenantMappings
			// passes null when it builds one of these for a single url-mapping entry.
			Optional<DatabaseTenantMapping> fileMapping = fileMappings == null ? Optional.empty() : fileMappings.load(request);
			if(fileMapping.isPresent()) {
				DatabaseTenantMapping fileBasedMapping = fileMapping.get();
				fileBasedMapping.doFilter(request, response, chain);
			} else {
				super.doFilter(request, response, chain);
			}
		}
	}

	@Override
	public Optional<DatabaseTenantMapping> load(String prefix) {
		Optional<DatabaseTenantMapping> tenant = Optional.empty();
		try {

			// first try the basic public user connection
			Optional<DatabaseTenantMapping> childPublicUser = super.load(prefix);

			// if that matched then wrap it together with its PLSQL gateway connection
			if(childPublicUser.isPresent()) {
				DatabaseTenantMapping child = childPublicUser.get();
				DatabaseURLMapping childPlsqlGateway = child.plsql();
				// The wrapper is built with root false and shares this instance's file mappings
				// and cache factory, so a prefix hit keeps the same PL/SQL-first, file-second
				// dispatch in doFilter.
				tenant = Optional.of(new LegacyDatabaseTenantMapping(
						log, 
						child.databaseMapping().id(),
						child.databaseMapping(),                           // add the public user connection mapping
						childPlsqlGateway,								   // add the legacy PLSQL REST connection
						fileMappings, 
						false, 
						cacheFactory));
			}
		} catch (ConnectionPoolConfigurationException e) {
			// The error is logged and swallowed, and tenant stays empty, so the gateway fallback
			// below is still tried.
			log.severe(e);
			log.severe("Unexpected configuration error with pool: " + mapping.id() + " - " + e.getMessage());
		}

		// otherwise fall back to the legacy PLSQL gateway connection
		if(plsql != null && !tenant.isPresent()) {
			try {
				// Reached only when the public-user lookup found nothing or failed; the gateway's
				// result may itself be empty.
				tenant = plsql.load(prefix);
			} catch (ConnectionPoolConfigurationException e) {
				log.severe(e);
				log.severe("Unexpected configuration error with pool: " + plsql.target().id() + " - " + e.getMessage());
			}
		}
		return tenant;
	}

	private boolean matchesPLSQLMapping(HttpServletRequest request) {
		if(plsql != null) {
			// The test runs on the request as changed by the gateway mapping's modify, not on the
			// raw request.
			HttpServletRequest modified = plsql.modify(request);
			if(PLSQLRequests.matches(modified)) {
				return true;
			}
		}
		return false;
	}

	private final FileTenantMappings fileMappings; 
	private final DatabaseTenantMapping plsql;
	/**
	 * Kept so load can build the wrapping child mappings.
	 */
	private final TenantMappingCacheFactory cacheFactory;
}
