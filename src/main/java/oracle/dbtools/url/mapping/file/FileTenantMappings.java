package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.DatabaseTenantMappings;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.defaultpool.LegacyDatabaseTenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Accessor for a file based list of {@link PoolMapping} that have been configured via the {@link PoolConfigs} and
 * can be used within other scopes to map URLs to {@link DatabaseURLMapping mappings}
 * on demand.
 */

@Provides
@ApplicationScoped
public class FileTenantMappings {
	/**
	 * Reads the pool configs once at construction. Later reads are triggered lazily by load when
	 * the file's modification time changes.
	 */
	@Inject
	FileTenantMappings(Log log, PoolConfigs poolConfigs, DatabaseURLMappings dbMappings, TenantMappingCacheFactory cacheFactory) {
		this.log = log;
		this.poolConfigs = poolConfigs;
		this.dbMappings = dbMappings;
		this.cacheFactory = cacheFactory;
		// If the configs do not exist, mappings stays null and both load methods return empty
		// until they appear.
		cache(this.poolConfigs);
	}
	
	/**
	 * Access mapping required by the given request
	 * The {@link Optional} will be empty if no mapping could be found that could 
	 * determine the {@link DatabaseURLMapping mapping} required to map the {@link ServletRequest}
	 * @param request the request to map
	 * @return Optional {@link DatabaseTenantMapping} associated with the {@link ServletRequest}
	 */
	public Optional<DatabaseTenantMapping> load(ServletRequest request) {
		checkForLatestMappings();
		if(mappings  == null) {
			return Optional.empty();
		}
		return mappings.map(request);
	}
	
	/**
	 * Access mapping required by the given tenant identifier
	 * The {@link Optional} will be empty if no mapping could be found that could 
	 * determine the {@link DatabaseURLMapping mapping} for the identifier
	 * @param id the TenantMapping id
	 * @return Optional {@link DatabaseTenantMapping} associated with the identifier
	 */
	public Optional<DatabaseTenantMapping> load(TenantMappingIdentifier id) {
		checkForLatestMappings();
		
		if(mappings  == null) {
			return Optional.empty();
		}
		
		return mappings.map(id);
	}
	
	/**
	 * A fresh builder is filled and then swapped in as a whole, so readers never see a half-built
	 * set. If a read fails with IOException, the entries processed so far are published and
	 * lastRead still advances, so the file is not reread until it changes again. A missing name or
	 * pattern throws IllegalStateException, which is not caught here.
	 */
	private void cache(PoolConfigs poolConfigs) {
		if(poolConfigs.exists()) {
			DatabaseTenantMappings.Builder mappings = DatabaseTenantMappings.builder();
			try {
				Iterable<PoolMapping> poolMappings = poolConfigs.read();
				for(PoolMapping poolMapping : poolMappings) {
					process(mappings, poolMapping);
				}
			} catch (IOException e) {
				log.severe(e);
			}
			// mappings and lastRead are assigned together under the lock, and both are volatile
			// for unlocked readers.
			synchronized (this) {
				this.mappings = mappings.build();
				lastRead = poolConfigs.lastModified();
			}
		} 
	}
	
	private void checkForLatestMappings() {
		// lastRead starts at -1, so the first existing file always triggers a read. If the file is
		// removed, the last loaded mappings stay in use.
		if(poolConfigs.exists() && poolConfigs.lastModified() > lastRead) {
			cache(poolConfigs);
		}
	}
	
	private void checkValueExists(String value, String name) {
		if(value == null) {
			throw new IllegalStateException(name + ATTRIBUTE_MISSING);
		}
	}

	/**
	 * Each mapping yields a public user target and a PL/SQL target on the same pool and service.
	 * An invalid public user target leaves only PL/SQL routing; if both targets are invalid, the
	 * entry is logged and skipped.
	 */
	private void process(DatabaseTenantMappings.Builder mappings, PoolMapping poolMapping) {
		String poolName = poolMapping.poolName();
		String schemaName = poolMapping.schemaName();
		String serviceName = poolMapping.serviceName();
		
		checkValueExists(poolName, POOL_NAME);
	
		RequestMapper mapper = requestMapper(poolMapping);
		
		DataSourceTargets dataSources = dbMappings.dataSources();
		
		DataSourceTarget schemaPool = dataSources.builder(PoolType.ORDS_PUBLIC_USER,poolName).service(serviceName).build();
		DataSourceTarget plsqlPool = schemaPool.modify().poolType(PoolType.PLSQL).build();
		// For APEX workspace mappings this runs a database query on every reload.
		DataSourceTarget apexWorkspace = resolveApexWorkspaceMapping(schemaPool, poolMapping);
		
		
		DatabaseURLMapping mapping = null;
		DatabaseURLMapping plsql = null;
		if(schemaPool.isValid()) {
		    // Identity comparison is intended: resolveApexWorkspaceMapping returns the same
		    // instance when no workspace schema was found. Only then is the configured schema name
		    // applied.
		    DataSourceTarget withSchema = apexWorkspace == schemaPool ? withSchema(schemaPool, schemaName) : apexWorkspace;
			mapping = dbMappings.builder().target(withSchema)
			.mapper(mapper)
			.build().resolveSchemaType();
		}
		
		if(plsqlPool.isValid()) {
			plsql = dbMappings.builder().target(plsqlPool)
			.mapper(mapper)
			.build();
		}
		
		// Only base-path mappings are treated as root.
		boolean root = PoolMapping.MappingType.BASE_PATH == poolMapping.type();
		
		
		
		DataSourceIdentifier id = mapping == null 
				? plsql == null ? schemaPool.isPresent() ? schemaPool.id() : plsqlPool.id() : plsql.id() 
						: mapping.id();
	
		// The file mappings passed in are null, so a mapping loaded from this file never consults
		// the file mappings again.
		DatabaseTenantMapping tenantMapping = mapping == null
				? plsql == null ? null : new DatabaseTenantMapping(log, id, plsql, root, cacheFactory)
				: new LegacyDatabaseTenantMapping(
						log, 
						id, 
						mapping, 
						plsql, 
						null, 
						root, 
						cacheFactory);				
	
		if(tenantMapping == null) {
			log.severe("Could not process url-mapping.xml mapping: " + poolMapping.pattern() + " because pool: " + id + " is not valid");
		} else {
			mappings.add(tenantMapping);
		}
	}

	
	private final  RequestMapper requestMapper(PoolMapping poolMapping) {
		String pattern = poolMapping.pattern();
		PoolMapping.MappingType type = poolMapping.type();
		RequestMapper mapper = null;
		RequestMappers mappers = dbMappings.requestMappers();
		// The default branch also covers any unlisted type, which is handled as a base path. A
		// base-url pattern must parse as a URI, since URI.create throws on invalid syntax.
		switch (type) {
		case REGEX:
			checkValueExists(pattern, URI_PATTERN);
			mapper = mappers.regex(pattern);
			break;
		case BASE_URL:
			checkValueExists(pattern, BASE_URL);
			mapper = mappers.baseUrl(URI.create(pattern));
			break;
		case BASE_PATH:
		default:
			checkValueExists(pattern, BASE_PATH);
			mapper = mappers.basePath(pattern);
			break;
		}
		return mapper;
	}

	/**
	 * Resolves the database schema used by the Application Express workspace named in an
	 * APEX workspace mapping. The given target is returned unchanged if the mapping is of another
	 * type or the schema cannot be determined.
	 * 
	 * @param target the pool the mapping refers to
	 * @param poolMapping the mapping being processed
	 * @return the target bound to the workspace schema, or the given target
	 */
	private DataSourceTarget resolveApexWorkspaceMapping(DataSourceTarget target, PoolMapping poolMapping) {
	    switch(poolMapping.schemaType()) {
        // Every failure path falls through to default and returns the target unchanged.
        case APEX_WORKSPACE:
            try {
                // The lookup runs as the public user with no schema set, independent of any schema
                // on the mapping.
                DataSourceTarget publicUser = target.modify().poolType(PoolType.ORDS_PUBLIC_USER).schema(null).build();
                
                
                try(Connection conn = publicUser.get();
                        final PreparedStatement ps = conn.prepareStatement(SCHEMA_TYPE_QUERY);) {
                      ps.setString(1, poolMapping.workspaceName());
                     
                      try(ResultSet rs = ps.executeQuery()) {
                          if(!rs.next()) {
                              log.warning("Could not find any APEX Workspace named: " + poolMapping.workspaceName());
                          } else {
                              String schemaName = rs.getString(1);
                              if(schemaName == null) {
                                  log.warning("Could not determine database schema used for APEX Workspace named: " + poolMapping.workspaceName());
                              } else {
                                  DataSourceTarget resolved = target.modify().schema(schemaName).build();
                                  return resolved;
                              }
                          }
                      }
                    }
            
            } catch (SQLException e) {
                log.warning(e);
            }
        default:
            break;
        
        }
	    return target;
	}

	private DataSourceTarget withSchema(DataSourceTarget schemaPool, String schemaName) {
		if(schemaName != null) {
			DataSourceTarget resolved = schemaPool.modify()
					.schema(schemaName)
					.build();
			return resolved;
		}
		return schemaPool;
	}

	private volatile long lastRead = -1;
    private final Log log;
	private volatile DatabaseTenantMappings mappings;
	private final PoolConfigs poolConfigs;
	private final DatabaseURLMappings dbMappings;
	private final TenantMappingCacheFactory cacheFactory;
	
	/**
	 * Attribute names reported when a required value is missing, for example "name attribute
	 * missing".
	 */
	private static final String ATTRIBUTE_MISSING = " attribute missing";
	private static final String BASE_PATH = "base-path";
	private static final String BASE_URL = "base-url";
	private static final String POOL_NAME = "name";
	private static final String URI_PATTERN = "uri-pattern";
	/**
	 * The bound workspace name is upper-cased, so the match is case-insensitive for names stored
	 * in upper case.
	 */
	private static final String SCHEMA_TYPE_QUERY = "select schema_name from ords_metadata.unified_pool_config where workspace_name = upper(?)";

}
