/*
 * Resolves a data source target, or a URL base path alias, to a SchemaTarget by querying ORDS
 * metadata tables through the pool's own database connection. The public schemaTarget methods
 * first turn the target into a schema-less pool with pool(), then wrap pool and name in a
 * SchemaKey and pass it to one of two SchemaLoader subclasses: SchemaTargetLoader matches on
 * workspace_identifier, and SchemaAliasLoader matches on a BASE_PATH uri and then fixes up APEX
 * proxy schemas. A loader picks its query by database major version, falls back to the pool_config
 * table when the unified view fails, merges up to two rows and attaches crypto keys. Failures
 * inside a load are logged by handleException and never thrown, so callers get null instead.
 */
package oracle.dbtools.url.mapping.db.targets;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.pools.UnsupportedConnectionType;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class SchemaTargetsProvider implements SchemaTargets {

	/**
	 * Used to look up a target when only an identifier is given.
	 */
	private final DataSourceTargets dataSources;
	private final Log log;
	private final SchemaAliasLoader schemaAliasLoader;
	private final SchemaTargetLoader schemaTargetLoader;

  @Inject
  public SchemaTargetsProvider(Log log, CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
  	this.log = log;
    this.dataSources = dataSources;
     
    // Both loaders share the same root crypto keys, which they use to derive per-schema keys.
    schemaTargetLoader = new SchemaTargetLoader(cryptoKeys, dataSources);
    schemaAliasLoader = new SchemaAliasLoader(cryptoKeys, dataSources);
  }

  @Override
  public SchemaTarget schemaTarget(DataSourceIdentifier schema) {
    // Looks up the target for the identifier, then takes the same path as a target-based lookup.
    DataSourceTarget target = dataSources.target(schema);
    return schemaTarget(target);
  }
 
  @Override
  public SchemaTarget schemaTarget(DataSourceTarget target) {
    // pool() runs outside the try, so its IllegalStateException for an unusable legacy pool
    // reaches the caller.
    DataSourceTarget pool = pool(target);
    // A schema name is required here because it is the lookup key; without one the method returns
    // null and issues no query.
    if (pool.isValid() && pool.supportsSchemaResolution() && target.id().schema() != null) {
      SchemaTarget value = null;
      try {
        // Any Throwable from the load, including the IllegalArgumentException for no matching row,
        // is logged and the method returns null.
        value = schemaTargetLoader.load(new SchemaKey(target));
      } catch (Throwable cause) {
        handleException(pool.id(), target.id().schema(), cause);
      }
      return value; 
    }
    return null;     
  }

  @Override
  public SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias) {
    SchemaTarget value = null;
    DataSourceTarget pool = pool(target);
    if (pool.isValid() && pool.supportsSchemaResolution()) {
      try {
        // The alias lookup is keyed on the schema-less pool, so the same alias under different
        // schemas of one pool maps to equal keys.
        value = schemaAliasLoader.load(new SchemaKey(pool, schemaAlias));
      } catch (Throwable cause) {
        handleException(pool.id(), schemaAlias, cause);
      } 
    }
    return value;
  }

  /**
   * Picks a log level for a failed load; most errors warn, but expected cases such as an unknown
   * name or a missing pluggable database are logged at fine.
   */
  private void handleException(DataSourceIdentifier pool, String schemaName, Throwable cause) {
    if (cause instanceof UnsupportedConnectionType) {
      UnsupportedConnectionType e = (UnsupportedConnectionType) cause;
      // The only mismatch left unlogged is an Oracle connection expected but an emulator found;
      // every other combination warns.
      if (e.expected() != ConnectionType.ORACLE || ConnectionType.EMULATOR != e.actual()) {
        log.warning(e);
      }
    } else if (cause instanceof IllegalArgumentException) {
      // An IllegalArgumentException comes from SchemaLoader.load when the query returns no row, so
      // it means the name matched nothing.
      final String schemaType = "APEX workspace, or " + Version.INSTANCE.getProductAbbreviation() + " schema";
      log.fine("The specified schema: " + pool + ", " + schemaName + " is not an " + schemaType);
    } else if (isPluggableDatabaseDoesNotExist(cause)) {
      log.fine(cause);
    } else {
      log.warning(cause);
    }
  }
  
  private static final int PLUGGABLE_DATABASE_DOES_NOT_EXIST = -65011;
  
  /**
   * Looks through the wrapping exceptions for the SQL error code in the constant above.
   */
  private boolean isPluggableDatabaseDoesNotExist(Throwable t) {
    if (t instanceof ConnectionPoolException) {
      // The SQLException may be wrapped directly by the pool exception or one level deeper inside
      // a ConnectionLabelingException; both layouts are unwrapped.
      Throwable cause = t.getCause();
      if (cause instanceof ConnectionLabelingException) {
        cause = cause.getCause();
      }
      if (cause instanceof SQLException) {
        SQLException e = (SQLException) cause;
        boolean isPluggableDatabaseDoesNotExist =  PLUGGABLE_DATABASE_DOES_NOT_EXIST == e.getErrorCode();
        return isPluggableDatabaseDoesNotExist;
      }
    }
    return false;
  }

  /**
   * Returns the pool used to run metadata queries: the target with its schema cleared.
   */
  private DataSourceTarget pool(DataSourceTarget target) {
    boolean isLegacy = target.id().poolType().isLegacy();
    if (isLegacy) {
      // Legacy pool types are redirected to the ORDS_PUBLIC_USER pool, which has to be valid and
      // able to resolve schemas, or an IllegalStateException is thrown.
      DataSourceTarget ordsPool = target.modify().poolType(PoolType.ORDS_PUBLIC_USER).schema(null).build();
      if (ordsPool.isValid() && ordsPool.supportsSchemaResolution()) {
        return ordsPool;
      }
      throw new IllegalStateException();
    }
    DataSourceTarget pool = target.modify().schema(null).build();
    return pool;  
  }

  /**
   * Maps a BASE_PATH uri to its pool row, joined to the distinct parsing schemas of each tenant;
   * the outer join keeps pool rows with no module, leaving workspace_identifier null.
   */
  private static final String APEX_MAPPING_STMT = //
      "select " + //
          "pm.pool_name, " + //
          "pm.workspace_identifier, " + //
          "pm.uri, " + //
          "pm.type, " + //
          "pm.updated, " + //
          "pm.tenant_id " + //
          "from (" + //
          		"select " + //
                "p.pool_name, " + //
                "m.schema_name workspace_identifier, " + //
                "p.uri, " + //
                "p.type, " + //
                "p.updated, " + //
                "p.tenant_id " + //
              "from pool_config p " + //
              "left outer join (" + //
                "select distinct parsing_schema schema_name, security_group_id tenant_id " + //
                "from wwv_flow_rt$modules " + //
                "where security_group_id not in (10,11) " + //
              ") m " + //
              "on m.tenant_id = p.tenant_id" + //
          ") pm " + //
          "where pm.type = 'BASE_PATH' " + //
          "and pm.uri = ?";
  
  /**
   * Substituted as the schema for APEX mappings that have no own schema or that come through the
   * APEX REST pool.
   */
  private static final String APEX_SHARED_REST_SERVICES_SCHEMA = "APEX_PUBLIC_USER";

  /**
   * Same join as the mapping query, but it matches on the pool row's workspace identifier,
   * compared against the upper-cased parameter.
   */
  private static final String APEX_WORKSPACE_STMT = //
      "select " + //
          "pm.pool_name, " + //
          "pm.workspace_identifier, " + //
          "pm.workspace_name, " + //
          "pm.uri, " + //
          "pm.type, " + //
          "pm.updated, " + //
          "pm.tenant_id " + //
          "from (" + //
          "select " + //
                "p.pool_name, " + //
                "m.schema_name workspace_identifier, " + //
                "p.workspace_identifier workspace_name, " + //
                "p.uri, " + //
                "p.type, " + //
                "p.updated, " + //
                "p.tenant_id " + //
              "from pool_config p " + //
              "left outer join (" + //
                "select distinct parsing_schema schema_name, security_group_id tenant_id " + //
                "from wwv_flow_rt$modules " + //
                "where security_group_id not in (10,11) " + //
              ") m " + //
              "on m.tenant_id = p.tenant_id" + //
          ") pm " + //
          "where pm.workspace_name = upper(?)";

  /**
   * Reads the unified view by BASE_PATH uri and adds a GUID column derived from the current
   * container, which schemaTarget mixes into the schema's crypto keys.
   */
  private static final String ORDS_MAPPING_STMT = //
      "select o.*, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID " + //
      "from ords_metadata.unified_pool_config o " + //
      "where o.type = 'BASE_PATH' and o.uri = ?";

  /**
   * Same as the mapping query but matches workspace_identifier against the upper-cased parameter.
   */
  private static final String ORDS_SCHEMA_STMT = //
      "select o.*, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID " + //
      "from ords_metadata.unified_pool_config o " + //
      "where o.workspace_identifier = upper(?)";

  /**
   * Fallback when the unified view cannot be read: reads pool_config directly and shapes its
   * columns like the unified view, with schema_type fixed to 'ORDS' and pool, workspace name and
   * tenant columns null.
   */
  private static final String ORDS_MAPPING_FAILOVER_STMT = //
      "select " + //
        "'ORDS' schema_type, " + //
        "null pool_name, " + //
        "workspace_identifier schema_name, " + //
        "null workspace_name, " + //
        "workspace_identifier, " + //
        "type, " + //
        "uri, " + //
        "updated, " + //
        "null tenant_id, " + //
        "enc_key, " + //
        "mac_key, " + //
        "CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID " + //
      "from ords_metadata.pool_config " + //
      "where type = 'BASE_PATH' " + //
      "and uri = ?";

  /**
   * Failover for the schema lookup, matching workspace_identifier instead of the uri.
   */
  private static final String ORDS_SCHEMA_FAILOVER_STMT = //
      "select " + //
        "'ORDS' schema_type, " + //
        "null pool_name, " + //
        "workspace_identifier schema_name, " + //
        "null workspace_name, " + //
        "workspace_identifier, " + //
        "type, " + //
        "uri, " + //
        "updated, " + //
        "null tenant_id, " + //
        "enc_key, " + //
        "mac_key, " + //
        "CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID " + //
      "from ords_metadata.pool_config " + //
      "where workspace_identifier = upper(?)";

  /**
   * Used for databases below major version 19; GUID is null, so the raw stored keys are used
   * without the GUID mix.
   */
  private static final String ORDS_MAPPING_STMT_11 = //
      "select o.*, null as GUID " + //
      "from ords_metadata.unified_pool_config o " + //
      "where o.type = 'BASE_PATH' and o.uri = ?";

  private static final String ORDS_SCHEMA_STMT_11 = //
      "select o.*, null as GUID " + //
      "from ords_metadata.unified_pool_config o " + //
      "where o.workspace_identifier = upper(?)";

  private static final String ORDS_MAPPING_FAILOVER_STMT_11 = //
      "select " + //
        "'ORDS' schema_type, " + //
        "null pool_name, " + //
        "workspace_identifier schema_name, " + //
        "null workspace_name, " + //
        "workspace_identifier, " + //
        "type, " + //
        "uri, " + //
        "updated, " + //
        "null tenant_id, " + //
        "enc_key, " + //
        "mac_key, " + //
        "null as GUID " + //
      "from ords_metadata.pool_config " + //
      "where type = 'BASE_PATH' " + //
      "and uri = ?";

  private static final String ORDS_SCHEMA_FAILOVER_STMT_11 = //
      "select " + //
        "'ORDS' schema_type, " + //
        "null pool_name, " + //
        "workspace_identifier schema_name, " + //
        "null workspace_name, " + //
        "workspace_identifier, " + //
        "type, " + //
        "uri, " + //
        "updated, " + //
        "null tenant_id, " + //
        "enc_key, " + //
        "mac_key, " + //
        "null as GUID " + //
      "from ords_metadata.pool_config " + //
      "where workspace_identifier = upper(?)";

  /**
   * Logs the full stack trace at fine and a one-line warning before the loader retries with the
   * failover query.
   */
  private void unifiedPoolConfigInvalid(DataSourceIdentifier id, Throwable t) {
    String msg = t.getMessage();
    log.fine(t);
    log.warning("APEX/ORDS integration disabled - cannot read from ORDS_METADATA.UNIFIED_CONFIG_POOL in pool: " + id
        + " error: " + msg);
  }

  /**
   * Resolves a URL base path to a schema target; the key passed in is the uri, not a schema name.
   */
  private class SchemaAliasLoader extends SchemaLoader {

    protected SchemaAliasLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
      super(cryptoKeys, APEX_MAPPING_STMT, ORDS_MAPPING_STMT, ORDS_MAPPING_FAILOVER_STMT, ORDS_MAPPING_STMT_11, ORDS_MAPPING_FAILOVER_STMT_11);
    }

    @Override
    protected SchemaTarget load(DataSourceTarget pool, String schemaAlias, ResultSet rs) throws SQLException {
      SchemaTarget schemaTarget = schemaTarget(pool, rs);
      // The row's workspace_identifier becomes the schema; for APEX rows the left outer join may
      // leave it null.
      String schemaName = rs.getString("workspace_identifier");
      SchemaTarget resolved = resolveProxySchema(pool, schemaTarget, schemaName);
      return resolved;
    }

    /**
     * Chooses pool type and schema for the resolved target. For an APEX row with a null schema the
     * schema becomes APEX_PUBLIC_USER; for an APEX row in the APEX REST pool reached through
     * another pool, the requesting pool's type is kept with APEX_PUBLIC_USER. Every other row
     * keeps its own pool type and workspace_identifier.
     */
    private SchemaTarget resolveProxySchema(DataSourceTarget pool, SchemaTarget schemaTarget, String schemaName) {
      PoolType poolType = schemaTarget.id().poolType();
      String resolvedSchemaName = schemaName;
      PoolType resolvedPoolType = poolType;
      if (SchemaType.APEX == schemaTarget.id().schemaType()) {
        if (schemaName == null) {
          resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
        } else if (poolType == PoolType.APEX_REST_PUBLIC_USER && pool.id().poolType() != PoolType.APEX_REST_PUBLIC_USER) {
          resolvedPoolType = pool.id().poolType();
          resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
        }
      }
      SchemaTarget resolved = schemaTarget.modify().poolType(resolvedPoolType).schema(resolvedSchemaName).build();
      return resolved;
    }
  }

  /**
   * Lookup key: a pool with no schema, plus the schema name or uri alias to query for.
   */
  private static class SchemaKey {

    final String key;
    final DataSourceTarget pool;

    SchemaKey(DataSourceTarget schema) {
      // Splits a schema-bearing target into its schema-less pool and its schema name.
      this(schema.modify().schema(null).build(), schema.id().schema());
    }

    SchemaKey(DataSourceTarget pool, String key) {
      // Legacy pool types are normalized to the ORDS_PUBLIC_USER pool; if that pool is not valid,
      // construction fails with IllegalStateException.
      boolean isLegacy = pool.id().poolType().isLegacy();
      DataSourceTarget normalizedPool = pool.modify().schema(null).build();
      if (isLegacy) {
        normalizedPool = pool.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();
        if (!normalizedPool.isValid()) {
          throw new IllegalStateException();
        }
      }
      this.pool = normalizedPool;
      this.key = key;
    }

    /**
     * Two keys are equal when both pool and key match, with null treated as equal only to null.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      SchemaKey other = (SchemaKey) obj;
      if (pool == null) {
        if (other.pool != null)
          return false;
      } else if (!pool.equals(other.pool))
        return false;
      if (key == null) {
        if (other.key != null)
          return false;
      } else if (!key.equals(other.key))
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((pool == null) ? 0 : pool.hashCode());
      result = prime * result + ((key == null) ? 0 : key.hashCode());
      return result;
    }

    /**
     * Becomes the message of the IllegalArgumentException raised when no row matches.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SchemaCacheIdentifier [pool=");
      builder.append(pool.id());
      builder.append(", schemaName=");
      builder.append(key);
      builder.append("]");
      return builder.toString();
    } 
    
    PoolType poolType() {
      return pool.id().poolType();
    }
  }

  /**
   * Runs the query for one kind of lookup and turns the result rows into a SchemaTarget;
   * subclasses supply the per-row conversion and the queries through the constructor.
   */
  private abstract class SchemaLoader  {
    private final String apexQuery;
    private final CryptoKeys cryptoKeys;
    private final String ordsQuery;
    private final String ordsFailoverQuery;
    private final String ordsQuery11;
    private final String ordsFailoverQuery11;
    /**
     * Databases below this major version get the _11 queries, which leave out CON_ID_TO_DBID.
     */
    private static final int DB_CON_ID_TO_DB_ID_MIN_VERSION = 19;
    
    
    protected SchemaLoader(CryptoKeys cryptoKeys, String apexQuery, String ordsQuery, String ordsFailoverQuery,
                           String ordsQuery11, String ordsFailoverQuery11) {
      this.cryptoKeys = cryptoKeys;
      this.apexQuery = apexQuery;
      this.ordsQuery = ordsQuery;
      this.ordsFailoverQuery = ordsFailoverQuery;
      this.ordsQuery11 = ordsQuery11;
      this.ordsFailoverQuery11 = ordsFailoverQuery11;
    }

    /**
     * Uses at most two rows. No row throws IllegalArgumentException; one row is returned as is;
     * two rows, as when a name is both an ORDS and an APEX schema in the unified view, are merged.
     */
    public final SchemaTarget load(SchemaKey key, ResultSet rs) throws Exception {
      if (rs.next()) {
        SchemaTarget firstMapping = load(key.pool, key.key, rs);
        SchemaTarget secondMapping = null;
        if (rs.next()) { // unified pool config results in 2 results if both an ORDS and APEX schema
          secondMapping = load(key.pool, key.key, rs);
          // Moves past the second row; any further row is never read.
          rs.next();
        }
        SchemaTarget schemaTarget 
          = secondMapping == null
          ? firstMapping
          : merge(firstMapping, secondMapping);
  
        DataSourceIdentifier id = schemaTarget.id();
        SchemaType schemaType = id.schemaType();
        // Types that need keys but do not carry their own from the row get keys derived from the
        // shared root keys, using the target id's text, so each id gets its own keys.
        boolean needsCryptoKeys = schemaType.requiresCryptoKeys() && !schemaType.hasOwnCryptoKeys();
        if (needsCryptoKeys) {
          CryptoKeys schemaCryptoKeys = cryptoKeys.derive(id.toString());
          SchemaTarget withCryptoKeys = schemaTarget.modify().cryptoKeys(schemaCryptoKeys).build();
          return withCryptoKeys;
        }
  
        return schemaTarget;
      }
      throw new IllegalArgumentException(key.toString());
    }

    /**
     * Opens a connection from the key's pool and closes it when done. It tries the
     * version-appropriate unified-view query first and, on SQLException, runs the failover query
     * against pool_config.
     */
    public final SchemaTarget load(SchemaKey schemaKey) throws Exception {
      try (Connection conn = schemaKey.pool.getConnection()) {
        try {
            if (!schemaKey.pool.supportsSchemaResolution()) {
              // Thrown inside the outer try, but as an IllegalStateException it is not caught
              // there and goes straight to the caller's handleException.
              throw new IllegalStateException();
            }
                try (PreparedStatement stmt = getORDSQuery(conn)) {
                	stmt.setString(1, schemaKey.key);
                	try (ResultSet rs = stmt.executeQuery()) {
                		return load(schemaKey, rs);
                	}
                } catch (SQLException e) {
                  // unified pool config could not be read, fall back to pool_config
                  if (conn != null) {
                    // Lets the Oracle connection type check the connection against the error
                    // before falling back.
                    ConnectionType.ORACLE.verify(conn, e);
                  }
                  unifiedPoolConfigInvalid(schemaKey.pool.id(), e);

                  try (PreparedStatement failoverStmt = getORDSFailoverQuery(conn)) {
                    failoverStmt.setString(1, schemaKey.key);
                    try (ResultSet rs = failoverStmt.executeQuery()) {
                      return load(schemaKey, rs);
                    }
                  }
                }

        } catch (SQLException e) {
          if (conn != null) {
            // Errors from the failover query or from opening statements pass the same connection
            // check, then are rethrown for handleException to log.
            ConnectionType.ORACLE.verify(conn, e);
          }                        
          throw e;
        }
      }
    }
    
    /**
     * Returns true only when the column exists, matched without regard to case, and holds a
     * non-null value in the current row. JDBC columns are 1-based, hence i + 1.
     */
    protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
    	ResultSetMetaData metaData = rs.getMetaData();
    	for (int i = 0; i < metaData.getColumnCount(); i++) {
    		String name = metaData.getColumnName(i + 1);
    		if (columnName.equalsIgnoreCase(name)) {
    			Object value = rs.getObject(i + 1);
    			return value != null;
    		}
    	}
    	return false;
    }

    protected abstract SchemaTarget load(DataSourceTarget pool, String schemaName, ResultSet rs) throws SQLException;

    /**
     * Builds a target from the current row: schema type, optional row-carried crypto keys, base
     * path, tenant id and identity domain. The schema is set to a placeholder, and both subclasses
     * overwrite it.
     */
    protected SchemaTarget schemaTarget(DataSourceTarget target, ResultSet rs) throws SQLException {
      PoolType poolType = target.id().poolType();
      final boolean hasIdentityDomain = hasColumn("identity_domain", rs);
      final boolean hasIdentityService = hasColumn("service_name", rs);
      SchemaTargetImpl.Builder schemaTarget = new SchemaTargetImpl.Builder(target);
      SchemaType type = schemaType(poolType, rs);
      schemaTarget
        .schema("__placeholder__")
        .schemaType(type);
      if (type.hasOwnCryptoKeys()) {
        byte[] newEnc;
        byte[] newMac;
        // Both key columns are read only for types that carry their own keys, so the unified and
        // failover queries have to return ENC_KEY and MAC_KEY.
        byte[] encryptionKey = rs.getBytes("ENC_KEY");
        byte[] macKey = rs
        		.getBytes("MAC_KEY");
        byte[] guidBytes = rs
                .getBytes("GUID");
        // mix the database GUID into the keys when it is available
        if (guidBytes != null && guidBytes.length > 0) {
          try {
            // Each key is concatenated with the GUID bytes and hashed with MD5. For example, a key
            // of length k and a GUID of length g fill a buffer of k + g bytes, and each digest is
            // always 16 bytes.
            ByteBuffer macBuffer = ByteBuffer.allocate(macKey.length + guidBytes.length);
            macBuffer.put(macKey);
            macBuffer.put(guidBytes);
            ByteBuffer encBuffer = ByteBuffer.allocate(encryptionKey.length + guidBytes.length);
            encBuffer.put(encryptionKey);
            encBuffer.put(guidBytes);
            newMac = MessageDigest.getInstance("MD5").digest(macBuffer.array());
            newEnc = MessageDigest.getInstance("MD5").digest(encBuffer.array()); 
          } catch (Exception e) {
            // If hashing fails, the raw stored keys are used instead, so loading carries on.
            log.severe("Error generating digested composed cryptokeys.");
            newMac = macKey;
            newEnc = encryptionKey;
          }
        } else {
          newMac = macKey;
          newEnc = encryptionKey;
        }
        CryptoKeys.Builder crypto = CryptoKeys.builder();
        crypto.encryptionKey(newEnc); 
        crypto.macKey(newMac);
        CryptoKeys cryptoKeys = crypto.build();        
        schemaTarget.cryptoKeys(cryptoKeys);
      }
      String basePath = rs.getString("uri");
      schemaTarget.basePath(basePath);
      
      if (type.hasTenantIdentifier()) {
        // Types with a tenant identifier expect tenant_id to be non-null in the row.
        BigInteger tenantId = rs.getBigDecimal("tenant_id").toBigInteger();
        schemaTarget.apexWorkspaceIdentifier(tenantId);
      }
      // An identity domain is set only when both columns are present and non-null in this row.
      if (hasIdentityDomain && hasIdentityService) {
        String identityDomain = rs.getString("identity_domain");
        String identityService = rs.getString("service_name");
        schemaTarget.identityDomain(IdentityDomain.identityDomain(identityDomain, identityService));
      }
      return schemaTarget.build();
    }

    /**
     * Combines the ORDS and APEX rows for one name. The ORDS row is the base, its type becomes
     * ORDS_AND_APEX, and the APEX workspace id comes from the other row. For example, first = APEX
     * with tenant 42 and second = ORDS gives the ORDS row with tenant 42.
     */
    private SchemaTarget merge(SchemaTarget firstMapping, SchemaTarget secondMapping) {
      // A first row that is already a combined type needs no merge, and the second row is dropped.
      if (SchemaType.ORDS_AND_APEX == firstMapping.id().schemaType()) {
        return firstMapping;
      }

      boolean isFirstMappingOrdsSchema = SchemaType.ORDS == firstMapping.id().schemaType();
      SchemaTarget.Builder merged = isFirstMappingOrdsSchema
                                    ? firstMapping.modify()
                                    : secondMapping.modify();
      merged.schemaType(SchemaType.ORDS_AND_APEX);      
        
      BigInteger apexWorkspaceId = isFirstMappingOrdsSchema 
        ? secondMapping.apexWorkspaceIdentifier()
        : firstMapping.apexWorkspaceIdentifier();
        
      merged.apexWorkspaceIdentifier(apexWorkspaceId);
      
      SchemaTarget result = merged.build();
      return result;
    }

    /**
     * Parses the schema_type column. When it is UNKNOWN, the row counts as APEX if tenant_id is
     * non-null and stays UNKNOWN otherwise.
     */
    private SchemaType schemaType(PoolType poolType, ResultSet rs) throws SQLException {
      String text = rs.getString("schema_type");
      SchemaType type = SchemaType.value(text);
      if (SchemaType.UNKNOWN == type) {
      	BigDecimal tenant = rs.getBigDecimal("tenant_id");
      	BigInteger tenantId = tenant == null ? null : tenant.toBigInteger();
        return tenantId != null ? SchemaType.APEX : SchemaType.UNKNOWN;
      } 
      
      return type;
    }
    
    /**
     * Falls back to 21 when the metadata call fails; since 21 is at or above 19, the GUID-based
     * queries are chosen.
     */
    private int getDBVersion(Connection conn) {
      int dbVersion = 21;
      try {
        dbVersion = conn.getMetaData().getDatabaseMajorVersion();
      } catch (SQLException e) {
        log.fine("Error retreiving the DB major version using JDBC.");
      }
      return dbVersion;
    }
  
    private PreparedStatement getORDSQuery(Connection conn) throws SQLException {
      // databases older than 19 use the query without CON_ID_TO_DBID
      
      PreparedStatement stmt;
      int dbVersion = getDBVersion(conn);
      if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) {
        stmt = conn.prepareStatement(ordsQuery11);
      } else {
        stmt = conn.prepareStatement(ordsQuery);
      }
      return stmt;
    }

    private PreparedStatement getORDSFailoverQuery(Connection conn) throws SQLException {
      // databases older than 19 use the query without CON_ID_TO_DBID
      PreparedStatement stmt;
      int dbVersion = getDBVersion(conn);
      if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) {
        stmt = conn.prepareStatement(ordsFailoverQuery11);
      } else {
        stmt = conn.prepareStatement(ordsFailoverQuery);
      }
      return stmt;
    }

  }

  /**
   * Resolves a schema name to its target by matching workspace_identifier.
   */
  private class SchemaTargetLoader extends SchemaLoader {

    private SchemaTargetLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
      super(cryptoKeys, APEX_WORKSPACE_STMT, ORDS_SCHEMA_STMT, ORDS_SCHEMA_FAILOVER_STMT, ORDS_SCHEMA_STMT_11, ORDS_SCHEMA_FAILOVER_STMT_11);
    }
    
    @Override
    protected SchemaTarget load(DataSourceTarget pool, String schemaName, ResultSet rs) throws SQLException {
      SchemaTarget schemaTarget = schemaTarget(pool, rs);
      // Replaces the placeholder schema with the requested name, not with a value from the row.
      return schemaTarget.modify().schema(schemaName).build();
    }
  }
}
