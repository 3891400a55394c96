/*
 * Resolves an OAuth bearer token to a RoleBasedPrincipal through a Guava LoadingCache keyed by
 * GetPrincipalRequest, which holds the connection, principal parser and token. On a miss, the
 * loader asks the database for the session state tied to the token, parses it into a principal,
 * and then asks separately for the token's expiration in seconds. getPrincipal serves a cached
 * entry while its expiration has not passed and reloads it once it has. An entry with no
 * expiration is evicted right after it is returned, so it is fetched from the database again on
 * every call. deleteBearerToken evicts a token's entry.
 */
package oracle.dbtools.rest.principals.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.logging.Log;

public class PrincipalsCache {

	private final LoadingCache<GetPrincipalRequest, CachedRoleBasedPrincipal> principalsCache;
	final Log log;

	public PrincipalsCache(Log log, CacheConfigurations cacheConf) {
		this.log = log;

		principalsCache = cacheConf.principals()
				.<GetPrincipalRequest, CachedRoleBasedPrincipal>cacheBuilder()
				.build(new CacheLoaderForPrincipalRequest(log));
	}

	public RoleBasedPrincipal getPrincipal(Connection conn, RoleBasedPrincipals principals, String bearerToken) throws SQLException {
		GetPrincipalRequest request = new GetPrincipalRequest(conn, principals, bearerToken);
		CachedRoleBasedPrincipal wrapper;
		try {
			// Guava does not accept a null from the loader and throws InvalidCacheLoadException
			// instead, which here means the token has no session state.
			wrapper = principalsCache.getUnchecked(request);
		} catch (CacheLoader.InvalidCacheLoadException e) {
			return null;
		}

		if (wrapper != null) {
			if (wrapper.hasExpiration()) {
				if (wrapper.isValid()) {
					return wrapper.getPrincipal();
				} else {
					// After the entry is evicted, the recursive call loads a fresh wrapper whose
					// creation time is now, together with the expiration currently reported by the
					// database.
					principalsCache.invalidate(request);
					return this.getPrincipal(conn, principals, bearerToken);
				}
			} else {
				// With no known expiration the principal is used once and dropped, so the next
				// request queries the database again.
				principalsCache.invalidate(request);
				return wrapper.getPrincipal();
			}
		}

		return null;
	}

	public void deleteBearerToken(Connection conn, RoleBasedPrincipals principals, String bearerToken) throws SQLException {
		GetPrincipalRequest request = new GetPrincipalRequest(conn, principals, bearerToken);
		// getIfPresent never triggers a load, so deleting a token that is not cached does no
		// database work.
		CachedRoleBasedPrincipal principal = principalsCache.getIfPresent(request);

		if (principal != null) {
			this.principalsCache.invalidate(request);
		}
	}

	private final class CacheLoaderForPrincipalRequest extends CacheLoader<GetPrincipalRequest, CachedRoleBasedPrincipal> {
		private final Log log;

		private CacheLoaderForPrincipalRequest(Log log) {
			this.log = log;
		}

		@Override
		public CachedRoleBasedPrincipal load(GetPrincipalRequest getPrincipalRequest) throws Exception {
			RoleBasedPrincipals principals = getPrincipalRequest.principals;
			String sessionState = null;

			// The session state comes back as a CLOB and is read fully into a String.
			try (CallableStatement call = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.STATE_FROM_BEARER(p_bearer_token => ?); end;")) {
				call.registerOutParameter(1, Types.CLOB);
				call.setString(2, getPrincipalRequest.bearerToken);
				call.execute();

				Clob clob = call.getClob(1);
				if (clob != null) {
					try (Reader stream = new ClobReader(clob)) {
						sessionState = StreamCopy.string(stream);
					}
				}

				// Returning null here surfaces in getPrincipal as InvalidCacheLoadException, which
				// it turns into a null principal.
				if (NullOrEmpty.nullOrEmpty(sessionState)) {
					return null;
				}

				RoleBasedPrincipal principal = principals.fromString(sessionState);
				CachedRoleBasedPrincipal.Builder builder =  CachedRoleBasedPrincipal.builder().principal(principal);

				// A failure of this second call is logged and otherwise ignored, so the entry is
				// built without an expiration and is treated as single-use by getPrincipal.
				try (CallableStatement call2 = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.bearer_expiration(p_bearer_token => ?); end;")) {
					call2.registerOutParameter(1, Types.NUMERIC);
					call2.setString(2, getPrincipalRequest.bearerToken);
					call2.execute();

					final BigDecimal expirationInSeconds = call2.getBigDecimal(1);

					builder = builder.expiration(expirationInSeconds);
				} catch (SQLException e) {
					log.fine("Cannot get OAuth custom client bearer token expiration. Upgrade ORDS");
				}

				return builder.build();
			} catch (SQLException e) {
				throw new InternalServerException(e);
			} catch (IOException e) {
				throw new InternalServerException(e);
			}
		}
	}
}
