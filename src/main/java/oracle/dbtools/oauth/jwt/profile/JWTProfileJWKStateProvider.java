/*
 * Supplies the JWK state used to check a token's key. get looks up the cached state for the
 * injected URL mapping target, loading it through the injected loader, and returns that state only
 * when it holds the requested key. A missing key triggers one forced refresh, so a newly added key
 * can be found before the cache entry is replaced.
 */
package oracle.dbtools.oauth.jwt.profile;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Optional;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.JWKIdentifier;
import oracle.dbtools.oauth.jwt.JWKState;
import oracle.dbtools.oauth.jwt.JWKStateCache;
import oracle.dbtools.oauth.jwt.JWKStateLoader;
import oracle.dbtools.oauth.jwt.JWKStateProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
public class JWTProfileJWKStateProvider implements JWKStateProvider {
	private final JWKStateCache jwkStateCache;
	private final JWKStateLoader jwkStateLoader;
	private final Log log;
	private final URLMappingTargetIdentifier targetIdentifier;

	@Inject
	public JWTProfileJWKStateProvider(JWKStateCache jwkStateCache,
                                         JWKStateLoader jwkStateLoader,
                                         URLMappingTargetIdentifier targetIdentifier,
                                         Log log)
			throws SQLException, IOException, ParseException {
		this.jwkStateCache = jwkStateCache;
		this.jwkStateLoader = jwkStateLoader;
		this.targetIdentifier = targetIdentifier;
		this.log = log;
	}

	@Override
	public Optional<JWKState> get(JWKIdentifier jwkIdentifier) {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE((Object) jwkIdentifier);

		// return JWKState based on target from cache, don't refresh - just check if the key exists
		Optional<JWKState> jwkState = jwkStateCache.get(targetIdentifier, jwkStateLoader);
		if (jwkState.isPresent()) {
			if (jwkState.get().hasJWK(jwkIdentifier)) {
				return jwkState;
			} else {
				// key not known from cached entry, do a final attempt to force a refresh
				Optional<JWKState> refreshedJWKState = jwkStateCache.refresh(targetIdentifier, jwkStateLoader);
				if (refreshedJWKState.isPresent() && refreshedJWKState.get().hasJWK(jwkIdentifier)) {
					return refreshedJWKState;
				}
				return Optional.empty();
			}
		} else {
			return Optional.empty();
		}
	}
}
