package oracle.dbtools.oauth;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Pair;

/**
 * Storage and lookup behind the OAuth flows: clients, approvals, sessions and tokens.
 * OAuthResourceAuthenticator reads a null from accessGranted as an invalid token, and an
 * OAuthException from it as a client whose privileges changed.
 */
public interface OAuthProvider {

  public boolean isORDSAvailable();

  public void checkORDSAvailable();

  /**
   * Looks for an already existing pending approval for given client for given User Name
   *
   * @param clientId is the client id
   * @param userName is the user name
   * @return The existing approval id
   */
  public BigDecimal checkForExistingPendingApproval(String clientId, String userName);

  /**
   * Creates a OAuth approval for given Client for given User Name
   *
   * @param clientId is the client id
   * @param userName is the user name
   * @param client   is the OAuth client
   * @param token    is the approval status
   * @return OAuth approval
   */
  public OAuthApproval createApproval(String clientId, String userName, OAuthClient client,
                                      OAuthProviderImpl.Status token);
  /**
   * Looks for a OAuthClient based on its ClientIdentifier and URI
   * 
   * If an OAuthClient exists then return otherwise create an OAuthClient based on the inputs
   * @param requestId
   * @param request
   * @return OAuthClient
   */
  public OAuthClient getClientFromIdentifier(String requestId, HttpServletRequest request);

  /**
   * Looks for a OAuth approval based on its User Name and Client
   *
   * @param userName is the user name
   * @param client   is the client
   * @return OAuth approval
   */
  public OAuthApproval checkForExistingApproval(String userName, OAuthClient client);

  /**
   * Looks for a session and approval based on token type
   *
   * @param tokenValue is the token value
   * @param accessRefreshToken
   *          is the token type
   * @return session and approval
   */
  public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String tokenValue,
                                                                AccessTokens.TokenType accessRefreshToken);

  /**
   * Creates a new User Session
   *
   * @param approval is the approval
   * @param tokens   is the values from the security token
   * @param basic    is the principal
   * @return session id
   */
  public BigDecimal createUserSession(OAuthApproval approval, AccessTokens tokens, RoleBasedPrincipal basic);

  /**
   * Creates an URL considering client id, client name, approval id, client type, client description and scopes,
   * then redirects the navigation to that URL
   *
   * @param req    is the request
   * @param approval   is the approval
   * @param client   is the client
   * @param basic    is the principal
   */
  public void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval approval, OAuthClient client,
                                        RoleBasedPrincipal basic);

  /**
   * Resolves the principal granted by the given token
   *
   * @param bearerToken is the token
   * @return the principal
   * @throws OAuthException
   */
  public RoleBasedPrincipal accessGranted(String bearerToken);

  /**
   * Deletes the session based on session id
   *
   * @param sessionId is the session id
   */
  public void deleteUserSession(BigDecimal sessionId);

  /**
   * Creates a pending approval
   *
   * @param clientId  is the client id
   * @param userName is the user name
   * @param requestId is the request id
   * @return approval id
   */
  public BigDecimal createPendingApproval(String clientId, String userName, BigDecimal requestId);

  /**
   * Looks for a OAuth client based on client id and validates that the secret is the same for that client id
   *
   * @param clientId     is the client id
   * @param clientSecret is the secret
   * @return OAuth Client
   */
  public OAuthClient verifyAndGetClient(String clientId, String clientSecret);

  /**
   * Looks for OAuth client based on approval id and client id
   *
   * @param approvalId is the approval id
   * @param clientId   is the client id
   * @return OAuth client
   */
  public OAuthClient getClientFromPending(BigDecimal approvalId, String clientId);

  /**
   * Looks for an OAuth approval based on client and approval id and updates its status
   *
   * @param client         is the client
   * @param approvalId     is the approval id
   * @param userName      is the user name
   * @param fromStatus     is the status to be changed from
   * @param toStatus       is the new status
   * @return OAuth approval
   */
  public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal approvalId, String userName,
                                             OAuthProviderImpl.Status fromStatus, OAuthProviderImpl.Status toStatus);

  /**
   * Revoke the specific AccessToken and set the AccessTokens to invalid
   *
   * @param req is the token request
   * @param user is the user
   * @param tokenHint is the token hint
   * @param revokePolicy is the token revoke policy
   */
  public void revokeToken(OAuthTokenResetEndpoint.TokenRequest req, final String user, final OAuthTokenResetEndpoint.TokenHint tokenHint, final OAuthTokenResetEndpoint.RevokePolicy revokePolicy);
}
