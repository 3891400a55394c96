/*
 * Implements the database side of an OAuth flow over one injected JDBC connection. It loads
 * registered clients and their scopes from ords_metadata views, and it records approvals, pending
 * approvals and token sessions through ORDS_METADATA.OAUTH functions. It also resolves bearer
 * tokens to principals through a per-schema principals cache. A usual path is verifyAndGetClient
 * or getClientFromIdentifier, then checkForExistingApproval or createApproval (with a pending
 * approval when a state is given), then setBearerTokenAndRedirect, which stores the session and
 * ends by throwing a redirect that carries the tokens. Reads of approvals and pending approvals
 * also ask the database whether the approval's privileges are still valid, and they throw
 * invalid_grant when they are not; commits are issued explicitly after session writes and approval
 * privileges.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Deals with database level oauth parts
 */
@Provides
public class OAuthProviderImpl implements OAuthProvider {
    /**
     * Builds the token set for setBearerTokenAndRedirect: an access-token-only set for TOKEN
     * clients, an authorization-code set otherwise.
     */
    private final AccessTokensFactory accessTokensFactory;
    /**
     * Shared by every statement in this class; several methods call commit on it directly after
     * writing.
     */
    private final Connection conn;
    private final Log LOG;
    /**
     * Turns a principal into the roles text stored with a session, and is passed to the cache
     * whenever a bearer token is resolved or evicted.
     */
    private final RoleBasedPrincipals principals;
    /**
     * Factory that turns each privilege row read in setClientScopes into a Scope value.
     */
    private final Scopes scopes;
    /**
     * Per-schema cache from bearer token to principal, resolved once in the constructor;
     * validateApprovalFromBearer evicts tokens whose approval is no longer valid.
     */
    private final PrincipalsCache principalsCache;

    /**
     * Out-of-band redirect value; redirectUri maps it to the relative path oauth2/native instead
     * of redirecting to it literally.
     */
    private static final String NATIVE_CLIENT_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Resolves the principals cache for the URL mapping target schema up front, so every lookup
     * made by this instance uses that schema's cache.
     */
    @Inject
    public OAuthProviderImpl(@Named("ords") Connection conn, Log log, RoleBasedPrincipals principals,
                             Scopes scopes, AccessTokensFactory accessTokensFactory, SchemaCaches schemas, URLMappingTargetIdentifier schema) {
        this.conn = conn;
        this.LOG = log;
        this.principals = principals;
        this.principalsCache = schemas.schemaCache(schema).principals();
        this.scopes = scopes;
        this.accessTokensFactory = accessTokensFactory;
    }
    /**
     * Reads the first status row and derives availability from it; no row leaves the result false,
     * and a null or unrecognised status counts as available because it matches none of the blocked
     * names.
     */
    @Override
    public boolean isORDSAvailable() {
        boolean isAvailable = false;
        try (
                PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_version");
                ResultSet rs = stmt.executeQuery()) {
            boolean hasNext = rs.next();
            if (hasNext) {
                String rawStatus = rs.getString("status");

                isAvailable = !ORDSStatus.INSTALLING.name().equals(rawStatus)
                        && !ORDSStatus.UPGRADING.name().equals(rawStatus)
                        && !ORDSStatus.VALIDATING.name().equals(rawStatus)
                        && !ORDSStatus.UNINSTALLING.name().equals(rawStatus);
            }
        }
        catch (SQLException e) {
            // Error codes 904 and 942 are the cases the log line ties to a missing status column
            // or ords_version view; then the schema is assumed usable rather than the request
            // failing.
            final int sqlErrorCode = e.getErrorCode();
            if (sqlErrorCode == 904 || sqlErrorCode == 942) {
                LOG.finest("[OAuth] Potential mismatch of ORDS version: status column or ords_version view missing.");
                isAvailable = true;
            } else {
                LOG.finest("[OAuth] Unexpected error determining if ORDS is available for OAuth operations.");
                // Any other SQL error propagates as a servlet error response, not as a false
                // result.
                throw JDBCServletResponseExceptions.handle(e);
            }
        }

        return isAvailable;
    }

    /**
     * Turns an unavailable answer into a service-unavailable exception, so a normal return means
     * callers may continue; accessGranted runs it before touching tokens.
     */
    @Override
    public void checkORDSAvailable() {
        if (!isORDSAvailable()) {
            throw OAuthException.serviceUnavailable();
        }
    }
    /**
     * Resolves a bearer token to its principal once the database confirms its approval is still
     * valid; a null token yields null rather than an error, and an invalid one is evicted from the
     * cache and rejected as invalid_client.
     */
    @Override
    public RoleBasedPrincipal accessGranted(String bearerToken){
        checkORDSAvailable();
        if(bearerToken != null) {
            // Validation runs before the cache lookup so that a cached principal is not served for
            // an approval the database no longer accepts.
            validateApprovalFromBearer(bearerToken);
            try {
                return principalsCache.getPrincipal(conn, principals, bearerToken);
            } catch (SQLException e) {
                throw OAuthException.serverError(e);
            }
        }
        else
            return null;
    }
    /**
     * Looks up this user's approval for one client by the client's database id and maps the status
     * text onto Status. No row gives an OAuthApproval with null status and null id; an
     * unrecognised status text gives null status with the id kept.
     */
    @Override
    public OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient){
        Status approvalStatus = null;
        BigDecimal approvalId = null;
        try (
                PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals" +
                        " where user_name = ? and icon_id = ?");
        ) {
            stmt.setString(1, user);
            stmt.setBigDecimal(2, dbClient.dbId);
            try (ResultSet rs = stmt.executeQuery()) {
                boolean hasNext = rs.next();
                if (hasNext) {
                    String rawStatus = rs.getString("status");
                    approvalId = rs.getBigDecimal("approval_id");

                    // Only positive ids are checked; if the privileges are no longer valid,
                    // invalid_grant is thrown out of this method before the status is read.
                    if(approvalId != null && approvalId.compareTo(BigDecimal.ZERO) > 0){
                        removeInvalidApproval(approvalId, ApprovalType.REGULAR);
                    }

                    if (Status.APPROVED.name().equals(rawStatus)) {
                        approvalStatus = Status.APPROVED;
                    }
                    else {
                        if (Status.DENIED.name().equals(rawStatus)) {
                            approvalStatus = Status.DENIED;
                        }
                        else {
                            if (Status.PENDING.name().equals(rawStatus)) {
                                approvalStatus = Status.PENDING;
                            }
                        }
                    }
                }
                // if we get no rows, we get back empty approval
            }
        }
        catch (SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
        return new OAuthApproval(approvalStatus, approvalId, user);
    }

    /**
     * Finds the pending approval this user created for the given state value and returns its id,
     * or null when there is no row or the id is below one; a found id has its privileges checked,
     * which throws invalid_grant on failure.
     */
    @Override
    public BigDecimal checkForExistingPendingApproval(String state, String user){
        BigDecimal pendingId = null;
        try {
            try (
                    PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_pending_approvals" +
                            " where state = ? and pending_created_by = ?");
            ) {
                stmt.setString(1, state);
                stmt.setString(2, user);
                try (ResultSet rs = stmt.executeQuery()) {
                    boolean hasNext = rs.next();
                    if (hasNext) {
                        pendingId = rs.getBigDecimal("pending_id");
                        // Ids below one, such as zero or the -1 used elsewhere as a not-created
                        // marker, are treated as absent and skip the privilege check.
                        if(pendingId.compareTo(BigDecimal.ONE) < 0)
                            pendingId = null;
                        if(pendingId != null)
                            removeInvalidApproval(pendingId, ApprovalType.PENDING);
                    }
                }
            }
        }catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        return pendingId;
    }
    /**
     * Creates an approval row, then a pending approval tied to the state if one is given, then one
     * approval-privilege row per client scope in a single anonymous PL/SQL block. It returns an
     * approval whose pending id is set only when a positive one was created.
     */
    @Override
    public OAuthApproval createApproval(String state, String user, OAuthClient client, Status status) {
        // -1 marks not created; the positive check on pendingId before returning relies on this
        // starting value.
        BigDecimal approvalId = BigDecimal.valueOf(-1);
        BigDecimal pendingId = BigDecimal.valueOf(-1);
        try (
                CallableStatement approvalCall = conn.prepareCall(
                        "begin :return_value := ORDS_METADATA.OAUTH.CREATE_APPROVAL(:tenant, :status, :client_db_id); end;")) {
            // The named placeholders are bound by position: 1 is the returned approval id, 2 the
            // user, 3 the status name, 4 the client's database id.
            approvalCall.registerOutParameter(1, Types.NUMERIC);
            approvalCall.setString(2, user);
            approvalCall.setString(3, status.name());
            approvalCall.setBigDecimal(4, client.dbId);
            approvalCall.execute();
            approvalId = approvalCall.getBigDecimal(1);

            //only when we get the pending request will we add in the state value
            if (state != null) {
                // A null state skips the pending approval, leaving pendingId at -1.
                pendingId = createPendingApproval(state, user, approvalId);
            }

            //create prepare statement for privileges
            StringBuilder statement = new StringBuilder("");
            // One procedure call is appended per scope, each with three positional parameters; for
            // two scopes the block holds six placeholders, bound as user, approval id, scope id,
            // then the same three again.
            if (!client.scopes.isEmpty()) {
                statement.append("begin \n");
                for (int i = 0; i < client.scopes.size(); i++) {
                    statement.append(
                            "ORDS_METADATA.OAUTH.CREATE_APPROVAL_PRIVILEGE(p_editing_user => ?, p_approval_id => ?, p_privilege_id => ?); \n");
                }
                statement.append("end; \n");

                try (CallableStatement scopesCall = conn.prepareCall(statement.toString())) {
                    int paramCount = 1;
                    for (Scope scope : client.scopes) {
                        scopesCall.setString(paramCount++, user);
                        scopesCall.setBigDecimal(paramCount++, approvalId);
                        scopesCall.setBigDecimal(paramCount++, scope.id());
                    }
                    scopesCall.execute();
                    // The commit sits inside this branch, so it runs only when the client has at
                    // least one scope.
                    conn.commit();
                }
            }
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
        // The returned approval carries the requested status as given, not one read back from the
        // database.
        OAuthApproval approval = new OAuthApproval(status, approvalId, user);
        // Zero, the -1 marker and the -1 returned after a constraint violation all leave the
        // pending id unset.
        if(pendingId.compareTo(BigDecimal.ZERO) > 0){
            approval.setPendingId(pendingId);
        }
        return approval;

    }
    /**
     * Calls the pending-approval function and returns its id. It returns -1 when state is null or
     * the insert hits an integrity constraint; any other SQL error becomes a server error.
     */
    @Override
    public BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId){
        BigDecimal pendingId = BigDecimal.valueOf(-1);
        String clientState = state;
        if(clientState != null) {
            try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_PENDING_APPROVAL(p_state => ?, p_editing_user => ?, p_approval_id => ?); end;")) {
                call.registerOutParameter(1, Types.NUMERIC);
                call.setString(2, clientState);
                call.setString(3, user);
                call.setBigDecimal(4, approvalId);
                call.execute();
                pendingId = call.getBigDecimal(1);
            }
            catch (SQLException e) {

                // Returning -1 here lets createApproval carry on and simply return an approval
                // without a pending id.
                if(e instanceof SQLIntegrityConstraintViolationException){
                    //a constraint violation is ignored here
                    return pendingId;
                }else{
                    throw OAuthException.serverError(e);
                }

            }
        }
        return pendingId;
    }
    /**
     * Stores a session for the approval with every token value and its lifetime plus the
     * principal's roles, commits, and returns the session id produced by the function.
     */
    @Override
    public BigDecimal createUserSession(OAuthApproval ar, AccessTokens accessTokens, RoleBasedPrincipal principal){
        BigDecimal sessionId = BigDecimal.valueOf(-1);
        // Roles are serialised before the call is prepared, so a failure in that step happens
        // before anything reaches the database.
        String roles = principals.toString(principal);
        try (CallableStatement call = conn.prepareCall(
                "begin ? := ORDS_METADATA.OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, " +
                        "p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, " +
                        "p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?); end;")) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, ar.getUsername());
            call.setString(3, accessTokens.accessToken());
            // The serialised roles are bound as a CLOB to the parameter named p_state.
            call.setClob(4, Readers.reader(roles));
            call.setBigDecimal(5, ar.getId());
            call.setString(6, accessTokens.refreshToken());
            // All lifetimes are passed as whole seconds taken from the token set.
            call.setLong(7, accessTokens.accessDurationInSeconds());
            call.setLong(8, accessTokens.refreshDurationInSeconds());
            call.setString(9, accessTokens.firstPartyToken());
            call.setLong(10, accessTokens.firstPartyDurationInSeconds());
            call.setString(11, accessTokens.authCodeToken());
            call.setLong(12, accessTokens.authCodeDurationInSeconds());
            call.execute();
            sessionId = call.getBigDecimal(1);
            conn.commit();
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
        return sessionId;
    }
    /**
     * Deletes one session by id through a named bind and commits at once.
     */
    @Override
    public void deleteUserSession(BigDecimal sessionId){
        try(CallableStatement call = conn.prepareCall(
                "begin ORDS_METADATA.OAUTH.DELETE_SESSION(p_session_id => :session_id); end;")){
            call.setBigDecimal("session_id", sessionId);
            call.execute();
            conn.commit();
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }
    /**
     * Loads a client by its public client id, maps auth flow and response type onto the enums, and
     * attaches its scopes. A missing row, an empty name or response type, a non-positive database
     * id, or an empty redirect URI for any flow other than CLIENT_CRED all end in invalid_request
     * on client_id.
     */
    @Override
    public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest req){
        OAuthClient client = null;
        try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata" +
                ".user_ords_clients where client_id = ?")) {
            stmt.setString(1, clientIdentifier);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) { // move to the first row
                    LOG.fine("No client found for the given client identifier");
                    throw OAuthException.invalidRequest("client_id");
                }
                final String clientName = rs.getString("name");
                final String redirectURI = rs.getString("redirect_uri");
                final String dbResponseType = rs.getString("response_type");
                final String authFlow = rs.getString("auth_flow");
                final BigDecimal clientDBId = rs.getBigDecimal("id");
                final String secret = rs.getString("client_secret");
                // The duration columns are read in their own try, so a schema without them still
                // yields a client, with null durations and a warning.
                BigDecimal tokenDuration=null,refreshDuration=null,codeDuration=null;
                try{
                    tokenDuration=rs.getBigDecimal("token_duration");
                    refreshDuration=rs.getBigDecimal("refresh_duration");
                    codeDuration=rs.getBigDecimal("code_duration");
                }catch(SQLException f) {
                    LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
                }
                Closeables.close(rs, stmt);
                // Example: auth_flow CLIENT_CRED with a null redirect URI passes this test, while
                // AUTH_CODE with a null redirect URI leaves client null and is rejected after the
                // query.
                if(!NullOrEmpty.nullOrEmpty(clientName) && (AuthFlow.CLIENT_CRED.name().equalsIgnoreCase(authFlow)
                        ||!NullOrEmpty.nullOrEmpty(redirectURI)) && !NullOrEmpty.nullOrEmpty(dbResponseType)
                        && clientDBId.compareTo(BigDecimal.ZERO) > 0){
                    client = new OAuthClient();
                    client.name = clientName;
                    client.redirectUri = redirectURI;
                    client.dbId = clientDBId;
                    client.clientId = clientIdentifier;
                    client.secret = secret;
                    client.tokenDuration=tokenDuration;
                    client.refreshDuration=refreshDuration;
                    client.codeDuration=codeDuration;
                    // An auth_flow matching none of these names leaves authFlow null, which
                    // validateRedirect treats like a flow that needs no redirect URI.
                    if(AuthFlow.CLIENT_CRED.name().equals(authFlow)){
                        client.authFlow = AuthFlow.CLIENT_CRED;
                    }
                    else{
                        if(AuthFlow.AUTH_CODE.name().equals(authFlow)){
                            client.authFlow = AuthFlow.AUTH_CODE;
                        }else{
                            if(AuthFlow.PASSWORD.name().equals(authFlow)){
                                client.authFlow = AuthFlow.PASSWORD;
                            }else {
                                if(AuthFlow.EXCHANGE.name().equals(authFlow)){
                                    client.authFlow = AuthFlow.EXCHANGE;
                                }else {
                                    if(AuthFlow.IMPLICIT.name().equals(authFlow)){
                                        client.authFlow = AuthFlow.IMPLICIT;
                                    }
                                }
                            }
                        }
                    }

                    // Only TOKEN and CODE, matched case-sensitively, are accepted; anything else
                    // rejects the client id.
                    if(ResponseType.TOKEN.name().equals(dbResponseType)){
                        client.responseType = ResponseType.TOKEN;
                    }else if(ResponseType.CODE.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.CODE;
                    } else {
                        client.responseType=ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported");
                        throw OAuthException.invalidRequest("client_id");
                    }
                    setClientScopes(client);
                }

            }
        }catch(SQLException e) {
            throw OAuthException.serverError(e);
        }
        if(client == null) {
            LOG.fine("Empty client name, redirect URI, response type or authflow is not client credentials");
            throw OAuthException.invalidRequest("client_id");
        }
        // validateRedirect returns true for a code or implicit client with no redirect URI, and
        // that is refused as access_denied.
        if(validateRedirect(client)) {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Client lacks a redirect URI");
            throw OAuthException.accessDenied();
        }
        return client;
    }
    /**
     * Rebuilds client details from the pending-approval view for a pending id that belongs to the
     * approving user. Unlike getClientFromIdentifier, it requires a redirect URI for every client
     * and does not set authFlow, clientId or secret.
     */
    @Override
    public OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser){
        OAuthClient client = null;
        BigDecimal id = pendingId;
        try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata" +
                ".user_ords_pending_approvals where pending_id = ? and approval_user = ?")) {
            stmt.setBigDecimal( 1, id);
            stmt.setString(2, remoteUser);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next(); // move to the first row
                final String clientName = rs.getString("client_name");
                final String redirectURI = rs.getString("redirect_uri");
                final String dbResponseType = rs.getString("response_type");
                // The view's client_id column supplies the client's database id here, and
                // setClientScopes then queries privileges by it.
                final BigDecimal clientDBId = rs.getBigDecimal("client_id");
                BigDecimal tokenDuration=null,refreshDuration=null,codeDuration=null;
                try{
                    tokenDuration=rs.getBigDecimal("token_duration");
                    refreshDuration=rs.getBigDecimal("refresh_duration");
                    codeDuration=rs.getBigDecimal("code_duration");
                }catch(SQLException f) {
                    LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
                }
                Closeables.close(rs, stmt);
                if(!NullOrEmpty.nullOrEmpty(clientName) && !NullOrEmpty.nullOrEmpty(redirectURI) && !NullOrEmpty.nullOrEmpty(dbResponseType)
                        && clientDBId.compareTo(BigDecimal.ZERO) > 0){
                    client = new OAuthClient();
                    client.name = clientName;
                    client.redirectUri = redirectURI;
                    client.dbId = clientDBId;
                    client.tokenDuration=tokenDuration;
                    client.refreshDuration=refreshDuration;
                    client.codeDuration=codeDuration;
                    if(ResponseType.TOKEN.name().equals(dbResponseType)){
                        client.responseType = ResponseType.TOKEN;
                    }else if(ResponseType.CODE.name().equals(dbResponseType)) {
                        client.responseType = ResponseType.CODE;
                    }else{
                        client.responseType=ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported for client related to approval pending id: " + pendingId);
                        throw OAuthException.invalidRequest("pending_id");
                    }

                    setClientScopes(client);
                }

            }
        }catch(SQLException e) {
            throw OAuthException.serverError(e);
        }
        if(client == null) {
            LOG.fine("client name, redirect uri or response type are empty for related approval pedning id: " + pendingId);
            throw OAuthException.invalidRequest("pending_id");
        }
        if(validateRedirect(client)) {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Client lacks a redirect URI");
            throw OAuthException.accessDenied();
        }
        return client;
    }
    /**
     * Asks the database to revoke a token for the requesting client, sending the client's id and
     * secret with the token, hint and policy. A false result is only logged, so the method returns
     * normally either way; any SQL error becomes unauthorized_client.
     */
    @Override
    public void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate,
                            OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy){
        // The client comes from the already parsed token request; its id and secret are sent as
        // stored on that object.
        OAuthClient client = tokenRequest.client;
        String clientId = client.clientId;
        String clientSecret = client.secret;
        String statement = "begin ? := ORDS_METADATA.OAUTH.REVOKE_TOKEN(?, ?, ?, ?, ?); end;";
        try (CallableStatement call = conn.prepareCall(statement)) {
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, clientId);
            call.setString(3, clientSecret);
            call.setString(4, tokenToInvalidate);
            call.setString(5, tokenHint.name());
            call.setString(6, revokePolicy.toString());

            call.execute();
            String rawBool = call.getString(1);

            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("REVOKE RESULT: " + rawBool);
            }

            // Boolean.parseBoolean yields true only for "true" in any letter case, so null or any
            // other text counts as not revoked.
            Boolean revoked = Boolean.parseBoolean(rawBool);
            if(!revoked){
                //we do not return an error
                LOG.fine("The token was not revoked");
            }
        }
        catch (SQLException e) {
            throw OAuthException.unauthorizedClient();
        }
    }
    /**
     * Resolves a token of the given type to its approval id and session id, rejecting either with
     * access_denied when it is null or below one, and rechecks the approval's privileges. It then
     * reads the approval row and the session's state CLOB and returns both as a pair.
     */
    @Override
    public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type){
        Pair<Session, OAuthApproval> sessionAndApproval = null;
        BigDecimal approvalId = null;
        BigDecimal sessionId = null;
        String sessionState = null;
        try {
            try (CallableStatement approvalCall = conn.prepareCall(
                    "begin ? := ORDS_METADATA.OAUTH.APPROVAL_BY_TOKEN(p_token => ?, p_token_type => ?); end;")) {
                approvalCall.registerOutParameter(1, Types.NUMERIC);
                approvalCall.setString(2, token);
                approvalCall.setString(3, type.name());
                approvalCall.execute();
                approvalId = approvalCall.getBigDecimal(1);
                // Example: a function result of 0 or null gives access_denied before any privilege
                // check or session lookup.
                if(approvalId == null || approvalId.compareTo(BigDecimal.valueOf(1)) < 0) {
                    // the approval id is no longer valid so throw an error
                    throw OAuthException.accessDenied();
                }

                if(approvalId != null && approvalId.compareTo(BigDecimal.valueOf(0)) > 0){
                    removeInvalidApproval(approvalId, ApprovalType.REGULAR);
                }

                try (CallableStatement sessionCall = conn.prepareCall(
                        "begin ? := ORDS_METADATA.OAUTH.SESSION_BY_TOKEN(p_token => ?, p_token_type => ?); end;")) {
                    sessionCall.registerOutParameter(1, Types.NUMERIC);
                    sessionCall.setString(2, token);
                    sessionCall.setString(3, type.name());
                    sessionCall.execute();
                    sessionId = sessionCall.getBigDecimal(1);
                    if(sessionId == null || sessionId.compareTo(BigDecimal.ONE) < 0) {
                        // the session id is no longer valid so throw an error
                        throw OAuthException.accessDenied();
                    }
                }
                try (
                        PreparedStatement approvalStmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals" +
                                " where approval_id = ?")) {
                    approvalStmt.setBigDecimal(1, approvalId);
                    try (ResultSet approvalRs = approvalStmt.executeQuery()) {
                        boolean hasNext = approvalRs.next();
                        Status approvalStatus = null;
                        String user = approvalRs.getString("user_name");
                        if (hasNext) {
                            String rawStatus = approvalRs.getString("status");
                            if (Status.APPROVED.name().equals(rawStatus)) {
                                approvalStatus = Status.APPROVED;
                            } else {
                                if (Status.DENIED.name().equals(rawStatus)) {
                                    approvalStatus = Status.DENIED;
                                } else {
                                    if (Status.PENDING.name().equals(rawStatus)) {
                                        approvalStatus = Status.PENDING;
                                    }
                                }
                            }
                        }

                        try (CallableStatement stateCall = conn.prepareCall(
                                "begin ? := ORDS_METADATA.OAUTH.SESSION_STATE(p_session_id => ?); end;")) {
                            // State comes back as a CLOB and is copied whole into a String; the
                            // reader is closed after copying, and an IOException from it becomes
                            // an internal server error.
                            stateCall.registerOutParameter(1, Types.CLOB);
                            stateCall.setBigDecimal(2, sessionId);
                            stateCall.execute();
                            try (Reader stream = new ClobReader(stateCall.getClob(1))) {
                                sessionState = StreamCopy.string(stream);
                            }
                        }
                        sessionAndApproval = Pair.pair(new Session(sessionId, sessionState), new OAuthApproval(approvalStatus, approvalId, user));
                    }
                }
            }
        }catch(SQLException e){
            throw JDBCServletResponseExceptions.handle(e);
        }catch(IOException e){
            throw new InternalServerException(e);
        }
        return sessionAndApproval;
    }

    /**
     * Builds the token set, stores the session, then redirects to the client, echoing the
     * request's state parameter. It never returns normally because redirectToClient ends by
     * throwing either the redirect or an error.
     */
    @Override
    public void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval ar,
                                                 OAuthClient dbClient, RoleBasedPrincipal principal){
        AccessTokens accessTokens = null;
        // TOKEN clients get tokens directly; every other response type gets an authorization code.
        if(dbClient.responseType.equals(ResponseType.TOKEN)){
            accessTokens = accessTokensFactory.accessTokenOnly(dbClient);
        }else{
            accessTokens = accessTokensFactory.authorizationCode(dbClient);
        }
        // The session must be stored before the redirect, because the redirect leaves this method
        // by exception.
        BigDecimal sessionId = createUserSession(ar, accessTokens, principal);


        if(LOG.isLoggable(Level.FINE)) LOG.fine("Created OAuth2 user session: " + sessionId + " for approval request: " + ar);

        redirectToClient(accessTokens, req.getParameter("state"), dbClient);
    }
    /**
     * Sets the pending approval's status through the database, then looks up the user's approval
     * for the client again and returns that.
     */
    @Override
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user,
                                               Status newStatus, Status expectedStatus){

        try (CallableStatement call = conn.prepareCall(
                "begin ? := ORDS_METADATA.OAUTH.UPDATE_APPROVAL( p_editing_user => ?, " +
                        "p_pending_id => ?, p_status => ?); end;")) {
            call.registerOutParameter(1, Types.NUMERIC);
            call.setString(2, user);
            call.setBigDecimal(3, pendingId);
            call.setString(4, newStatus.name());
            call.execute();
            // The id returned by the update is only logged; the approval is found again by user
            // and client below.
            BigDecimal approvalId = call.getBigDecimal(1);
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Updated approval with id: " + approvalId);
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }

        // The fresh lookup means the returned status is whatever the database now holds, and it
        // reruns the privilege check on that approval.
        OAuthApproval approval = checkForExistingApproval(user, client);

        // Correct status of approval will determine what next
        return approval;
    }

    /**
     * Checks that the requested response type is TOKEN or CODE, ignoring case, then loads the
     * client registered under that client id with that response type in upper case. No matching
     * row returns null instead of throwing; a row with missing details throws invalid_request.
     */
    @Override
    public OAuthClient verifyAndGetClient(String responseType, String clientId){
        OAuthClient expected = null;
        // Example: "code" and "Token" pass, while "id_token" fails with invalid_request on
        // response_type before any query.
        if(!(ResponseType.TOKEN.name().equalsIgnoreCase(responseType) || ResponseType.CODE.name().equalsIgnoreCase(responseType))) {
            LOG.fine("Response Type unsupported");
            throw OAuthException.invalidRequest("response_type");
        }

        try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata" +
                ".user_ords_clients where client_id = ? and response_type = ?")) {
            stmt.setString(1, clientId);
            stmt.setString(2, responseType.toUpperCase());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) return null;
                final String clientName = rs.getString("name");
                final String redirectURI = rs.getString("redirect_uri");
                final String dbResponseType = rs.getString("response_type");
                // Ensure all values for getString are first put into a variable then verify data
                // e.g. rs.rowDeleted() followed by rs.getString("column_name") is not allowed
                final String supportURI = rs.getString("support_uri");
                final String supportEmail = rs.getString("support_email");
                // Only whether a logo content type is present is recorded, not the logo itself.
                final Boolean containsLogo = !NullOrEmpty.nullOrEmpty(rs.getString("logo_content_type"));
                final BigDecimal clientDBId = rs.getBigDecimal("id");
                BigDecimal tokenDuration=null,refreshDuration=null,codeDuration=null;
                try{
                    tokenDuration=rs.getBigDecimal("token_duration");
                    refreshDuration=rs.getBigDecimal("refresh_duration");
                    codeDuration=rs.getBigDecimal("code_duration");
                }catch(SQLException f) {
                    LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
                }
                Closeables.close(rs, stmt);
                // This path also requires a support URI and support email, which the other client
                // loaders do not read.
                if (!NullOrEmpty.nullOrEmpty(clientName)
                        && !NullOrEmpty.nullOrEmpty(redirectURI)
                        && !NullOrEmpty.nullOrEmpty(dbResponseType)
                        && !NullOrEmpty.nullOrEmpty(supportURI)
                        && !NullOrEmpty.nullOrEmpty(supportEmail)
                        && clientDBId.compareTo(BigDecimal.ZERO) > 0)
                {
                    expected = new OAuthClient();
                    expected.name = clientName;
                    expected.redirectUri = redirectURI;
                    expected.supportUri = supportURI;
                    expected.email = supportEmail;
                    expected.dbId = clientDBId;
                    expected.hasLogo = containsLogo;
                    expected.tokenDuration=tokenDuration;
                    expected.refreshDuration=refreshDuration;
                    expected.codeDuration=codeDuration;
                    if(ResponseType.TOKEN.name().equals(dbResponseType)){
                        expected.responseType = ResponseType.TOKEN;
                    }else if(ResponseType.CODE.name().equals(dbResponseType)) {
                        expected.responseType = ResponseType.CODE;
                    } else{
                        expected.responseType = ResponseType.UNKNOWN;
                        LOG.fine("Response Type unsupported");
                        throw OAuthException.invalidRequest("response_type");
                    }

                    setClientScopes(expected);
                }
            }
        }catch(SQLException e) {
            throw OAuthException.serverError(e);
        }
        if(expected == null) {
            LOG.fine("Client name, redirect URI, support URI, response type or support email are empty for");
            throw OAuthException.invalidRequest("client_id");
        }
        // The row was selected by the upper-cased response type, so this compares the mapped enum
        // with the request once more.
        if(!expected.responseType.name().equals(responseType.toUpperCase())) {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Attempting to use incorrect response type");
            throw OAuthException.invalidRequest("response_type");
        }
        if(validateRedirect(expected)) {
            if(LOG.isLoggable(Level.FINE)) LOG.fine("Client lacks a redirect URI");
            throw OAuthException.accessDenied();
        }

        return expected;
    }

    /**
     * Appends form-encoded parameters to the redirect URI after '?' or, for fragment delivery,
     * '#', using '&' instead when that character is already present. It always ends by throwing a
     * temporary redirect; for example /cb?x=1 with code=abc becomes /cb?x=1&code=abc.
     */
    private void redirect(boolean useFragment, String redirectUri, List<Pair<String, String>> parameters) throws IOException {
        if(redirectUri == null) throw new NullPointerException();

        String encodedParameters = Forms.encode(parameters.iterator());

        StringBuilder uri = new StringBuilder();
        uri.append(redirectUri);

        String delimiter = "?";
        if (useFragment) {
            delimiter = "#";                //fragment is used for implicit grant
        }
        // The test looks only for the chosen delimiter, so a URI that already contains '?' still
        // gets '#' added when a fragment is used.
        if (uri.indexOf(delimiter) == -1) {
            uri.append(delimiter);
        } else {
            uri.append('&');
        }
        uri.append(encodedParameters);

        throw RedirectException.temporaryRedirect(uri.toString());
    }
    /**
     * Builds the response parameters: only a code for authorization-code sets, otherwise
     * token_type bearer, the access token, its lifetime in seconds and any refresh token. A
     * non-empty state is echoed back, and isIndirectToken decides between fragment and query
     * placement.
     */
    private void redirectToClient(AccessTokens accessTokens, String state, OAuthClient client) {
        List<Pair<String, String>> parameters = new ArrayList<> ();
        if (accessTokens.isAuthorizationCode()) {
            parameters.add(Pair.pair("code", accessTokens.authCodeToken()));
        } else {
            parameters.add(Pair.pair("token_type", "bearer"));
            parameters.add(Pair.pair("access_token", accessTokens.accessToken()));
            parameters.add(Pair.pair("expires_in", Long.toString(accessTokens.accessDurationInSeconds())));
            if (accessTokens.hasRefreshToken()) {
                parameters.add(Pair.pair("refresh_token", accessTokens.refreshToken()));
            }
        }
        if (!NullOrEmpty.nullOrEmpty(state)) {
            parameters.add(Pair.pair("state", state));
        }

        // The out-of-band value is mapped before redirecting, so native clients are sent to
        // oauth2/native.
        final String redirectUri = redirectUri(client);
        try {
            redirect(
                    accessTokens.isIndirectToken(),
                    redirectUri,
                    parameters
            );
        } catch (IOException e) {
            LOG.warning(e);
            // If building the redirect fails, a server error is raised that itself redirects to
            // the client, using the fragment form for TOKEN clients and carrying the state.
            throw OAuthException.serverError(null)
                    .redirect(client.responseType == ResponseType.TOKEN, redirectUri, state);
        }
    }
    /**
     * Asks the database whether the privileges behind a pending or regular approval are still
     * valid and throws invalid_grant unless the answer parses as true. It deletes nothing here;
     * the type only selects which validity function is called.
     */
    private void removeInvalidApproval(BigDecimal id, ApprovalType pending){
        String statement = null;
        if(pending == ApprovalType.PENDING){
            statement = "begin ? := ORDS_METADATA.OAUTH.PENDING_APPROVAL_PRIVS_VALID(?); end;";
        }else if(pending == ApprovalType.REGULAR){
            statement = "begin ? := ORDS_METADATA.OAUTH.APPROVAL_PRIVS_VALID(?); end;";
        }else{
            // Reached only for a null type, since the enum has just these two values.
            throw OAuthException.accessDenied();
        }

        try(CallableStatement call = conn.prepareCall(statement)){
            call.registerOutParameter(1, Types.VARCHAR);
            call.setBigDecimal(2, id);
            call.execute();
            String rawBool = call.getString(1);

            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Approval still valid: " + rawBool);
            }

            Boolean stillValid = Boolean.parseBoolean(rawBool);
            if(!stillValid){
                throw OAuthException.invalidGrant();
            }
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }
    /**
     * Loads every privilege linked to the client's database id, with a nested cursor giving each
     * privilege's role names, and replaces client.scopes with the result. An empty scope name, or
     * a scope equal to one already collected, aborts with invalid_grant; no rows give an empty
     * set.
     */
    private void setClientScopes(OAuthClient client) {
        Set<Scope> scopes = new HashSet<> ();

        try (
                PreparedStatement stmt = conn.prepareStatement("select p.name, p.label, p.description, p.priv_id, cursor(select r.name from " +
                        "ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr where pr.privilege_id = p.priv_id and r.id = pr.role_id ) roles from " +
                        "ords_metadata.user_ords_client_privileges p where p.client_priv_client_id = ?")) {
            stmt.setBigDecimal(1, client.dbId);
            try (ResultSet rs = stmt.executeQuery()) {
                boolean hasNext = rs.next();
                while (hasNext) {
                    final String scopeLabel = rs.getString("label");
                    final String scopeDescription = rs.getString("description");
                    final String scopeName = rs.getString("name");
                    final BigDecimal privId = rs.getBigDecimal("priv_id");

                    if (NullOrEmpty.nullOrEmpty(scopeName)) {
                        throw  OAuthException.invalidGrant();
                    }
                    List<String> roles = new ArrayList<>();
                    // The cursor column arrives as a nested ResultSet that is closed for each row;
                    // a null cursor gives a scope with no roles.
                    try (ResultSet privilegeRoles = (ResultSet) rs.getObject("roles")) {
                        if (privilegeRoles != null) {
                            while (privilegeRoles.next()) {
                                String roleName = privilegeRoles.getString("name");
                                roles.add(roleName);
                            }
                        }

                        boolean added = scopes.add(
                                this.scopes.scope(privId,
                                        scopeName,
                                        roles,
                                        scopeLabel,
                                        scopeDescription));
                        // A duplicate is whatever the Scope values treat as equal, so two rows
                        // mapping to equal scopes fail the whole client.
                        if (!added) {
                            throw  OAuthException.invalidGrant();
                        }
                    }

                    hasNext = rs.next();
                }
            }
        }catch(SQLException e) {
            throw OAuthException.serverError(e);
        }
        // Scopes are assigned only after every row has passed, so a failure leaves the client's
        // previous scopes untouched.
        client.scopes = scopes;
    }

    /**
     * Asks the database whether the approval behind a bearer token is still valid; on anything but
     * true, the token's cached principal is removed before invalid_client is thrown.
     */
    private void validateApprovalFromBearer(String bearerToken){
        //check to see if the user is still valid
        try(CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.BEARER_APPROVAL_VALID(?); end;")){
            call.registerOutParameter(1, Types.VARCHAR);
            call.setString(2, bearerToken);
            call.execute();
            String rawBool = call.getString(1);

            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Approval still valid: " + rawBool);
            }

            Boolean stillValid = Boolean.parseBoolean(rawBool);
            if(!stillValid){
                //clear out the cache since this is no longer valid
                principalsCache.deleteBearerToken(conn, principals, bearerToken);
                //return error
                throw OAuthException.invalidClient(true);
            }
        }
        catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }
    /**
     * Returns true, which callers treat as a rejection, only for AUTH_CODE or IMPLICIT clients
     * whose redirect URI is null or empty; every other flow, including an unset one, gives false.
     */
    private boolean validateRedirect(OAuthClient expected) {
        if (AuthFlow.AUTH_CODE != expected.authFlow && AuthFlow.IMPLICIT != expected.authFlow) {
            return false;
        }
        return NullOrEmpty.nullOrEmpty(expected.redirectUri);
    }
    /**
     * Maps the out-of-band redirect value to oauth2/native and returns any other URI, including
     * null, unchanged.
     */
    public static String redirectUri(OAuthClient client) {
        String redirectUri = client.redirectUri;
        if (NATIVE_CLIENT_REDIRECT.equals(redirectUri)) {
            return "oauth2/native";
        }
        return redirectUri;
    }
    /**
     * UNKNOWN is assigned only just before an invalid_request is thrown, so clients returned by
     * the loaders here carry CODE or TOKEN.
     */
    public enum ResponseType {
        CODE, TOKEN, UNKNOWN;
    }
    /**
     * Matched against stored approval status text by exact name; other text maps to a null status.
     */
    public enum Status{
        APPROVED, DENIED, PENDING
    }
    /**
     * Matched case-sensitively against the auth_flow column in getClientFromIdentifier; other text
     * leaves authFlow unset.
     */
    public enum AuthFlow{
        AUTH_CODE,
        CLIENT_CRED,
        EXCHANGE,
        IMPLICIT,
        PASSWORD
    }
    /**
     * isORDSAvailable treats only INSTALLING, UPGRADING, VALIDATING and UNINSTALLING as
     * unavailable; the other values, error states included, count as available.
     */
    public enum ORDSStatus {
        AVAILABLE, UNAVAILABLE,
        INSTALLING, UPGRADING, VALIDATING, UNINSTALLING,
        INSTALL_ERROR, UPGRADE_ERROR, VALIDATE_ERROR, UNINSTALL_ERROR
    }
    /**
     * Selects which validity function removeInvalidApproval calls: PENDING for pending-approval
     * ids, REGULAR for approval ids.
     */
    public enum ApprovalType{
        PENDING, REGULAR
    }
}
