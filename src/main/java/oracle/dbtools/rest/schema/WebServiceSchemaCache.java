/*
 * Keeps a two-level Guava loading cache, both levels built from the same webServiceSchema cache
 * configuration. The outer level maps a connection's metadata URL to an inner cache that is
 * created on first use. The inner cache maps a request key, built from the connection, its current
 * schema name and the route patterns, to a WebServiceSchemaImpl loaded on a miss.
 * getWebServiceSchema reads or loads an entry. refreshWebServiceSchema rebuilds selected objects,
 * stores the result if it changed, and then reads the entry back.
 */
package oracle.dbtools.rest.schema;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.schema.metadata.WebServiceSchema;
import oracle.dbtools.rest.schema.metadata.WebServiceSchemaImpl;

/**
 * Caches web service schemas per JDBC URL, and within each URL per schema request.
 */
@Provides
@ApplicationScoped
public class WebServiceSchemaCache {
    /**
     * Outer map from JDBC URL to that URL's inner cache; entries are created by CacheLoaderForURL.
     */
    private final LoadingCache<String, LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema>> jdbcURLToWebServiceSchemaCache;
    private final CacheConfigurations cacheConfs;
    private final RoutePatterns patterns;

    @Inject
    public WebServiceSchemaCache(CacheConfigurations cacheConfs, RoutePatterns patterns) {
        this.cacheConfs = cacheConfs;
        this.jdbcURLToWebServiceSchemaCache = cacheConfs.webServiceSchema().cacheBuilder().build(new CacheLoaderForURL());
        this.patterns = patterns;
    }
    
    private LoadingCache<String, LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema>> getJDBCURLToWebServiceSchemaCache() {
        return this.jdbcURLToWebServiceSchemaCache;
    }

    /**
     * getUnchecked loads on a miss and wraps any loader failure in an unchecked exception. The
     * SQLException here comes only from reading the schema name and metadata URL.
     */
    public WebServiceSchema getWebServiceSchema(Connection conn) throws SQLException {
        WebServiceSchema schema = null;
        String schemaName = conn.getSchema();
        String URL = conn.getMetaData().getURL();
        LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema> webServiceSchemaCache = getJDBCURLToWebServiceSchemaCache().getUnchecked(URL);
        // The loaded schema is put back into the request cache
        if (webServiceSchemaCache != null) {
            GetWebServiceSchemaRequest procedureRequest = new GetWebServiceSchemaRequest(conn, schemaName, patterns);
            schema = webServiceSchemaCache.getUnchecked(procedureRequest);
            webServiceSchemaCache.put(procedureRequest, schema);
        }
        return schema;
    }

    /**
     * Asks the cached schema to refresh the given objects and replaces the cache entry only when
     * the result is not equal to the cached one. It then returns whatever getWebServiceSchema
     * reads from the cache, which can differ from refreshedSchema.
     */
    public WebServiceSchema refreshWebServiceSchema(Connection conn, Iterable<String> objects) throws SQLException {
        WebServiceSchema refreshedSchema = null;
        String schemaName = conn.getSchema();
        String URL = conn.getMetaData().getURL();
        LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema> webServiceSchemaCache = getJDBCURLToWebServiceSchemaCache().getUnchecked(URL);
        if (webServiceSchemaCache != null) {
            GetWebServiceSchemaRequest procedureRequest = new GetWebServiceSchemaRequest(conn, schemaName, patterns);
            WebServiceSchema schema = webServiceSchemaCache.getUnchecked(procedureRequest);
            refreshedSchema = schema.refreshSchema(conn, objects);
            if (!refreshedSchema.equals(schema)) {
                webServiceSchemaCache.put(procedureRequest, refreshedSchema);
            }
        }
        return getWebServiceSchema(conn);
    }

    /**
     * Ignores the URL key; each URL gets a new, empty inner cache with the shared configuration.
     */
    private final class CacheLoaderForURL extends CacheLoader<String, LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema>> {

        @Override
        public LoadingCache<GetWebServiceSchemaRequest, WebServiceSchema> load(String jdbcURL) {
           return cacheConfs.webServiceSchema().cacheBuilder().build(new CacheLoaderForProcedureRequest());
        }
    }

    /**
     * Builds the schema from the fields of the key, so the connection used is the one carried by
     * the request that missed the cache.
     */
    private final class CacheLoaderForProcedureRequest extends CacheLoader<GetWebServiceSchemaRequest, WebServiceSchema> {

        @Override
        public WebServiceSchema load(GetWebServiceSchemaRequest getProcedureRequest) {
            return new WebServiceSchemaImpl(getProcedureRequest.jdbcSchema, getProcedureRequest.conn, getProcedureRequest.patterns);
        }
    }
}
