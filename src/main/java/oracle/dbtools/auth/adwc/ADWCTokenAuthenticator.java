/*
 * Turns a bearer token into an authentication result. The constructor builds one JSONWebToken
 * verifier from a base64 public key, the allowed clock skew, a clock and the log. verify parses
 * the token with that verifier, reads the subject and role names from the payload, and asks the
 * injected RoleBasedPrincipals for a principal that carries those roles. An invalid time value
 * gives an invalid result with the invalid-token challenge. A null payload, a missing subject or
 * any other exception gives unknown.
 */
package oracle.dbtools.auth.adwc;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.JsonObject;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AutonomousDatabaseJWT;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.auth.jwt.JSONWebToken;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies an Oracle Autonomous Database JSON Web Token (JWT) and converts it to an Authenticated
 * Principal.
 */
@Provides
public class ADWCTokenAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator {

    private final JSONWebToken jwt;
    private final RoleBasedPrincipals principals;
    private final Log log;

    @Inject
    public ADWCTokenAuthenticator(@Named("security.jwt.publicKey") String publicKeyB64,
                                  @Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
                                  Challenges challenges,
                                  RoleBasedPrincipals principals,
                                  Log log,
                                  Clock clock) {
        super(challenges);
        this.principals = principals;
        this.log = log;
        // The verifier is built once and reused by every verify call, so its skew and clock apply
        // to all time checks done during parse.
        jwt = JSONWebToken
                .builder()
                    .allowedSkew(allowedSkew)
                    .clock(clock)
                    .log(log)
                    .publicKeyB64(publicKeyB64)
                .build();
    }

    @Override
    protected AuthenticationResult verify(String token) {
        AuthenticationResult result = null;
        try {
            // An InvalidTimeValueException thrown anywhere in this block ends in the first catch;
            // a null payload leaves result null so it becomes unknown below.
            JsonObject jsonPayload = jwt.parse(token);
            if (jsonPayload != null) {
                AutonomousDatabaseJWT adbJWT = AutonomousDatabaseJWT.builder().token(jsonPayload).build();
                String subject = adbJWT.sub();
                if (subject != null) {
                    // Each role adds one count and one name, so the check below holds whenever the
                    // loop finishes.
                    int foundRoles = 0;
                    List<String> roleNames = new ArrayList<>();
                    for (AutonomousDatabaseJWT.Role roleObject : adbJWT.roles()) {
                        foundRoles++;
                        roleNames.add(roleObject.name);
                    }
                    if (foundRoles == roleNames.size()) {
                        RoleBasedPrincipal principal = principals.builder(subject).add(roleNames).build();
                        result = AuthenticationResult.valid(principal);
                    }
                } else {
                    log.info("JSON Web Token does not specify a subject");
                }
            }
        } catch (InvalidTimeValueException e) {
            // Only this case gives a definite invalid answer carrying a challenge; other
            // exceptions are logged and leave the result unset.
            result = AuthenticationResult.invalid(invalidTokenChallenge());
        } catch (Exception e) {
            log.info("ADWCTokenAuthenticator encountered an unexpected exception when verifying a JSON Web Token.");
            log.info(e);
        }
        // Every path that set nothing, including a missing subject and a logged exception, ends
        // here as unknown.
        if (result == null) {
            result = AuthenticationResult.unknown();
        }
        return result;
    }

}
