package oracle.dbtools.apex.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.apex.ModApexSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The results of the request validation function, true for a procedure that is excluded. Its size
 * and expiry follow the security.maxEntries, security.validationCacheExpiration and
 * security.validationCacheExpireAfterAccess settings.
 */
@Provides
@ApplicationScoped
public class ValidatedProceduresCache {

	@Inject
	public ValidatedProceduresCache(@Named(ModApexSettings.MAX_VALIDATED_PROCEDURES) int maxEntries,
			@Named(ModApexSettings.VALIDATED_PROCEDURES_EXPIRATION) TimeDuration expireAfterWrite,
			@Named(ModApexSettings.VALIDATED_PROCEDURES_EXPIRE_AFTER_ACCESS) TimeDuration expireAfterAccess) {
		// Guava rejects a negative maxEntries with IllegalArgumentException. With zero, an entry
		// may be evicted right after it is put, so get can answer null for a key just stored.
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().maximumSize(maxEntries);
		// A disabled duration means no expiry of that kind.
		if (!TimeDuration.disabled().equals(expireAfterWrite)) {
			builder.expireAfterWrite(expireAfterWrite.duration(), expireAfterWrite.unit());
		}
		if (!TimeDuration.disabled().equals(expireAfterAccess)) {
			builder.expireAfterAccess(expireAfterAccess.duration(), expireAfterAccess.unit());
		}
		this.cache = builder.build();
		this.maxEntries = maxEntries;
	}

	/**
	 * @return true when the procedure is excluded, false when it is allowed, null when it was not
	 *         validated yet
	 */
	public Boolean get(ValidateProcedureRequest key) {
		return cache.getIfPresent(key);
	}

	public int maxSize() {
		// This is the configured limit, not the number of entries held now; size gives that.
		return maxEntries;
	}

	public void put(ValidateProcedureRequest key, boolean exclude) {
		cache.put(key, exclude);
	}

	public int size() {
		// Guava's count may include entries that have expired but have not been removed yet.
		return (int) cache.size();
	}

	private final Cache<ValidateProcedureRequest, Boolean> cache;
	private final int maxEntries;
}
