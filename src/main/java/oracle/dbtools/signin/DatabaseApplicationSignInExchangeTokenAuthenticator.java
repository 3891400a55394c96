package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.spi.JsonProvider;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.auth.jwt.JSONWebToken;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies a JSON Web Token (JWT) sent by the client when requesting an access token.
 * The JWT is first decoded by the database and its claims checked, then parsed
 * and checked again against the JWT's specification.
 * A valid JWT yields a principal for the token's subject.
 */
@Provides
public class DatabaseApplicationSignInExchangeTokenAuthenticator {
    /**
     * The JSONWebToken is built once with allowedAge and the injected clock, so age checks use
     * that clock rather than the system time directly.
     */
    @Inject
    public DatabaseApplicationSignInExchangeTokenAuthenticator(@Named("ords") final Connection conn, 
        @Named("security.token.exchange.jwt.allowed.age") final TimeDuration allowedAge,
        final RoleBasedPrincipals principals, Log log, final Clock clock, 
        @Named("security.jwt.authenticators") JWTAuthenticators tokenAuthenticators) {
        this.principals = principals;
        this.log = log;
        this.jwt = JSONWebToken.builder()
                        .allowedAge(allowedAge)
                        .clock(clock)
                        .log(log)
                        .build();
        this.conn = conn;
        this.jsonProvider = JsonProvider.provider();
        this.tokenAuthenticators = tokenAuthenticators;
    }

    /**
     * <p>
     * Verifies that JWT is a valid JWT.
     * The token is first decoded by the database, see {@link #CALL_ORDS_DECODE_JWT},
     * and its issuer and subject claims are checked. The token is then parsed
     * and its claims checked again.
     * </p>
     * 
     * @param token JSON Web Token (JWT) used to verify a JSON Database Application JDBC Sign-In request.
     * @return AuthenticationResult of VALID when the token is valid, otherwise INVALID.
     */
    protected AuthenticationResult verify(final String token) {
        // Only DATABASE verifies tokens. Any other value returns invalid without using the
        // database connection.
        if (tokenAuthenticators == JWTAuthenticators.DATABASE) {
            try {
                // check to see if the JWT is valid and its claims verified by the database.
                final JsonObject decodedPayload = decodeJWT(token);
                // The database must both decode the token and report the issuer
                // "DATABASE_APPLICATION" with a subject present. Otherwise the request is rejected
                // before the token is parsed locally.
                if( decodedPayload == null ||
                    !decodedPayload.containsKey(ISSUER_CLAIM) ||
                    !ISSUER_DATABASE_APPLICATION.equals(decodedPayload.getString(ISSUER_CLAIM)) ||
                    !decodedPayload.containsKey(SUBJECT_CLAIM)) {
                    throw new BadTokenExchangeRequestException(EXTERNAL_AUTHENTICATOR_BAD_TOKEN_EXCHANGE_REQUEST);
                }

                // check to see if the parsed jwt is valid.
                final JsonObject jsonPayload = jwt.parse(token, false);
                // The issuer and subject are checked a second time on the locally parsed claims,
                // so both checks must pass.
                if( jsonPayload == null ||
                    !ISSUER_DATABASE_APPLICATION.equals(jsonPayload.getString(ISSUER_CLAIM)) ||
                    !jsonPayload.containsKey(SUBJECT_CLAIM)) {
                    throw new BadTokenExchangeRequestException(EXTERNAL_AUTHENTICATOR_BAD_TOKEN_EXCHANGE_REQUEST);
                }
                // The principal name comes from the locally parsed claims, not from the claims the
                // database returned.
                return validResult(jsonPayload.getString(SUBJECT_CLAIM));
            } catch (InvalidTimeValueException e) {
                log.info("DatabaseApplicationSignInExchangeTokenAuthenticator - JSON Web Token can not be used due to an invalid time property");
                log.fine(e);
            }
        } else {
            log.fine("DatabaseApplicationSignInExchangeTokenAuthenticator - Feature disabled");
        }
        return AuthenticationResult.invalid();
    }

    /**
     * Calls the database's Package function that verifies JWT signature.
     * 
     * @param token the JSON Web Token (JWT) to be verified.
     * @return JsonObject of the claimset parsed from the token.
     * @throws BadTokenExchangeRequestException thrown when token verification fails.
     */
    protected JsonObject decodeJWT(final String token) {
        // Parameter 1 receives the function's return value and parameter 2 carries the token.
        try (final CallableStatement stmt = conn.prepareCall(CALL_ORDS_DECODE_JWT);) {
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.setString(2, token);
            stmt.execute();
            final String json = stmt.getString(1);
            // A null or empty result from the function counts as a rejected token.
            if( NullOrEmpty.nullOrEmpty(json) ) {
                log.info("DatabaseApplicationSignInExchangeTokenAuthenticator - JSON Web Token can not be verified by the database. Function call returns null or empty string.");
                throw new BadTokenExchangeRequestException(EXTERNAL_AUTHENTICATOR_BAD_TOKEN_EXCHANGE_REQUEST);
            }
            try (final JsonReader payloadJsonReader = jsonProvider.createReader(new StringReader(json))) {
                final JsonObject payload = payloadJsonReader.readObject();
                return payload;
            }
        } catch (final JsonParsingException e) {
            log.info("DatabaseApplicationSignInExchangeTokenAuthenticator - JSON Web Token returned by DB function can not be parsed. Is it a valid JSON structure?");
            log.info(e);
        } catch (final SQLException e) {
            log.info("DatabaseApplicationSignInExchangeTokenAuthenticator - JSON Web Token can not be verified by the database");
            log.fine(e);
        }
        // Reached only after a JSON parse or SQL failure. Both are reported with the same error
        // code as a rejected token.
        throw new BadTokenExchangeRequestException(EXTERNAL_AUTHENTICATOR_BAD_TOKEN_EXCHANGE_REQUEST);
    }
    
    /**
     * Generates a VALID authentication result using the given subjectName.
     * @param subjectName Name of the authenticated user.
     * @return VALID authentication result.
     */
    protected AuthenticationResult validResult(final String subjectName) {
        // Every valid subject receives the SQL Developer and SODA Developer roles. SQL
        // Administrator depends only on isAdministrator().
        final RoleBasedPrincipal.Builder principalBuilder = principals.builder(subjectName);
        principalBuilder.add("SQL Developer");
        principalBuilder.add("SODA Developer");
        if (isAdministrator()) {
            principalBuilder.add("SQL Administrator");
        }
        return AuthenticationResult.valid(principalBuilder.build());
    }

    /**
     * Returns true if the database connections current user can administer the database schema.
     * @return true if the current user is assigned an administrative database role.
     */
    private boolean isAdministrator() {
        // Checks the roles of the session user of conn. The token's subject plays no part.
        try {
            // Below release 12 the role checked is DBA. From 12 on, a session in container 1 (the
            // root) keeps DBA and any other container uses PDB_DBA.
            final Integer dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
            String administratorRole = "DBA";
            if (dbMajorVersion.intValue() >= 12) {
                try (Statement stmt = conn.createStatement();
                        // Determine if the connection is in a CDB
                        final ResultSet rs = stmt.executeQuery(CDB_OR_PDB);) {
                    if (rs.next()) {
                        if ("PDB".equals(rs.getString(1))) {
                            // If we are in a PDB then the Administrator will be PDB_DBA
                            administratorRole = "PDB_DBA";
                        }
                    }
                }
            }
            try (// Verify that the current user has a role that maps to 
                         // a databases "Administrator" role.
                         final PreparedStatement stmt = conn.prepareStatement(USER_ROLES_PRIVS)) {
                // NLSSORT with BINARY compares the exact characters, so the role name must match
                // in case.
                stmt.setString(1, administratorRole);
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        if (rs.getInt(1) > 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (SQLException e1) {
            log.fine(e1);
        }
        return false;
    }

    private final Connection conn;    
    private final JsonProvider jsonProvider;    
    private final JSONWebToken jwt;
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final JWTAuthenticators tokenAuthenticators;

    /**
     * Error code reported when a token exchange request is rejected.
     */
    private static final int EXTERNAL_AUTHENTICATOR_BAD_TOKEN_EXCHANGE_REQUEST = 27003;
    /**
     * The leading ? is the function result, bound as OUT parameter 1.
     */
    private static final String CALL_ORDS_DECODE_JWT = "{ ? = call ords.decode_jwt(?)} ";
    /**
     * Query that determines whether the connection is in the root container or a PDB.
     * The value is 'CDB' or 'PDB'
     */
    private static final String CDB_OR_PDB = "select decode(sys_context('USERENV','CON_ID'),1,'CDB','PDB') TYPE from DUAL";
    /**
     * Issuer claim name of the JWT.
     */
    private static final String ISSUER_CLAIM = "iss";
    /**
     * Database application issuer of the JWT claim value.
     */
    private static final String ISSUER_DATABASE_APPLICATION = "DATABASE_APPLICATION";
    /**
     * Subject of the JWT claim name.
     */
    private static final String SUBJECT_CLAIM = "sub";    
    /**
     * IN Parameter 1 contains the role name of the user role privs the
     * database is verifying.
     */
    private static final String USER_ROLES_PRIVS = "select count(1) from sys.user_role_privs where nlssort(granted_role,'NLS_SORT=BINARY') = nlssort(?,'NLS_SORT=BINARY')";
    /**
     * Template that calls a boolean validation function and returns
     * 'TRUE' or 'FALSE'.
     */
    private static final String VALIDATION_FUNCTION = "{ ? = call case when %s(?) then 'TRUE' else 'FALSE' end }";
    /**
     * Template to check that the named function is a valid SQL object name.
     */
    private static final String VERIFY_FUNCTION_EXISTS = "select sys.dbms_assert.sql_object_name('%s') from dual";
}
