/*
 * Handles POSTs to the token endpoint, where the grant type selects either the password flow,
 * which authenticates the resource owner and checks the client's privileges, or the refresh flow,
 * which decodes an earlier refresh token. Both flows end in generateTokens, which builds an access
 * token and a refresh token from one principal string and one creation time and writes them as a
 * JSON body. Token payloads use the one-letter key constants, which OAuthCryptoTokenAuthenticator
 * reads back.
 */
package oracle.dbtools.oauth.crypto.tokens;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.oauth.OAuthException;
import oracle.dbtools.oauth.OAuthSettings;
import oracle.dbtools.oauth.OAuthTemplateMessages;
import oracle.dbtools.oauth.OAuthTokenEndpoint;
import oracle.dbtools.oauth.ResourceOwnerAuthentication;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClient;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * Issues access and refresh tokens at <code>/oauth2/token</code> for the <code>password</code> (resource owner credentials) and
 * <code>refresh_token</code> grant types.
 * 
 * <p>
 * The resource owner credentials are checked through a {@link ResourceOwnerAuthentication} {@link CallbackHandler}. The calling client must be a
 * built in client holding the privilege <code>oracle.dbtools.oauth.client.application</code>, and the resource owner must be authorized for
 * all of the client's privileges.
 * 
 * <p>
 * Tokens are encrypted {@link CryptoMessage}s prefixed with <code>~</code>, validated by {@link OAuthCryptoTokenAuthenticator}.
 * The token lifetime defaults to {@link OAuthSettings#DEFAULT_TOKEN_LIFETIME} and can be changed with the optional named {@link TimeDuration}
 * <code>security.oauth.tokenLifetime</code>. The refresh token lifetime defaults to 24 times the token lifetime and can be changed with
 * <code>security.oauth.refreshLifetime</code>.
 *
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth2/token", requiresPrivilege = "oracle.dbtools.oauth.client.application"))
public class OAuthTokenServlet extends HttpServlet {
  private final Authenticators authenticators;
  private final CryptoMessages crypto;
  private final JSONStreams json;
  private final Log log;
  private final RoleBasedPrincipals principals;
  private final PrivilegeConstraints privileges;
  private final TimeDuration refreshLifetime;
  private final HttpRequests requests;
  private final TimeDuration tokenLifetime;
  /**
   * TYPE holds either BEARER_TOKEN or REFRESH_TOKEN, which is what keeps a refresh token from
   * being accepted as an access token and the reverse.
   */
  static final String BEARER_TOKEN = "b";
  static final String CREATED = "c";
  static final String DURATION = "d";
  static final String PRINCIPAL = "p";
  static final String TYPE = "t";
  private final static String REFRESH_TOKEN = "r";
  public static final long serialVersionUID = 2856973332881955689L;
  
  @Inject
  OAuthTokenServlet(Log log, HttpRequests requests, Authenticators authenticators, RoleBasedPrincipals principals, PrivilegeConstraints privileges, CryptoMessages crypto, JSONStreams json, @Optional @Named("security.oauth.tokenLifetime") TimeDuration tokenLifetime, @Optional @Named("security.oauth.refreshLifetime") TimeDuration refreshLifetime) {
    this.log = log;
    this.requests = requests;
    this.authenticators = authenticators;
    this.principals = principals;
    this.privileges = privileges;
    this.crypto = crypto;
    this.json = json;
    this.tokenLifetime = tokenLifetime == null ? OAuthSettings.DEFAULT_TOKEN_LIFETIME : tokenLifetime;
    // With no refresh lifetime configured it becomes 24 token lifetimes, computed in milliseconds:
    // a token lifetime of 3600000 ms would give 86400000 ms.
    this.refreshLifetime = refreshLifetime == null ? new TimeDuration(this.tokenLifetime.convertTo(TimeUnit.MILLISECONDS) * 24, TimeUnit.MILLISECONDS) : refreshLifetime;
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    FormFields formFields = new FormFields(request);
    OAuthTokenEndpoint.GrantType grantType;
    // grant_type is upper-cased to match the enum constant names. A missing value, a value naming
    // no constant and known grant types other than these two get OAuthException.invalidRequest.
    try {
      String text = formFields.getRequiredField("grant_type");
      grantType = OAuthTokenEndpoint.GrantType.valueOf(text.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw OAuthException.invalidRequest(e, "grant_type");
    }
    switch (grantType) {
      case PASSWORD:
        resourceOwnerCredentials(request, response);
        break;
      case REFRESH_TOKEN:
        refreshToken(request, response);
        break;
      default:
        throw OAuthException.invalidRequest("grant_type");
    }
  }
  
  /**
   * Grants only when the principal satisfies every named constraint, stopping and logging at the
   * first failure; an empty privilege list authorizes any principal.
   */
  private boolean authorize(Iterable<String> privileges, RoleBasedPrincipal principal) {
    boolean authorized = true;
    for (String privilege : privileges) {
      AuthorizationConstraint priv = this.privileges.constraint(privilege);
      if (!priv.authorized(principal)) {
        authorized = false;
        log.fine("Principal: " + principal + " is not authorized to access: " + priv.name());
        break;
      }
    }
    return authorized;
  }
  
  /**
   * The client ID is the remote user already set on the request; an ID that byClientId does not
   * resolve fails with invalid client.
   */
  private OAuthBuiltInClient client(HttpServletRequest request) {
    String clientId = request.getRemoteUser();
    OAuthBuiltInClient builtIn = OAuthBuiltInClient.byClientId(clientId);
    if (builtIn == null)
      throw OAuthException.invalidClient();
    return builtIn;
  }
  
  private void generateTokens(String principal, HttpServletResponse response) throws IOException {
    // Both tokens share this creation time; only their type and duration differ.
    long created = System.currentTimeMillis();
    CryptoMessage.Builder msg = crypto.builder();
    msg.add(TYPE, BEARER_TOKEN);
    msg.add(PRINCIPAL, principal);
    msg.add(CREATED, Long.toString(created));
    msg.add(DURATION, Long.toString(this.tokenLifetime.convertTo(TimeUnit.MILLISECONDS)));
    String accessToken = toToken(msg.build());
    // A new builder starts the refresh token's payload, with the same keys but the refresh type
    // and lifetime.
    msg = crypto.builder();
    msg.add(TYPE, REFRESH_TOKEN);
    msg.add(PRINCIPAL, principal);
    msg.add(CREATED, Long.toString(created));
    msg.add(DURATION, Long.toString(this.refreshLifetime.convertTo(TimeUnit.MILLISECONDS)));
    String refreshToken = toToken(msg.build());
    response.setContentType(ContentTypes.JSON.mediaType());
    JSONWriter json = this.json.jsonWriter(response.getWriter());
    json.startObject();
    json.property("access_token", accessToken);
    json.property("token_type", "bearer");
    // expires_in is in seconds, converted from the same token lifetime stored in milliseconds
    // under DURATION.
    json.property("expires_in", Long.toString(this.tokenLifetime.convertTo(TimeUnit.SECONDS)));
    json.property("refresh_token", refreshToken);
    json.endObject();
    json.flush();
  }
  
  /**
   * Unlike the password flow, this path checks neither the client nor the resource owner again.
   */
  private void refreshToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
    FormFields formFields = new FormFields(request);
    String cipheredToken = formFields.get("refresh_token");
    if (cipheredToken == null || !(cipheredToken.indexOf("~") == 0)) {
      throw OAuthException.invalidRequest("refresh_token");
    } else {
      // The check above placed the marker at position 0, so this strips exactly that leading
      // character.
      cipheredToken = cipheredToken.replaceFirst("~","");
    	CryptoMessage msg = crypto.decode(cipheredToken);
    	// A bearer token sent here has the wrong type and is rejected the same way as one that
    	// cannot be decoded.
    	if (msg == null || !REFRESH_TOKEN.equals(msg.payload().get(TYPE))) {
    	  throw OAuthException.invalidRefreshToken();
    	} else {
    	  MultiAssociativeArray<String, String> map = msg.payload();
    	  Long created = Long.valueOf(map.get(CREATED));
    	  Long duration = Long.valueOf(map.get(DURATION));
    	  long current = System.currentTimeMillis();
    	  // Expiry is inclusive here: created 1000 with duration 86400000 is still accepted when
    	  // the clock reads exactly 86401000.
    	  if (created + duration >= current) {
    	    // The principal string is passed on unchanged, so the new pair carries the same
    	    // principal as the old one.
    	    String principal = map.get(PRINCIPAL);
    	    generateTokens(principal, response);
    	  } else {
    	    throw OAuthException.invalidGrant();
    	  }
    	}
    }
  }
  
  private RoleBasedPrincipal resourceOwner(HttpServletRequest request){
    // The copy drops the request's principal and its Cookie and Authorization headers, so the
    // client's own credentials or session are not taken as the resource owner's.
    HttpServletRequest noCredentials = this.requests.modify(request).removePrincipal().removeHeaders(HttpHeader.COOKIE, new CharSequence[] { HttpHeader.AUTHORIZATION }).build();
    CallbackHandler handler = new ResourceOwnerAuthentication(noCredentials);
    // A result that is not valid, whether unknown or invalid, becomes invalid grant with the
    // translatable message below.
    AuthenticationResult result = this.authenticators.authenticate(handler);
    if (result.isValid()) {
      RoleBasedPrincipal principal = this.principals.principal(result);
      return principal;
    } 
    TranslatableMessage msg = new TranslatableMessage(OAuthTemplateMessages.class, "OAuthAuthorization.0", "Invalid resource owner credentials", new Object[0]);
    throw OAuthException.invalidGrant(msg);
  }
  
  /**
   * The client is resolved first, so an unknown client fails with invalid client before any
   * resource owner authentication; then the owner must pass every privilege the client holds, or
   * access is denied.
   */
  private void resourceOwnerCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException{
    OAuthBuiltInClient client = client(request);
    RoleBasedPrincipal resourceOwner = resourceOwner(request);
    if (authorize(client.privileges(), resourceOwner)) {
      // The principal is turned into a string to travel inside the tokens;
      // OAuthCryptoTokenAuthenticator rebuilds it with fromString.
      String principal = this.principals.toString(resourceOwner);
      generateTokens(principal, response);
    } else {
      throw OAuthException.accessDenied();
    }
  }
  
  

  /**
   * The token body is the message's string form; the prepended marker is what refreshToken and
   * OAuthCryptoTokenAuthenticator look for and strip.
   */
  private String toToken(CryptoMessage msg) {
    StringBuilder b = new StringBuilder("~");
    b.append(msg);
    return b.toString();
  }


}
