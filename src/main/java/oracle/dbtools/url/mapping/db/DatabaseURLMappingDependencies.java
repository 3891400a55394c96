/*
 * Gathers the logging, schema target, authenticated-schema, request-mapper,
 * connection-schema-type-pattern and schema-override services into one injected object so a single
 * reference can be handed on; DatabaseURLMappingsProvider passes it to every builder it creates
 * and reads requestMappers from it. Fields are public and not final, so holders read them
 * directly.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class DatabaseURLMappingDependencies {
  @Inject
  public DatabaseURLMappingDependencies(final Log log, final SchemaTargets schemas,
      final JDBCAuthenticatedSchemas authenticatedSchemas, RequestMappers requestMappers, ConnectionSchemaTypePatterns connectionPatterns, final SchemaOverride schemaOverride) {
    this.log = log;
    this.schemas = schemas;
    this.authenticatedSchemas = authenticatedSchemas;
    this.requestMappers = requestMappers;
    this.connectionPatterns = connectionPatterns;
    this.schemaOverride = schemaOverride;
  }
  public Log log;
  public SchemaTargets schemas;
  public JDBCAuthenticatedSchemas authenticatedSchemas;
  public RequestMappers requestMappers;
  public ConnectionSchemaTypePatterns connectionPatterns;
  public SchemaOverride schemaOverride;
  
}
