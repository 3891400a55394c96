/*
 * Builds the cache configurations for several metadata and related caches from one Configuration
 * when the object is injected. Each cache starts from a fixed default CacheConfiguration, copies
 * it through modify(), overlays the properties found under cache.metadata.<name>. with that prefix
 * stripped, and builds the result into a final field that a getter returns. Modules, privileges
 * and principals also take the global cache.metadata.enabled and cache.metadata.timeout values,
 * applied after their own properties so the global values win. Validation, host, overrides and
 * tenantmapping are forced enabled last, while jwks and graphql keep their own settings as given.
 */
package oracle.dbtools.cache;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CacheConfigurations {
    
    /**
     * Every configuration is computed here once, because the builders copy the matching property
     * values, so later changes to conf are not seen by the getters.
     */
    @Inject 
    public CacheConfigurations(Configuration conf) {
        this.resourceModules = configuration(DEFAULT_MODULES_CONF, conf, _CACHE+"modules");
        this.privileges = configuration(DEFAULT_PRIVILEGES_CONF, conf, _CACHE+"privileges");
        this.principals = configuration(DEFAULT_PRINCIPALS_CONF, conf, _CACHE+"principals");
        // enabled(true) comes after the per-cache properties, so it replaces both the default's
        // enabled flag and any cache.metadata.validation.enabled value; the same holds on the next
        // three lines.
        this.validation = DEFAULT_VALIDATION_CONF.modify().conf(conf, _CACHE+"validation").enabled(true).build();
        this.host = DEFAULT_HOST_VALIDATION_BUILDER.modify().conf(conf, _CACHE+"host").enabled(true).build();
        this.schemaPropertyOverrides = DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER.modify().conf(conf, _CACHE+"overrides").enabled(true).build();
        this.tenantMapping = DEFAULT_TENANT_MAPPING_BUILDER.modify().conf(conf, _CACHE+"tenantmapping").enabled(true).build();
        // Neither a forced flag nor the global settings apply here: jwks and graphql stay enabled
        // unless their own prefix says otherwise, e.g. cache.metadata.jwks.enabled=false makes the
        // text spec carry maximumSize=0.
        this.jwkState = DEFAULT_JWKS_PROPERTIES_BUILDER.modify().conf(conf, _CACHE+"jwks").build();
        this.webServiceSchema = DEFAULT_GRAPHQL_BUILDER.modify().conf(conf, _CACHE+"graphql").build();
    }
    
    /**
     * The order of overlays sets precedence: the defaults from existing, then the per-cache
     * properties, then the global flag and timeout. For example, with
     * cache.metadata.modules.maximumSize=5000 and cache.metadata.enabled=false, the map keeps
     * maximumSize=5000, but enabled() is false, so the generated spec forces maximumSize=0.
     */
    private CacheConfiguration configuration(CacheConfiguration existing, Configuration conf, String prefix) {
        CacheConfiguration.Builder builder = existing.modify().conf(conf, prefix);
        Boolean enabled = PrimitiveTypes.valueOf(conf.get(_METADATA_CACHE_ENABLED), Boolean.class);
        if (enabled!=null) {
            builder.enabled(enabled);
        }
        // A global timeout overwrites the same expireAfterWrite key, so a value set under
        // cache.metadata.privileges.expireAfterWrite is replaced when both are present.
        String timeout = conf.get(_METADATA_CACHE_TIMEOUT);
        if (timeout!=null) {
            builder.expireAfterWrite(TimeDuration.parse(timeout));
        }
        CacheConfiguration configuration = builder.build();
        return configuration;
    }

    public CacheConfiguration privileges() {
        return privileges;
    }
    
    public CacheConfiguration resourceModules() {
        return resourceModules;
    }
    
    public CacheConfiguration principals() {
        return principals;
    }
    
    public CacheConfiguration schemaPropertyOverrides() {
        return schemaPropertyOverrides;
    }
    
    public CacheConfiguration jwkState() {
        return jwkState;
    }

    public CacheConfiguration validation() {
        return validation;
    }
    
    public CacheConfiguration host() { return host; }
    
    public CacheConfiguration tenantMapping() {
        return tenantMapping;
    }
    
    public CacheConfiguration webServiceSchema() {
        return webServiceSchema;
    }
    
    
    private final CacheConfiguration privileges;
    private final CacheConfiguration resourceModules;
    private final CacheConfiguration validation;
    private final CacheConfiguration host;
    private final CacheConfiguration schemaPropertyOverrides;
    private final CacheConfiguration tenantMapping;
    private final CacheConfiguration jwkState;
    private final CacheConfiguration webServiceSchema;
    private final CacheConfiguration principals;

    
    
    
    
    // ####################################################################
    
    private static final TimeDuration DEFAULT_JWKS_EXPIRE_AFTER_ACCESS = new TimeDuration(8L, TimeUnit.HOURS);
    private static final TimeDuration DEFAULT_JWKS_EXPIRE_AFTER_WRITE = new TimeDuration(5L, TimeUnit.MINUTES);
    private static final int DEFAULT_JWKS_INITIAL_CAPACITY = 10;
    private static final int DEFAULT_JWKS_MAXIMUM_SIZE = 10000;
    
    private static final Boolean DEFAULT_JWKS_ENABLED = true;
    private static final TimeDuration DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_ACCESS = new TimeDuration(1L, TimeUnit.MINUTES);
    private static final TimeDuration DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_WRITE = new TimeDuration(2L, TimeUnit.MINUTES);
    private static final Boolean DEFAULT_WEB_SERVICE_SCHEMA_ENABLED = true;
    
    /**
     * The one-second write expiry here and for privileges, and the thirty seconds for principals,
     * are the values that cache.metadata.timeout replaces when it is set.
     */
    private static final CacheConfiguration DEFAULT_MODULES_CONF = new CacheConfiguration.Builder()
        .initialCapacity(100)
        .enabled(true)
        .maximumSize(2500)
        .expireAfterWrite(new TimeDuration(1L, TimeUnit.SECONDS))
        .build();
    private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF = new CacheConfiguration.Builder()
        .initialCapacity(50)
        .enabled(true)
        .maximumSize(1000)
        .expireAfterWrite(new TimeDuration(1L, TimeUnit.SECONDS))
        .build();
    /**
     * Its enabled(false) never reaches the built validation configuration, because the constructor
     * applies enabled(true) after copying it; the same holds for the host default below.
     */
    private static final CacheConfiguration DEFAULT_VALIDATION_CONF = new CacheConfiguration.Builder()
        .initialCapacity(10)
        .maximumSize(1000)
        .enabled(false)
        .expireAfterWrite(new TimeDuration(30L, TimeUnit.MINUTES))
        .build();
    private static final CacheConfiguration DEFAULT_HOST_VALIDATION_BUILDER = new CacheConfiguration.Builder()
        .initialCapacity(10)
        .maximumSize(1000)
        .enabled(false)
        .expireAfterWrite(new TimeDuration(30L, TimeUnit.MINUTES))
        .build();
    private static final CacheConfiguration DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER = new CacheConfiguration.Builder()
        .initialCapacity(10)
        .maximumSize(10000)
        .enabled(true)
        .expireAfterWrite(new TimeDuration(10L, TimeUnit.MINUTES))
        .build();
    /**
     * Empty default: after the forced enabled flag, the spec lists only what is supplied under
     * cache.metadata.tenantmapping., or nothing at all.
     */
    private static final CacheConfiguration DEFAULT_TENANT_MAPPING_BUILDER = new CacheConfiguration.Builder()
        .build();
    private static final CacheConfiguration DEFAULT_JWKS_PROPERTIES_BUILDER = new CacheConfiguration.Builder()
        .initialCapacity(10)
        .maximumSize(10000)
        .enabled(DEFAULT_JWKS_ENABLED)
        .expireAfterWrite(DEFAULT_JWKS_EXPIRE_AFTER_WRITE)
       .build();
    private static final CacheConfiguration DEFAULT_GRAPHQL_BUILDER = new CacheConfiguration.Builder()
        .enabled(DEFAULT_WEB_SERVICE_SCHEMA_ENABLED)
        .expireAfterAccess(DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_ACCESS)
        .expireAfterWrite(DEFAULT_WEB_SERVICE_SCHEMA_EXPIRE_AFTER_WRITE)
        .build();
    private static final CacheConfiguration DEFAULT_PRINCIPALS_CONF = new CacheConfiguration.Builder()
        .initialCapacity(100)
        .enabled(true)
        .maximumSize(2500)
        .expireAfterWrite(new TimeDuration(30L, TimeUnit.SECONDS))
        .build();
    
    
    /** common prefix of all metadata cache properties */
    private static final String _CACHE = "cache.metadata.";
    
    private static final String OVERRIDES = _CACHE + "overrides";
    public static final String PRIVILEGES = _CACHE + "privileges";
    private static final String RESOURCE_MODULES = _CACHE + "modules";
    private static final String VALIDATION = _CACHE + "validation";
    private static final String HOST = _CACHE + "host";
    private static final String TENANT_MAPPING = _CACHE + "tenantmapping";
    private static final String JWKS = _CACHE + "jwks";
    private static final String WEB_SERVICE_SCHEMA = _CACHE + "graphql";
    private static final String PRINCIPALS_CACHE = _CACHE + "principals";
    
    /** cache property : {@value}, value is expected to be a <b>{@link Boolean#valueOf(String) boolean}</b> */ 
    static final String _METADATA_CACHE_ENABLED = _CACHE + CacheConfiguration.ENABLED;
    
    /** cache property : {@value}, value is expected to be a <b>{@link TimeDuration TimeDuration}</b> */ 
    static final String _METADATA_CACHE_TIMEOUT = _CACHE + "timeout";
    
}
