/*
 * Receives the end user's decision from the approval page as a POST with pending_id, decision and
 * state. It finds the client for that pending id and user, then asks OAuthProvider to move the
 * approval from PENDING to APPROVED or DENIED. Only an approval that ends up APPROVED issues the
 * bearer token and redirects; every other outcome becomes an OAuthException redirect, sent to the
 * client's URI once the client is known.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.math.BigDecimal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

@Provides
@Dispatches(@PathTemplate("/oauth/approve"))
@RequiresPrivilege(OAuthBuiltInPrivilegesProvider.APPROVAL_PRIVILEGE)
public class OAuthApprovalResponse extends HttpServlet {
    
    private final OAuthProvider provider;
    
    @Inject
    public OAuthApprovalResponse(OAuthProvider provider) {
        this.provider = provider;
    }
    
    @Override    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        provider.checkORDSAvailable();
        // The update is requested only from PENDING, and the decision defaults to DENIED unless
        // the form explicitly allows access.
        OAuthProviderImpl.Status expectedStatus = OAuthProviderImpl.Status.PENDING;
        OAuthProviderImpl.Status newStatus = OAuthProviderImpl.Status.DENIED;
        
        String userId = req.getRemoteUser();
        OAuthClient client = null;        
        String state = null;
        try {
            FormFields formFields = new FormFields(req);
            String pendingIdText = formFields.getRequiredField("pending_id");
            String decision = formFields.getRequiredField("decision");
            state = formFields.getRequiredField("state");
            // Only "allow_access", in any letter case, approves; any other decision text denies.
            if ("allow_access".equalsIgnoreCase(decision)) {
                newStatus = OAuthProviderImpl.Status.APPROVED;                
            }
            BigDecimal pendingId = valueOf(pendingIdText);
            //Get the client associated with the pending approval and update the approval status
            client = provider.getClientFromPending(pendingId, userId);
            // A null approval is read as a failed transition, reported as invalid_request on
            // "decision".
            OAuthApproval approval = provider.updatePendingApproval(client, 
                                                                pendingId, 
                                                                userId, 
                                                                newStatus, 
                                                                expectedStatus);
            if (client == null) {
                throw OAuthException.invalidRequest("pending_id");
            }
            
            //Check the pending, approve or deny result
            if (approval == null) {
                throw OAuthException.invalidRequest("decision");
            } else if (approval.getStatus() == OAuthProviderImpl.Status.APPROVED) {                
                provider.setBearerTokenAndRedirect(req, approval, client, HttpServletRequestPrincipal.roleBasedPrincipal(req));
            } else {
                // Reached when the stored decision is DENIED, so the client is told it is
                // unauthorized.
                throw OAuthException.unauthorizedClient();
            }
        } catch (OAuthException e) {
            if (client!=null) {
                throw e.redirect((client.responseType==OAuthProviderImpl.ResponseType.TOKEN), 
                                client.redirectUri,
                                state);
            }
            throw e.redirect(false, null, state);
        } catch (MissingFormFieldException f) {            
            throw OAuthException.invalidRequest(f, f.missingField()).redirect(false, null, state);
        }
    }
    
    /**
     * Helper methods
     */
    private BigDecimal valueOf(String text) {
        // Commas are stripped before parsing, so "1,234" becomes 1234. Text that is still not a
        // number makes the BigDecimal constructor throw NumberFormatException, which neither catch
        // block handles.
        return new BigDecimal(text.replace(",", ""));
    }
    
    private static final long serialVersionUID = 6232535122401096542L;
    
}
