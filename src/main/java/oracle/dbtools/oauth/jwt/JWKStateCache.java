package oracle.dbtools.oauth.jwt;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Keeps the key state of each URL mapping target, so that its key set is fetched once rather than
 * for every token.
 */
@Provides
@ApplicationScoped
public class JWKStateCache {
	private final Log log;
	private final Map<URLMappingTargetIdentifier, JWKState> states = new ConcurrentHashMap<>();

	@Inject
	public JWKStateCache(Log log) {
		this.log = log;
	}

	/**
	 * The cached key state of the target, loaded when there is none yet.
	 *
	 * @return the key state, empty if it cannot be loaded
	 */
	public Optional<JWKState> get(URLMappingTargetIdentifier target, JWKStateLoader loader) {
		// Not atomic: two threads that miss at once may both load, and the later put wins.
		JWKState state = states.get(target);
		if (state != null) {
			return Optional.of(state);
		}
		return refresh(target, loader);
	}

	/**
	 * Loads the key state of the target again, replacing the cached one. A state that cannot be
	 * loaded, for example because the target has no JWT profile, is dropped from the cache.
	 *
	 * @return the key state, empty if it cannot be loaded
	 */
	public Optional<JWKState> refresh(URLMappingTargetIdentifier target, JWKStateLoader loader) {
		try {
			JWKState state = loader.load();
			states.put(target, state);
			return Optional.of(state);
		} catch (Exception e) {
			states.remove(target);
			log.fine("No JWK state for: " + target);
			log.fine(e);
			return Optional.empty();
		}
	}
}
