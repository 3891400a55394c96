/*
 * Grants access when a configured request header carries exactly the token held in an environment
 * variable. The constructor reads that variable once and keeps its bytes. request() must attach
 * the current request before authorized() is called, and authorized() returns false when none is
 * attached. The header value and the stored token are compared with MessageDigest.isEqual. A
 * matching token shorter than MINIMUM_TOKEN_VALUE_LENGTH is refused and logged as severe. No
 * authentication challenges are offered.
 */
package oracle.dbtools.instanceapi;

import static oracle.dbtools.instanceapi.InstanceAPIConstants.HEADER_NAME;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.MINIMUM_TOKEN_VALUE_LENGTH;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.TOKEN_NAME;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.MessageDigest;
import java.security.Principal;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.environment.EnvironmentVariables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

@Provides(InstanceTokenAuthorizationConstraint.class)
public class InstanceTokenAuthorizationConstraint implements AuthorizationConstraint {
  
  private final byte [] environmentVariableValue;
  private HttpServletRequest request;
  private final String headerName;
  private final Log log ;
  
  @Inject
  InstanceTokenAuthorizationConstraint( Log log,
                                        EnvironmentVariables envVars,
                                       @Named(HEADER_NAME)String headerName,
                                       @Named(TOKEN_NAME) String tokenName ) {
    
    // An unset variable is kept as zero bytes, so it can never pass the length check. Both sides
    // are encoded with the platform default charset by getBytes.
    environmentVariableValue = envVars.getenv(tokenName)==null?"".getBytes():envVars.getenv(tokenName).getBytes();
    this.headerName = headerName;
    this.log=log;
  }
  
  @Override
  public boolean authorized( Principal principal ) {
    if( request != null) {
      if( request.getHeader(headerName) != null ) {
        // MessageDigest.isEqual compares the full arrays, and arrays of different lengths are
        // unequal.
        if(  MessageDigest.isEqual(environmentVariableValue,request.getHeader(headerName).getBytes())) {
          // The length is checked only after a match, so a short configured token logs a severe
          // message on every matching request and still denies it.
          if(environmentVariableValue.length >= MINIMUM_TOKEN_VALUE_LENGTH) {
            return true;
          }else {
            log.severe("Authorisation token value specified for ORDS does not meet minimum length requirement. Minimum length: "+MINIMUM_TOKEN_VALUE_LENGTH);
          }
        }else {
          log.fine("Request header "+headerName+" does not contain value that matches the Environment Variable token.");
        }
      }else {
        log.fine("Request does not contain header "+headerName);
      }
    }
    return false;
  }
  
  @Override
  public AuthenticationChallenge[] challenges() {
    AuthenticationChallenge[] challenges =  new AuthenticationChallenge[0];
    return challenges;
  }
  
  @Override
  public boolean equals( AuthorizationConstraint constraint ) {
    if( !(constraint instanceof InstanceTokenAuthorizationConstraint) )return false;
    InstanceTokenAuthorizationConstraint other = (InstanceTokenAuthorizationConstraint)constraint;
    
    if (!Arrays.equals(environmentVariableValue, other.environmentVariableValue)) return false;
    if (!headerName.equals(other.headerName)) return false;
    // The attached requests are compared only when this instance has one set; with none set, token
    // and header name alone decide equality.
    if(request!=null && !(request.equals(other.request)))return false;
    return true;
  }
  
  @Override
  public String name() {
    return "instance-authorisation-token";
  }
  
  /**
   * Attaches the request that authorized() will inspect and returns this instance so the calls can
   * be chained.
   */
  public InstanceTokenAuthorizationConstraint request( HttpServletRequest request ) {
    this.request = request;
    
    return this;
  }
  
}
