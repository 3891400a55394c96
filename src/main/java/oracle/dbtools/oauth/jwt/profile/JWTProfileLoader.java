/*
 * Builds the JWT profile from the ORDS_METADATA.USER_ORDS_JWT_PROFILE view through the injected
 * "ords" connection. call first runs a PL/SQL name resolution of that view as an existence probe,
 * and the profile row is queried only if the probe succeeds. Skew and age come from the row when
 * they are set, otherwise from the global settings. JWKS size and timeouts always come from the
 * global settings. A missing view, or a view with no rows, ends in
 * JWTProfileNotAvailableException.
 */
package oracle.dbtools.oauth.jwt.profile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JWTProfileLoader implements Callable<JWTProfile> {
	private final TimeDuration globalAllowedSkew;
	private final TimeDuration globalAllowedAge;
	private final int globalJWKSMaxSize;
	private final TimeDuration globalJWKSConnectionTimeout;
	private final TimeDuration globalJWKSReadTimeout;
	private final Connection conn;
	private final Log log;

	/**
	 * The block only resolves the name and returns no data. Resolving a name that cannot be found
	 * raises an SQLException, which JWTMetadataAvailable turns into false.
	 */
	private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE = "DECLARE"
			+ " schema  VARCHAR2(30);"
			+ " part1 VARCHAR2(30);"
			+ " part2 VARCHAR2(30);"
			+ " dblink  VARCHAR2(30);"
			+ " part1_type  NUMBER(10);"
			+ " object_number NUMBER(10);"
			+ "BEGIN"
			+ "  dbms_utility.name_resolve('ords_metadata.user_ords_jwt_profile', 0, schema, part1, part2, dblink, part1_type, object_number);"
			+ "END;";

	/**
	 * Columns are read by name in JWTProfile(ResultSet). getTimeDuration reads allowed_skew and
	 * allowed_age as numbers of seconds.
	 */
	private static final String JWT_PROPERTIES_STMT = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age"
			+ " FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

	@Inject
	public JWTProfileLoader(final Log log,
							 @Named("ords") final Connection conn,
							 @Named("security.jwt.allowed.skew") final TimeDuration allowedSkew,
							 @Named("security.jwt.allowed.age") final TimeDuration allowedAge,
							 @Named("security.jwks.size") final int jwksMaxSize,
							 @Named("security.jwks.connection.timeout") final TimeDuration jwksConnectionTimeout,
							 @Named("security.jwks.read.timeout") final TimeDuration jwksReadTimeout) {
		this.log = log;
		this.conn = conn;
		this.globalAllowedSkew = allowedSkew;
		this.globalAllowedAge = allowedAge;
		this.globalJWKSMaxSize = jwksMaxSize;
		this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
		this.globalJWKSReadTimeout = jwksReadTimeout;
	}

	@Override
	public JWTProfile call()
			throws Exception {
		Optional<JWTProfile> JWTProfile = JWTProfile(conn);

		if (JWTProfile.isEmpty()) {
			throw new JWTProfileNotAvailableException();
		} else {
			return JWTProfile.get();
		}
	}

	private Optional<JWTProfile> JWTProfile(Connection conn)
            throws SQLException, MalformedURLException {
        if(JWTMetadataAvailable()) {
    	    try (Statement stmt = conn.createStatement();
    	         ResultSet rs = stmt.executeQuery(JWT_PROPERTIES_STMT)) {
    	      // Only the first row is used, and any further rows are ignored.
    	      if (rs.next()) {
    	        return Optional.of(JWTProfile(rs));
    	      } else {
    	        return Optional.empty();
    	      }
    	    }
        } else {
            return Optional.empty();
        }
	}

	/**
	 * Create the JWT Profile from the current row.
	 */
	JWTProfile JWTProfile(ResultSet rs)
        throws SQLException, MalformedURLException {
	    // The URL constructor throws MalformedURLException for an unparseable jwk_url. The
	    // JWTProfile constructor's argument checks apply to issuer and audience. Both kinds of
	    // failure propagate out of call.
	    return new JWTProfile(new URL(rs.getString("jwk_url")),
	    	    rs.getString("issuer"),
				rs.getString("audience"),
				getTimeDuration(rs.getBigDecimal("allowed_skew"), globalAllowedSkew),
				getTimeDuration(rs.getBigDecimal("allowed_age"), globalAllowedAge),
				globalJWKSMaxSize,
				globalJWKSConnectionTimeout,
				globalJWKSReadTimeout);
	}

	/**
	 * Null means the column was not set, so the global setting applies. A positive value is taken
	 * as whole seconds after dropping the fraction, and zero or less disables the check. For
	 * example, 30 gives 30 seconds, 1.9 gives 1 second, 0.5 truncates to 0 and so disables, and -1
	 * disables.
	 */
	private TimeDuration getTimeDuration(final BigDecimal value, final TimeDuration defaultValue) {
		if (value == null) {
			return defaultValue;
		}

		final long specifiedLongValue = value.longValue();

		if (specifiedLongValue <= 0) {
			// disabled
			return TimeDuration.disabled();
		} else {
			// enabled with defined value
			final TimeDuration specifiedValue = new TimeDuration(value.longValue(), TimeUnit.SECONDS);
			return specifiedValue;
		}
	}

    /**
     * Any SQLException during the probe counts as absent metadata, so call reports
     * JWTProfileNotAvailableException instead of the SQL error.
     */
    private boolean JWTMetadataAvailable() {
        try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
                ResultSet rs = stmt.executeQuery()) {
                return true;
        } catch (SQLException e) {
            log.fine("SQLException reported while trying to verify USER_ORDS_JWT view");
            log.fine(e);
            // Failure here means ORDS_METADATA.USER_ORDS_JWT_PROFILE could not be resolved
            return false;
        }
    }
}
