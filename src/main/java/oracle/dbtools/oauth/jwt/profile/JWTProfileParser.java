/*
 * Registers the JWT profile parser. It hands the key provider, clock, log and comma-separated
 * prohibited scopes to JWTBaseParser, and refuses construction when the JWT profile setting is
 * off.
 */
package oracle.dbtools.oauth.jwt.profile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.oauth.jwt.JWKStateProvider;
import oracle.dbtools.oauth.jwt.JWTBaseParser;
import oracle.dbtools.oauth.jwt.JWTParser;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JWTProfileParser
		extends JWTBaseParser
		implements JWTParser {
	private static final String PROHIBITED_SCOPES_DELIMITER = ",";

	@Inject
	public JWTProfileParser(
			final JWKStateProvider jwkStateProvider,
			final Clock clock,
			final Log log,
			@Named("security.jwt.profile.enabled") final Boolean jwtProfileEnabled,
			@Optional @Named("security.jwt.profile.prohibited.scopes") final String prohibitedScopes) {
		super(jwkStateProvider, clock, log, toList(prohibitedScopes, PROHIBITED_SCOPES_DELIMITER));
		// The check follows super because Java requires the base constructor to run first. The
		// thrown IllegalArgumentException stops the parser from being created.
		if (!jwtProfileEnabled) {
			throw new IllegalArgumentException("JWT Profile feature is not enabled");
		}
	}

	/**
	 * Null gives an empty list. Otherwise the input is split on the delimiter without trimming, so
	 * "a, b" yields "a" and " b", and String.split drops trailing empty entries, so "a,b," yields
	 * "a" and "b".
	 */
	private static List<String> toList(String input, String delimeter) {
		if (input == null) {
			return Collections.EMPTY_LIST;
		}
		return Stream.of(input.split(delimeter))
				.collect(Collectors.toList());
	}
}
