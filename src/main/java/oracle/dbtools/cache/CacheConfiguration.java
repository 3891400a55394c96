package oracle.dbtools.cache;

import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Provide a simple mechanism for configuring a cache that incorporates {@link CacheBuilder}'s options.
 *
 */
public class CacheConfiguration {
    
    /**
     * A builder for creating {@link CacheConfiguration}'s.
     * The builder has methods that mirror {@link CacheBuilder}'s.
     */
    public static class Builder {
        
        /**
         * @return initialised {@link CacheConfiguration} instance
         */
        public CacheConfiguration build() {
            // The builder's own map is handed over, not copied, so later calls on this same
            // builder also change the configuration returned here.
            return new CacheConfiguration(conf);
        }
        
        public Builder concurrencyLevel(int value) {
            return set(_CONCURRENCY_LEVEL, value);
        }
        
        /**
         * Include all the properties from a {@link Configuration} that {@link String#startsWith(String) match}
         * the property prefix. No trimming is performed on the matching properties. The property prefix should
         * specify a fully qualified prefix i.e 'cache.metadata.<i>cachename</i>' .
         * The prefix is normalised to include a '.' separator at the end.
         * 
         * @param conf configuration to read
         * @param propertyPrefix prefix of properties
         * @return an initialised {@link Builder} instance
         */
        public Builder conf(Configuration conf, String propertyPrefix) {
            // Matching keys lose the prefix. For example, with prefix "cache.metadata.privileges",
            // the property "cache.metadata.privileges.maximumSize" is stored as "maximumSize".
            Map<String,String> subset = subset(conf, normalize(propertyPrefix));
            return conf(subset);
        }
        
        /**
         * Include all the properties from the {@code conf} property=value mappings.
         * No trimming is performed on the matching properties.
         * 
         * @param conf configuration to read
         * @return an initialised {@link Builder} instance
         */
        public Builder conf(Map<String,String> conf) {
            // Values already present for the same key are replaced. Call order therefore decides
            // the result: a setter called after conf(...) wins over the configured value, and a
            // conf(...) call made later wins over an earlier setter.
            this.conf.putAll(conf);
            return this;
        }
        
        /**
         * Set whether the cache is enabled. A disabled cache is equivalent to maximumSize=<b>0</b>.
         * 
         * @param enabled iff {@code true} the cache is enabled else it is not
         * @return an initialised {@link Builder} instance
         */
        public Builder enabled(boolean enabled) {
            // Disabling leaves any maximumSize value untouched. The stored value is only replaced
            // by 0 in the generated spec text.
            if (enabled) {
                set(ENABLED, "true");
            } else {
                // maximumSize is forced to 0 later - see #cacheBuilderTextSpec
                set(ENABLED, "false");
            }
            return this;
        }
        
        public Builder expireAfterAccess(TimeDuration value) {
            return set(_EXPIRE_AFTER_ACCESS, value.toString());
        }
        
        public Builder expireAfterWrite(TimeDuration value) {
            return set(_EXPIRE_AFTER_WRITE, value.toString());
        }
        
        public Builder initialCapacity(int value) {
            return set(_INITIAL_CAPACITY, value);
        }
        
        public Builder maximumSize(int value) {
            return set(_MAXIMUM_SIZE, value);
        }
        
        public Builder recordStats(boolean recordStats) {
            String value = PrimitiveTypes.string(recordStats);
            return set(_RECORD_STATS, value);
        }
        
        public Builder refreshAfterWrite(TimeDuration value) {
            return set(_REFRESH_AFTER_WRITE, value.toString());
        }
        
        
      
        /**
         * Expects a non-null prefix. "cache.metadata.jwks" becomes "cache.metadata.jwks.", so a
         * property such as "cache.metadata.jwksX" is not matched.
         */
        private String normalize(String propertyPrefix) {
            if (!propertyPrefix.endsWith(".")) {
                return propertyPrefix + ".";
            } else {
                return propertyPrefix;
            }
        }
        
        private Builder set(String property, int value) {
            return set(property, Integer.toString(value));
        }
        
        private Builder set(String property, String value) {
            conf.put(property, value);
            return this;
        }

        /**
         * Every key under the prefix is kept, including ones CacheBuilder does not know, such as
         * "enabled" and "syncFrequency". Those are filtered out later, when the spec text is
         * built.
         */
        private Map<String,String> subset(Configuration conf, String propertyPrefix) {
            int prefixLen = propertyPrefix.length();
            Map<String,String> values = new LinkedHashMap<String,String>();
            for (String property : conf.propertyNames()) {
                if (property.startsWith(propertyPrefix)) {
                    String key = property.substring(prefixLen);
                    String value = conf.get(property);
                    values.put(key, value);
                }
            }
            return values;
        }
        
        private final Map<String,String> conf = new LinkedHashMap<String,String>();
    }
    
    /**
     * Create a {@link CacheBuilder} from the specification text of this configuration.
     * 
     * @return an initialised cache builder
     */
    public CacheBuilder<Object,Object> cacheBuilder() {
        // CacheBuilder.from throws IllegalArgumentException when a value in the spec is not in a
        // form it accepts. An empty spec gives a builder with no limits.
        String spec = cacheBuilderTextSpec();
        CacheBuilder<Object,Object> b = CacheBuilder.from(spec);
        return b;
    }

    /**
     * @return true iff the cache backing this configuration is enabled
     */
    public boolean enabled() {
        // An explicit "enabled" value takes precedence. Without one, maximumSize decides: 0 means
        // disabled, and any other number means enabled. With neither set, the cache is disabled,
        // so an empty configuration is disabled.
        Boolean enabled = PrimitiveTypes.valueOf(conf.get(ENABLED), Boolean.class);
        if (enabled==null) {
            // Let's ensure disabled means an empty cache so store not cached
            Integer maximumSize = PrimitiveTypes.valueOf(conf.get(_MAXIMUM_SIZE), Integer.class);
            if (maximumSize!=null) {
                return maximumSize != 0;
            } else {
                return DEFAULT_STATUS;
            }
        }
        return enabled.booleanValue();
    }

    /**
     * @return a builder initialised with the details of this configuration
     */
    public Builder modify() {
        return new Builder().conf(conf);
    }

    /**
     * syncFrequency is not in CACHE_PROPERTIES, so it never reaches the CacheBuilder spec. It
     * defaults to one minute.
     */
    public TimeDuration syncFrequency() {
        String text = conf.get(SYNC_FREQUENCY);
        if (text==null) {
            return DEFAULT_SYNC_FREQUENCY;
        }
        return TimeDuration.parse(text);
    }

    /**
     * Generate the cache builder configuration specification text. Takes into account whether the cache is enabled or not.
     */
    @Override
    public String toString() {
        return cacheBuilderTextSpec();
    }

    /**
     * Generate the cache builder configuration specification text. Takes into account whether the cache is enabled or not.
     * @return comma separated property=value specification
     */
    private String cacheBuilderTextSpec() {
        // Enabled status is read from the stored map before the working copy has maximumSize
        // overridden.
        boolean enabled = enabled();
        // This works on a copy, so forcing maximumSize to 0 never changes the stored configuration
        // or what enabled() later reports.
        Map<String,String> conf = new LinkedHashMap<String,String>(this.conf);
        StringBuilder text = new StringBuilder(100);
        if (!enabled) {
            // Let's default the cache to disabled.
            conf.put(_MAXIMUM_SIZE, "0");
        }
        // Only keys listed in CACHE_PROPERTIES are emitted, in that list's order. Other keys would
        // make CacheBuilder.from reject the spec. For example, initialCapacity=10,
        // maximumSize=1000 and enabled=false give
        // "initialCapacity=10,maximumSize=0,expireAfterWrite=<duration>".
        for (Iterator<String> properties=CACHE_PROPERTIES.iterator(); properties.hasNext(); ) {
            String property = properties.next();
            String value = conf.get(property);
            if (value!=null && _RECORD_STATS.equals(property)) {
                // CacheBuilder expects recordStats as a bare flag without a value.
                if (Boolean.parseBoolean(value)) {
                    text.append(property);
                    text.append(',');
                }
            } else if (value!=null) {
                text.append(property);
                text.append('=');
                text.append(value);
                text.append(',');
            }
        }
        // Drops the trailing comma. When no property is set, the spec stays empty.
        if (text.length()>0 && text.charAt(text.length()-1)==',') {
            text.deleteCharAt(text.length()-1);
        }
        String spec = text.toString();
        return spec;
    }
    
    
    private CacheConfiguration(Map<String,String> conf) {
        this.conf = conf;
    }
    
    private final Map<String,String> conf;
  
    
    // ####################################################################
    
    /** cache property name: {@value}. Whether the cache is enabled */
    public static final String ENABLED = "enabled";
    
    /** cache property name: {@value}. {@link CacheBuilder#concurrencyLevel(int)} */
    private static final String _CONCURRENCY_LEVEL  = "concurrencyLevel";
    
    /** cache property name: {@value}. {@link CacheBuilder#expireAfterAccess(long, java.util.concurrent.TimeUnit)} */
    private static final String _EXPIRE_AFTER_ACCESS = "expireAfterAccess";
    
    /** cache property name: {@value}. {@link CacheBuilder#expireAfterWrite(long, java.util.concurrent.TimeUnit)} */
    private static final String _EXPIRE_AFTER_WRITE = "expireAfterWrite";
    
    /** cache property name: {@value}. {@link CacheBuilder#initialCapacity(int)} */
    private static final String _INITIAL_CAPACITY = "initialCapacity";
    
    /** cache property name: {@value}. {@link CacheBuilder#maximumSize(long)} */
    private static final String _MAXIMUM_SIZE = "maximumSize";
    
    /** cache property name: {@value}. {@link CacheBuilder#recordStats()} */
    private static final String _RECORD_STATS = "recordStats";
    
    /** cache property name: {@value}. {@link CacheBuilder#refreshAfterWrite(long, java.util.concurrent.TimeUnit)} */
    private static final String _REFRESH_AFTER_WRITE = "refreshAfterWrite";
    
    
    /**
     * This fixes both which properties are passed to CacheBuilder and the order in which they
     * appear in the spec.
     */
    private static final List<String> CACHE_PROPERTIES = Arrays.asList(
        _CONCURRENCY_LEVEL, _INITIAL_CAPACITY, 
        _MAXIMUM_SIZE, 
        _EXPIRE_AFTER_ACCESS, _EXPIRE_AFTER_WRITE, 
        _RECORD_STATS,
        _REFRESH_AFTER_WRITE
    );
    
    
    private static final boolean DEFAULT_STATUS = false;
    private static final TimeDuration DEFAULT_SYNC_FREQUENCY = new TimeDuration(1L, TimeUnit.MINUTES);
    private static final String SYNC_FREQUENCY = "syncFrequency";

}
