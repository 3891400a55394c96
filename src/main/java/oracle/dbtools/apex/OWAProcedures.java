/*
 * Keeps a two-level Guava cache of Procedure objects. The outer level is keyed by JDBC URL and
 * lazily builds one inner LoadingCache per URL, keyed by GetProcedureRequest. The outer loader
 * gives each inner cache the size and expiry settings stored by the constructor. The inner loader
 * constructs a Procedure from the request's connection, schema, name and PL/SQL version. Callers
 * go through both levels, first get(url) and then get(request), and resetCache clears every level
 * at once.
 */
package oracle.dbtools.apex;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * OWA sql procedures. Include cache of JDBCURL, Procedure.
 */
@Provides
@ApplicationScoped
public class OWAProcedures {

    /**
     * cache key : jdbcURL
     * cache value : cache key : procedure, values : procedure info
     */
    private final LoadingCache<String, LoadingCache<GetProcedureRequest, Procedure>> jdbcURLToProceduresCache;
    /**
     * Limits for every inner per-URL cache. The loader reads them only when a URL is first looked
     * up, so assigning them after the outer cache is built still gives it their final values.
     */
    private final int CACHE_MAX_OWA_PROCEDURE;
    private final TimeDuration CACHE_EXPIRE_AFTER_WRITE_PROCEDURE;
    private final TimeDuration CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE;

    @Inject
    public OWAProcedures(@Named("cache.maxOWAJDBCURL") int cacheMaxOWAJDBCURL,
                         @Named("cache.expireAfterAccessOWAJDBCURL") TimeDuration cacheExpireAfterAccessOWAJDBCURL,
                         @Named("cache.maxOWAProcedures") int cacheMaxOWAProcedure,
                         @Named("cache.expireAfterWriteProcedure") TimeDuration cacheExpireAfterWriteOWAProcedure,
                         @Named("cache.expireAfterAccessProcedure") TimeDuration cacheExpireAfterAccessOWAProcedure) {

        // Each entry here is a whole inner cache, so when a URL is evicted for size or idle time,
        // all of its cached procedures go with it.
        jdbcURLToProceduresCache = CacheBuilder.newBuilder()
                .maximumSize(cacheMaxOWAJDBCURL)
                .expireAfterAccess(cacheExpireAfterAccessOWAJDBCURL.duration(), cacheExpireAfterAccessOWAJDBCURL.unit())
                .build(new CacheLoaderForURL());

        CACHE_MAX_OWA_PROCEDURE = cacheMaxOWAProcedure;
        CACHE_EXPIRE_AFTER_WRITE_PROCEDURE = cacheExpireAfterWriteOWAProcedure;
        CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE = cacheExpireAfterAccessOWAProcedure;
    }

    /**
     * Defaults allow up to 10000 URLs and 1000 procedures per URL, with the expiries taken from
     * ModApexSettings.
     */
    public OWAProcedures() {
        this(10000, ModApexSettings._DEFAULT_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL_CACHE,
                1000, ModApexSettings._DEFAULT_EXPIRE_AFTER_WRITE_PROCEDURE_CACHE,
                ModApexSettings._DEFAULT_EXPIRE_AFTER_ACCESS_PROCEDURE_CACHE);
    }

    public LoadingCache<String, LoadingCache<GetProcedureRequest, Procedure>> getJDBCURLToProceduresCache() {
        return jdbcURLToProceduresCache;
    }

    /**
     * Drops every URL entry, so the next lookup for any URL builds a fresh inner cache and loads
     * its procedures again.
     */
    public void resetCache() {
        jdbcURLToProceduresCache.invalidateAll();
    }

    private final class CacheLoaderForURL extends CacheLoader<String, LoadingCache<GetProcedureRequest, Procedure>> {
        @Override
        public LoadingCache<GetProcedureRequest, Procedure> load(final String jdbcURL) {

            // Build cache for procedures
            CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

            cacheBuilder.maximumSize(CACHE_MAX_OWA_PROCEDURE);

            // A setting equal to TimeDuration.disabled() leaves that expiry off, so entries then
            // stay until size eviction or a reset.
            if (!TimeDuration.disabled().equals(CACHE_EXPIRE_AFTER_WRITE_PROCEDURE)) {
                cacheBuilder.expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE_PROCEDURE.duration(), CACHE_EXPIRE_AFTER_WRITE_PROCEDURE.unit());
            }
            if (!TimeDuration.disabled().equals(CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE)) {
                cacheBuilder.expireAfterAccess(CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE.duration(), CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE.unit());
            }

            return cacheBuilder.build(new CacheLoaderForProcedureRequest());
        }
    }

    private final class CacheLoaderForProcedureRequest extends CacheLoader<GetProcedureRequest, Procedure> {

        @Override
        public Procedure load(final GetProcedureRequest getProcedureRequest) {
            // Entries are keyed by GetProcedureRequest, so a hit depends on that class's equality.
            // A hit returns the Procedure built with the connection of the request that first
            // loaded it.
            final Procedure procedure = new Procedure(getProcedureRequest.conn, getProcedureRequest.jdbcSchema,
                    getProcedureRequest.procedureName, getProcedureRequest.plsqlVersion);

            return procedure;
        }

    }
}
