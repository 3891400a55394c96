/*
 * Writes cache.metadata settings with config set --global, builds the services over the folder,
 * and takes CacheConfigurations from them to build Guava loading caches. Each load returns the
 * next value of a shared counter, so a returned number tells how many loads have happened. A
 * Ticker that reads the field now lets the tests move time forward without waiting.
 */
package oracle.dbtools.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.base.Ticker;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Metadata caches built, as their users build them, from the configurations the program derives
 * from the cache.metadata.* settings of the configuration folder.
 */
class CacheConfigurationsTest {

    @TempDir
    Path config;

    /**
     * Counts loads across all caches of one test, so 2 means an entry was loaded a second time.
     */
    private final AtomicInteger loads = new AtomicInteger();

    private long now;

    /** The configurations of the folder once config set --global has set each setting given. */
    private CacheConfigurations configurations(String... settings) throws Exception {
        // Each name and value pair runs one config set on the same folder before the services are
        // built.
        for (int i = 0; i < settings.length; i += 2) {
            new Program(config).config("", "set", "--global", settings[i], settings[i + 1]);
        }
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        ConfigurationContext.builder().using(config).build().inject(builder);
        // The services close when the method returns; the configurations taken from them are used
        // afterwards.
        try (Services services = builder.build()) {
            return services.acquire(CacheConfigurations.class);
        }
    }

    private LoadingCache<String, Integer> cache(CacheConfiguration conf) {
        Ticker ticker = new Ticker() {
            @Override
            public long read() {
                return now;
            }
        };
        // The ticker replaces the clock, so expiry follows now, in nanoseconds from 0.
        return conf.cacheBuilder().ticker(ticker).build(CacheLoader.from(key -> loads.incrementAndGet()));
    }

    @Test
    void loadedEntryIsServedUntilItExpiresOrIsInvalidated() throws Exception {
        LoadingCache<String, Integer> privileges = cache(configurations().privileges());
        assertEquals(1, privileges.getUnchecked("hr"));
        assertEquals(1, privileges.getUnchecked("hr"));
        // With the default settings, privilege entries expire after one second: at 999 ms the
        // entry is still served, and at 1000 ms it is loaded again.
        now += TimeUnit.MILLISECONDS.toNanos(999);
        assertEquals(1, privileges.getUnchecked("hr"));
        now += TimeUnit.MILLISECONDS.toNanos(1);
        assertEquals(2, privileges.getUnchecked("hr"));
        // invalidate forces a load on the next read, whatever the time.
        privileges.invalidate("hr");
        assertEquals(3, privileges.getUnchecked("hr"));
    }

    @Test
    void globalSettingsApplyToTheMetadataCaches() throws Exception {
        CacheConfigurations disabled = configurations("cache.metadata.enabled", "false");
        LoadingCache<String, Integer> modules = cache(disabled.resourceModules());
        modules.getUnchecked("hr");
        // With metadata caching off, the resource modules cache loads on every read, so the second
        // read returns 2.
        assertEquals(2, modules.getUnchecked("hr"));
        LoadingCache<String, Integer> jwks = cache(disabled.jwkState());
        // The two reads run in order and return equal values, so the JWK state cache still keeps
        // its entry while metadata caching is off.
        assertEquals(jwks.getUnchecked("hr"), jwks.getUnchecked("hr"));

        CacheConfigurations longer = configurations("cache.metadata.enabled", "true", "cache.metadata.timeout", "10m",
            "cache.metadata.principals.maximumSize", "1");
        LoadingCache<String, Integer> principals = cache(longer.principals());
        int hr = principals.getUnchecked("hr");
        // With a ten-minute timeout, the entry is still served after nine minutes.
        now += TimeUnit.MINUTES.toNanos(9);
        assertEquals(hr, principals.getUnchecked("hr"));
        principals.getUnchecked("scott");
        // A maximum size of 1 evicts hr once scott is loaded.
        assertEquals(1, principals.size());
    }

    @Test
    void statisticsAreRecordedWhenACacheIsSetToRecordThem() throws Exception {
        LoadingCache<String, Integer> principals = cache(configurations("cache.metadata.principals.recordStats", "true").principals());
        principals.getUnchecked("hr");
        principals.getUnchecked("hr");
        // The first read is a miss that loads the entry, and the second is the one hit.
        assertEquals(1, principals.stats().hitCount());
    }
}
