/*
 * Serves the GET step of end-user approval. It reads response_type, client_id and state, has
 * OAuthProvider verify the client, and checks that the signed-in principal holds every scope the
 * client requires. It then reuses a pending approval for the same state and user, or else looks up
 * the user's approval for the client and acts on its status: none creates a PENDING approval,
 * PENDING adds a pending entry, DENIED fails and APPROVED issues the bearer token and redirects.
 * After committing the injected connection it renders the localized approval page, and it turns
 * each OAuthException and missing form field into an error redirect.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches(@PathTemplate("/oauth/auth"))
@RequiresPrivilege(OAuthBuiltInPrivilegesProvider.APPROVAL_PRIVILEGE)
public class OAuthApprovalRequest extends HttpServlet {
    /**
     * The injected "ords" connection; doGet commits it after the approval records are read or
     * written.
     */
    private final Connection conn;
    private final Resources localResources;
    private final Log LOG;
    private final OAuthProvider provider;
    
    @Inject
    public OAuthApprovalRequest(@Named("ords") Connection conn, 
                    ClassLoaderResources classLoaderResources,
                    HttpResources httpResources,
                    PathTemplates pathTemplates,
                    IOStreams streams,
                    Log log,
                    OAuthProvider provider) {
        this.conn = conn;
        // Templates are resolved under "oauth-content/", so APPROVE_TEMPLATE is looked up as a
        // path below that base.
        Resources resources = ResourcesContainer.builder(classLoaderResources).base("oauth-content/").build();
        this.LOG = log;
        this.provider = provider;
        this.localResources = resources;
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Runs before any form field is read, so an unavailable ORDS is reported before request
        // validation.
        provider.checkORDSAvailable();
        // Both are declared outside the try so the catch blocks can still build a redirect. State
        // stays null if a field read before it is missing, and dbClient stays null until the
        // client is verified.
        OAuthClient dbClient = null;
        String state = null;
        try {
            FormFields formFields = new FormFields(req);
            String requestResponseType = formFields.getRequiredField("response_type");
            String requestClientId = formFields.getRequiredField("client_id");
            state = formFields.getRequiredField("state");  
            // The provider checks the response type against the client id. A null result is
            // reported as invalid_request naming client_id.
            dbClient = provider.verifyAndGetClient(requestResponseType, requestClientId);
            if (dbClient==null) {
                throw OAuthException.invalidRequest("client_id");
            }
            
            //Check that the principal is allowed to see this page in the first place
            if (authorizeScopes(req, dbClient.scopes)!=true) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Principal is not authorized to access the scopes the client requires");
                }
                // Reached when authorizeScopes returns false, which includes a request with no
                // remote user for a client that has no scopes.
                throw OAuthException.accessDenied();
            }
            
            //Check if a pending approval already exists for this state and user
            BigDecimal pendingId = null;            
            // An empty state skips the pending lookup, so the code falls through to the approval
            // lookup with pendingId still null.
            if (!NullOrEmpty.nullOrEmpty(state)) {
                pendingId = provider.checkForExistingPendingApproval(state, req.getRemoteUser());
            }
            if (pendingId==null) {
                //No previous pending approval was found, so check if a previous approval
                //already exists for this user and client
                OAuthApproval approval = provider.checkForExistingApproval(req.getRemoteUser(), dbClient);
                // The approval object is always used here, and a null status is how "no approval
                // yet" is signalled.
                OAuthProviderImpl.Status status = approval.getStatus();
                // The new approval is stored as PENDING and its pending id is what the rendered
                // page sends back to /oauth/approve.
                if (status==null) { //Approval does not currently exist, so create a new one with
                    //PENDING, and start building the response
                    pendingId = provider.createApproval(state, 
                                                                req.getRemoteUser(), 
                                                                dbClient,
                                                                OAuthProviderImpl.Status.PENDING)
                            .getPendingId();
                    if (LOG.isLoggable(Level.FINE) ) {
                        LOG.fine("New pending approval: " + req);
                    }
                } else { //Approval already exists
                    switch (status) {
                        case PENDING:
                            if (!NullOrEmpty.nullOrEmpty(state)) {
                                // Adds a pending entry for this state to the existing approval's
                                // id. With an empty state none is created and pendingId stays
                                // null.
                                pendingId = provider.createPendingApproval(state, req.getRemoteUser(), approval.getId());
                            }
                            //Add a new pending entry for this state to the existing approval
                            
                            break;
                        case DENIED:
                            //The end user has previously denied this request
                            if (LOG.isLoggable(Level.FINE) ) {
                                LOG.fine("Previously denied: " + req);
                            }
                            // A stored DENIED decision ends the request without showing the page
                            // again.
                            throw OAuthException.accessDenied();
                        case APPROVED:
                            //The user has previously approved, send them to the respective location
                            if (LOG.isLoggable(Level.FINE) ) {
                                LOG.fine("Previously approved: " + req);
                            }
                            // A stored APPROVED decision issues the bearer token for the request's
                            // role-based principal and redirects to the client.
                            provider.setBearerTokenAndRedirect(req, approval, dbClient, HttpServletRequestPrincipal.roleBasedPrincipal(req));
                            break;
                    }                        
                }                
            }
            try {
                conn.commit();
            } catch (SQLException e) {
                // A failed commit is logged and becomes a server error, so no approval page is
                // written after it.
                LOG.warning("Failed to commit transaction for OAuth Request");
                throw OAuthException.serverError(e);
            }            
            
            //Send the pending request/approval response (the approval page) to the end user
            buildPendingRequestResponse(dbClient, pendingId, req, resp);
        } catch (OAuthException e) {
            if (dbClient!=null) {
                // The first argument is true only when the client's response type is TOKEN; the
                // redirect goes to the client's registered URI with the original state.
                throw e.redirect((dbClient.responseType==OAuthProviderImpl.ResponseType.TOKEN), dbClient.redirectUri, state);
            }
            // Without a verified client there is no trusted redirect URI, so null is passed along
            // with whatever state was read.
            throw e.redirect(false, null, state);
        } catch (MissingFormFieldException f) {
            // The missing field's name becomes the invalid_request detail; state may still be null
            // if it was the missing field or came after it.
            throw OAuthException.invalidRequest(f, f.missingField()).redirect(false, null, state);
        }        
    }    
    
    /**
     * Check if the Principal (user) is authorized for all the scopes requested by the client
     * 
     * @param req The current request being processed
     * @param clientScopes The scopes associated with this client
     * @return true if the user is authenticated and the client has no scopes, or if the user
     * is authorized for all of the client's scopes
     */
    private boolean authorizeScopes(HttpServletRequest req, 
                                                Collection<Scope> clientScopes) {
        // A signed-in user with a client that needs no scopes is allowed at once.
        if (!NullOrEmpty.nullOrEmpty(req.getRemoteUser()) 
                && clientScopes.isEmpty()) {
            return true;
        }        
        //Check if the principal is authorized for all scopes the client requires
        boolean allAuthorized = false;
        RoleBasedPrincipal principal = HttpServletRequestPrincipal.roleBasedPrincipal(req);
        for (Scope clientScope : clientScopes) {
            // The flag is overwritten on each scope and the loop breaks at the first one the
            // principal lacks. For scopes A and B where only A is authorized, the loop passes A,
            // fails on B and returns false.
            allAuthorized = clientScope.authorized(principal);
            if (allAuthorized) {
                continue;
            } else if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Current User: " + req.getRemoteUser() + " is not authorized to access: " 
                            + clientScope.name());
            }
            break;
        }
        return allAuthorized;
    }
    
    /**
     * Build the approval page for the user so that they can approve or deny the client's request
     */

    private void buildPendingRequestResponse(OAuthClient dbClient,
                                                        BigDecimal pendingId, 
                                                        HttpServletRequest req,
                                                        HttpServletResponse resp) {
        String appTemplate;
        String scopeTemplate;
        // The localization chosen for this request selects which language variant of each template
        // is read.
        final Localization l8n = Localization.choose(req);
        try {
            // Each template is read whole into a string before any substitution.
            appTemplate = StreamCopy.string(l8n.resources(localResources).get(APPROVE_TEMPLATE).inputStream());
            scopeTemplate = StreamCopy.string(l8n.resources(localResources).get(SCOPES_TEMPLATE).inputStream());
        } catch (IOException e) {
            // Template read failures become server errors redirected to the client, using the
            // state request parameter instead of the validated field.
            throw OAuthException.serverError(e).redirect((dbClient.responseType==OAuthProviderImpl.ResponseType.TOKEN), 
                                                        dbClient.redirectUri, 
                                                        req.getParameter("state"));
        }
        // An empty or missing template is treated like a read failure.
        if (NullOrEmpty.nullOrEmpty(appTemplate) || NullOrEmpty.nullOrEmpty(scopeTemplate)) {
            throw OAuthException.serverError(new IOException("Template error")).redirect((dbClient.responseType==OAuthProviderImpl.ResponseType.TOKEN), 
                                                        dbClient.redirectUri, 
                                                        req.getParameter("state"));
        }
        
        //Build the templates
        Map<String, String> valuesMap = new HashMap<>();
        valuesMap.put("clientName", dbClient.name);
        valuesMap.put("clientRedirectURI", dbClient.redirectUri);
        valuesMap.put("clientSupportURI", dbClient.supportUri);
        valuesMap.put("clientEmail", dbClient.email);
        // The pending id is written into the page so the decision form can post it back.
        valuesMap.put("pendingId", pendingId.toString());
        
        // A custom icon is used only when the client has a logo and a positive database id. With
        // id 42 the URL becomes "../oauth/user/clients/icons/42"; otherwise the default image is
        // used.
        if (dbClient.hasLogo && BigDecimal.ZERO.compareTo(dbClient.dbId)<0) {
            valuesMap.put("iconURL", RELATIVE_ICON_BASE_URL + dbClient.dbId.toString());
        } else {
            valuesMap.put("iconURL", RELATIVE_DEFAULT_ICON_URL);
        }
        
        //Process end user scopes
        StringBuilder scopeBuffer = new StringBuilder();
        // Each scope is rendered through the scope template with its localized label and
        // description, and the HTML fragments are concatenated in set iteration order.
        for (Scope scope : dbClient.scopes) {
            Map<String, String> scopesMap = new HashMap<>();
            if (scope instanceof ThreeLeggedScope) {
                ThreeLeggedScope endUserScope = (ThreeLeggedScope)scope;                
                scopesMap.put("scopeTitle", l8n.localize(endUserScope.label()));
                scopesMap.put("scopeDescription", l8n.localize(endUserScope.description()));
                scopeBuffer.append(encode(scopeTemplate, scopesMap));
            } else {
                // Only three-legged scopes can be shown to an end user. This IllegalStateException
                // is not an OAuthException, so doGet does not turn it into a redirect.
                throw new IllegalStateException("Cannot ask end user to approve two-legged scope: " + scope.name());
            }
        }    
        valuesMap.put("scopes", scopeBuffer.toString());
        
        //Add CSRF token to the page and state
        String csrfValue = CrossSiteRequestForgery.sessionCSRFToken(req);
        // The session's CSRF token is embedded so the decision form posts it back.
        valuesMap.put("csrfToken", csrfValue);
        String state = req.getParameter("state");
        valuesMap.put("state", state);
        
        // "scopes" is exempt from escaping because it is already HTML whose values were escaped
        // when each scope fragment was encoded.
        final String transformedTemplate = encode(appTemplate, valuesMap, "scopes");
        
        try {
            //Now the response is built, put it all to the servlet response object
            resp.setContentType("text/html");
            PrintWriter responseWriter = resp.getWriter();
            responseWriter.print(transformedTemplate);
            // Flushing commits the response, so the status and headers can no longer change after
            // this point.
            resp.flushBuffer();
        } catch (IOException e) {
            throw OAuthException.serverError(e).redirect(dbClient.responseType==OAuthProviderImpl.ResponseType.TOKEN, 
                                                        dbClient.redirectUri, 
                                                        req.getParameter("state"));
        }        
    }
    
    
    /**
     * Helper methods
     */
    private String substituteValue(String text, String parameter, String value) {
        // A null value leaves the "{parameter}" placeholder untouched in the text.
        if (value==null) {
            return text;
        }
        // Every occurrence of the braced name is replaced. For example, parameter "state" with
        // value "xyz" turns "{state}" into "xyz".
        return text.replace("{" + parameter + "}", value);
    }
    
    private String encode(String template, Map<String, String> values, String... doNotEscape ) {
        if (template==null) {
            return null;
        }
        String temp = template;
        for (String key : values.keySet()) {
            // Each value is passed through Text.escapeHtml unless its key is listed in
            // doNotEscape.
            if (!Arrays.contains(key, doNotEscape)) {
                temp = substituteValue(temp, key, Text.escapeHtml(values.get(key)));
            } else {
                temp = substituteValue(temp, key, values.get(key));
            }
        }
        return temp;
    }
    private final String RELATIVE_DEFAULT_ICON_URL = "../oauth/images/ords.png";
    private final String RELATIVE_ICON_BASE_URL = "../oauth/user/clients/icons/";
    private final String APPROVE_TEMPLATE = "/templates/approve.html";
    private final String SCOPES_TEMPLATE = "/templates/scope.html";
    
    private static final long serialVersionUID = 2251703901503075991L;
}
