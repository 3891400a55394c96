/*
 * Turns a decoded JWT payload into a claim set and works out, once at construction, which scopes
 * the token grants. Each top-level payload key becomes one JWTClaim. The scope string is taken
 * from "scope", or from "scp" when "scope" is absent, and split on single spaces. Built-in
 * administrative scopes and the caller's prohibited scopes are then removed. The result is cached
 * and returned by getScopes.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.validation.IllegalArgumentChecker;

public class JWTClaimsSet extends ClaimSet {

	private final List<String> jwtScopeClaims;


	public JWTClaimsSet(List<String> prohibitedScopes, JsonObject jsonPayload) throws JWTClaim.InvalidJWTClaimsException {
		this(prohibitedScopes, toJWTClaims(jsonPayload));
	}

	private JWTClaimsSet (List<String> prohibitedScopes, JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
		super(claims);
		// This runs after super(claims) and after field initializers, so the claims lookup and
		// BUILTIN_PROHIBITED_SCOPES are ready by the time the scopes are computed.
		jwtScopeClaims = getScopes(prohibitedScopes);
	}

	public List<String> getScopes() {
		return jwtScopeClaims;
	}

	private List<String> getScopes(List<String> prohibitedScopes) throws JWTClaim.InvalidJWTClaimsException{
		// "scp" is consulted only when "scope" is missing entirely; a present "scope" of JSON null
		// yields no scopes even if "scp" exists.
		Optional<JWTClaim> scopeClaim = getJWTClaim(JWTClaim.SCOPE_CLAIM);
		if (scopeClaim.isEmpty())
			scopeClaim = getJWTClaim(JWTClaim.SCP_CLAIM);

		if(scopeClaim.isEmpty())
			return new ArrayList<>();
		String scopeClaimValue = scopeClaim.get().getStringValue();
		if (NullOrEmpty.nullOrEmpty(scopeClaimValue))
			return new ArrayList<>();
		// A value made only of spaces splits into an empty array because Java drops trailing empty
		// strings, which is what the length check below catches.
		String[] scopes = scopeClaim.get().getStringValue().split(" ");
		if (scopes.length > 0)
			return permissibleScopes(Arrays.asList(scopes), prohibitedScopes);
		return new ArrayList<>();
	}

	private List<String> permissibleScopes(List<String> scopes, List<String> prohibitedScopes) {
		if (scopes.isEmpty())
			return scopes;
		// The list is copied because Arrays.asList is fixed-size and removeAll would throw on it.
		// For example, "openid admin" with prohibited ["admin"] gives [openid]. A null prohibited
		// list skips only the caller's filter, and the built-in list is still applied.
		List<String> modifiedScopeList = new ArrayList<String>(scopes);
		modifiedScopeList.removeAll(BUILTIN_PROHIBITED_SCOPES);
		if (prohibitedScopes != null)
			modifiedScopeList.removeAll(prohibitedScopes);
		return modifiedScopeList;
	}

	/**
	 * Each top-level payload key becomes one claim, JSON null values included; nested objects stay
	 * as single JsonValue claims.
	 */
	private static JWTClaim[] toJWTClaims(JsonObject jsonPayload) {
		IllegalArgumentChecker.ifNullThrowIAE(jsonPayload);
		List<JWTClaim> jwtClaims = new ArrayList<JWTClaim>();
		for (String key: jsonPayload.keySet()) {
			jwtClaims.add(new JWTClaim(key, jsonPayload.get(key)));
		}
		return jwtClaims.toArray(new JWTClaim[0]);
	}

	// scopes that a token may never grant
	private final List<String> BUILTIN_PROHIBITED_SCOPES = Immutables.lists().list(
			"oracle.dbtools.ords.db-api",
			"oracle.dbtools.ords.db-api.environment",
			"oracle.dbtools.ords.instanceapi.SysAdminPriv",
			"oracle.dbtools.auth.privileges.builtin.Configurations",
			"oracle.dbtools.auth.privileges.builtin.ConsoleAdmin",
			"oracle.dbtools.auth.privileges.builtin.ConsoleOperator",
			"oracle.dbtools.auth.privileges.builtin.ConsoleMonitor",
			"oracle.dbtools.sdw.admin",
			"oracle.dbtools.conf.rest.ConfigurationPrivilege");


}
