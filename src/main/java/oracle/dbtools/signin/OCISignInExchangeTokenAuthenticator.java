/*
 * Decides whether a token from the OCI sign-in exchange grants console access. verify parses the
 * token and builds an AutonomousDatabaseJWT from the payload. It then applies three gates in
 * order: verifyCloudIdentity compares the database and tenant claims with the injected
 * CloudIdentity, verifySubjectIdentity resolves the effective subject, and the roles list must
 * contain CONSOLE_ADMIN. Only when all three pass does validResult build a principal, named by
 * clientIdentifier's form of the subject; every other path that returns gives an invalid result.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.JsonObject;

import java.time.Clock;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AutonomousDatabaseJWT;
import oracle.dbtools.auth.AutonomousDatabaseJWT.Role;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.auth.jwt.JSONWebToken;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class OCISignInExchangeTokenAuthenticator {

  private final CloudIdentity cloudIdentity;
  /**
   * Built once in the constructor from the configured public key, allowed age and clock, and
   * reused for every verify call.
   */
  private final JSONWebToken jwt;
  private final Log log;
  private final RoleBasedPrincipals principals;

  private static final String SSO_SUBJECT = "SSO";
  private static final String CONSOLE_ADMIN_ROLE = "CONSOLE_ADMIN";
  private static final String OCID_USER_PREFIX = "ocid1.user.";
  
  @Inject
  public OCISignInExchangeTokenAuthenticator(
      @Named("security.jwt.publicKey") final String publicKeyB64,
      @Named("security.token.exchange.jwt.allowed.age") final TimeDuration allowedAge,
      final RoleBasedPrincipals principals, final Log log, final Clock clock, final CloudIdentity cloudIdentity) {
    this.principals = principals;
    this.log = log;
    jwt = JSONWebToken.builder().allowedAge(allowedAge).clock(clock).log(log).publicKeyB64(publicKeyB64).build();
    this.cloudIdentity = cloudIdentity;
  }

  /**
   * Verifies the token from the OCI sign in exchange
   * 
   * @param token
   *          the original output token from the sign in exchange
   * @return if the token is valid
   */
  protected AuthenticationResult verify(final String token) {

    try {
      
    	// This parse passes false as its second argument. A null result throws
    	// BadTokenExchangeRequestException with code 27003, which leaves verify as an exception
    	// because only InvalidTimeValueException is caught below.
    	final JsonObject unverifiedJsonPayload = jwt.parse(token, false);
    	if(unverifiedJsonPayload==null)
    		throw new BadTokenExchangeRequestException(27003);

    	// The one-argument parse supplies the payload that is actually checked. A null result
    	// skips every gate and falls through to the invalid result at the end.
    	final JsonObject jsonPayload = jwt.parse(token);

    	if (jsonPayload != null) {

    		final AutonomousDatabaseJWT adbJWT = AutonomousDatabaseJWT.builder().token(jsonPayload).build();

    		if (verifyCloudIdentity(adbJWT)) {

    			final String subject = verifySubjectIdentity(adbJWT);
    			if (subject != null) {

    				final List<Role> roles = adbJWT.roles();
    				if (!roles.isEmpty()) {
    					Iterator<Role> iterator = roles.iterator();
    					Role roleObject;
    					// Role names are compared exactly and case-sensitively. The first
    					// CONSOLE_ADMIN match returns at once, so later roles are never inspected.
    					while (iterator.hasNext()) {
    						roleObject = iterator.next();
    						if (CONSOLE_ADMIN_ROLE.equals(roleObject.name)) {
    							// The principal is named by the resolved subject after
    							// clientIdentifier trimming. For example, an SSO token with cloud
    							// username "ocid1.user.oc1..abc" yields "abc".
    							return validResult(clientIdentifier(subject));
    						}
    					}
    					log.info("SignInExchangeTokenAuthenticator - JSON Web Token roles does not specify required "
    							+ CONSOLE_ADMIN_ROLE + " role");
    				} else {
    					log.info(
    							"SignInExchangeTokenAuthenticator - JSON Web Token does not specify any roles");
    				}
    			}
    		}
    	}
    } catch (InvalidTimeValueException ex) {

      log.info("SignInExchangeTokenAuthenticator - JSON Web Token due to an invalid time property");

      log.fine(ex);
    } 
    return AuthenticationResult.invalid();
  }

  /**
   * Creates a valid authentication result for a OCI sign in exchange.
   * @param subject the subject of the token
   * @return a valid authentication result
   */
  protected AuthenticationResult validResult(final String subject) {
    
    // Every accepted token gets the same four fixed role names. Apart from the CONSOLE_ADMIN
    // check, none of the token's own roles reach the principal.
    final RoleBasedPrincipal principal =
        principals.builder(subject).add("SQL Developer").add("SODA Developer").add("SQL Administrator").add("Console Admin").build();
    
    return AuthenticationResult.valid(principal);
  }
  
  /**
   * Verifies the subject identity 
   * @param adbJWT the Autonomous Database JWT
   * @return the subject identity if valid or null if invalid
   */
  protected String verifySubjectIdentity(final AutonomousDatabaseJWT adbJWT) {
    
    // Outcomes traced: sub "SSO" with cloud username "alice" returns "alice"; sub "bob" with no
    // cloud username returns "bob"; sub "bob" with cloud username "alice" returns null; sub "SSO"
    // with no cloud username returns null.
    String subject = adbJWT.sub();
    if(subject==null) {
      
      log.info("SignInExchangeTokenAuthenticator - JSON Web Token subject is not specified");
      
      return null;
    }
    
    final String cloudUsername = adbJWT.cloudUsername();
    // A cloud username is accepted only together with the SSO subject, so any other subject that
    // carries one is rejected.
    if(cloudUsername!=null && !SSO_SUBJECT.equals(subject)) {
      
      log.info("SignInExchangeTokenAuthenticator - JSON Web Token subject is not " + SSO_SUBJECT);
      
      return null;
    }
    
    if(SSO_SUBJECT.equals(subject)) {
      if(cloudUsername==null) {

        log.info("SignInExchangeTokenAuthenticator - JSON Web Token does not specify a cloud username for " + SSO_SUBJECT + " subject");

        return null;
      }
      
      // For SSO tokens the cloud username replaces the subject as the identity that is passed on.
      subject = cloudUsername;
    }
    
    return subject;
  }
  
  /**
   * Cuts an OCI user identifier down to its last dot-separated segment. The prefix test is
   * case-insensitive, but the segment keeps its original case, so "OCID1.USER.OC1..XYZ" becomes
   * "XYZ". Subjects without the prefix, and null, are returned unchanged.
   */
  private String clientIdentifier(final String subject) {
	  if(subject!=null) {
		  String lowerCaseSubject = subject.toLowerCase();
		  if(lowerCaseSubject.startsWith(OCID_USER_PREFIX)) {
			  int lastSeparatorIndex = subject.lastIndexOf('.');
			  if(lastSeparatorIndex>0 && lastSeparatorIndex<subject.length()) {
				 return subject.substring(lastSeparatorIndex+1);
			  }
		  }
	  }
	  return subject;
  }

  /**
   * Verifies if the information in the Autonomous Database token matches the Oracle Cloud Infrastructure identity for the client and service credential.
   * @param adbJWT the Autonomous Database token string.
   * @return true if matching or false if not.
   */
  private boolean verifyCloudIdentity(final AutonomousDatabaseJWT adbJWT) {

    // In each claim pair, both values must be null or both must be equal. A configured value with
    // a missing claim fails, and so does a claim that is present when nothing is configured. The
    // first mismatch is logged and stops the remaining checks.
    if(!((cloudIdentity.databaseName()==null && adbJWT.databaseName()==null) ||
        (cloudIdentity.databaseName()!=null && cloudIdentity.databaseName().equals(adbJWT.databaseName())))) {
      
      log.info("SignInExchangeTokenAuthenticator - JSON Web Token database name does not match the Cloud Identity database name");
      
      return false;
    }
    
    // The database OCID is the only comparison that ignores case; the database name and tenant
    // comparisons are case-sensitive.
    if(!((cloudIdentity.databaseOCID()==null && adbJWT.cloudDatabaseName()==null) ||
      (cloudIdentity.databaseOCID()!=null && cloudIdentity.databaseOCID().equalsIgnoreCase(adbJWT.cloudDatabaseName())))) {
      
      log.info("SignInExchangeTokenAuthenticator - JSON Web Token cloud database name does not match the Cloud Identity database OCID");
      
      return false;
    }
    
    if(!((cloudIdentity.tenantOCID()==null && adbJWT.tenantName()==null) ||
        (cloudIdentity.tenantOCID()!=null && cloudIdentity.tenantOCID().equals(adbJWT.tenantName())))) {
      
      log.info("SignInExchangeTokenAuthenticator - JSON Web Token tenant name does not match the Cloud Identity tenant OCID");
      
      return false;
    }
    
    return true;
  }
}
