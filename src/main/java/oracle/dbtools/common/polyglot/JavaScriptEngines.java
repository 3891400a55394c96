package oracle.dbtools.common.polyglot;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;

/**
 * The {@link JavaScriptEngines} service provides {@link JavaScriptEngine}
 * services.
 * 
 */
@Provides @ApplicationScoped
public class JavaScriptEngines {
    
    /**
     * The {@link JavaScriptEngines} constructor. This constructor is intended
     * for use by the framework in conjunction with dependency injection; this
     * constructor is not intended for use by clients.
     * 
     * @param log the log.
     * @param cacheTimeout the java script engine timeout.
     */
    @Inject
    JavaScriptEngines(final Log log, @Named("js.engine.cache.timeout") final TimeDuration cacheTimeout) {
        this.log = log;
        
        final CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        // A negative duration, as with the default "-1s", turns caching off: a maximum size of
        // zero evicts each engine right after it is loaded, so every call acquires a new one. Any
        // duration of zero or more keeps each engine for that long after it is loaded.
        if (cacheTimeout.duration() > -1) {
            cacheBuilder.expireAfterWrite(cacheTimeout.duration(), cacheTimeout.unit());
        }
        else {
            cacheBuilder.maximumSize(0L);
        }
        
        this.engineCache = cacheBuilder.build(new EngineLoader());
    }
    
    /**
     * Returns a JavaScript engine suitable for use with the host and document
     * specified by the {@code request}. The engine may already be in use
     * elsewhere.
     * 
     * @param request the HTTP request used to construct the effective script path.
     * @return a JavaScript engine, or {@code null}.
     */
    public JavaScriptEngine get(final HttpServletRequest request) {
        try {
            // The key compares only by request URI. Requests for the same path share one engine
            // even when they carry different Services, and the engine is built from the Services
            // of whichever request loaded it first.
            return this.engineCache.get(new CacheKey(request));
        }
        catch (ExecutionException e) {
            // Only checked failures from the loader arrive here. They are logged at info, and
            // callers must expect null. Unchecked failures reach the caller wrapped in Guava's
            // UncheckedExecutionException.
            this.log.info(e);
            return null;
        }
    }
    
    /**
     * A simple Cache key object.
     */
    private final class CacheKey {
        
        /**
         * Create the cache key for the request.
         * 
         * @param request the http request.
         */
        CacheKey(final HttpServletRequest request) {
            this.path = request.getRequestURI();
            // Precondition: the request must carry the Services attribute, or the load cannot
            // acquire an engine.
            this.services = (Services)request.getAttribute(Services.SERVICES_ATTRIBUTE);
        }
        
        /**
         * Gets the hashCode for this cache key.
         * 
         * @return the cache keys hashCode.
         */
        @Override
        public int hashCode() {
            // Must stay consistent with equals: both use the path alone, and services plays no
            // part in identity.
            return this.path.hashCode();
        }
        
        /**
         * Returns true if both keys represent the same request.
         * 
         * @param anObject the object under test.
         * @return true if the two keys represent the same request; false otherwise.
         */
        public boolean equals(final Object anObject) {
            if (anObject instanceof CacheKey) {
                return this.path.equals(((CacheKey)anObject).path);
            }
            else {
                return false;
            }
        }
        
        /** the cache keys path. */
        private final String path;
        /** the services associated with the cache key. */
        private final Services services;
        
    }
    
    /**
     * A script engine loader.
     */
    private final class EngineLoader extends CacheLoader<CacheKey,JavaScriptEngine> {
        
        /**
         * Loads a new {@link JavaScriptEngine} for the designated request and
         * services.
         * 
         * @param key the cache key.
         * @return the java script engine.
         */
        @Override
        public JavaScriptEngine load(final CacheKey key) throws Exception {
            JavaScriptEngines.this.log.fine("EngineLoader loading for " + key.path);
            return key.services.acquire(JavaScriptEngine.class);
        }
        
    }
    
    /** the log. */
    private final Log log;
    /** the cache map. */
    private final LoadingCache<CacheKey,JavaScriptEngine> engineCache;
    
}
