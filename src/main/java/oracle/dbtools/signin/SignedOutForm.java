/*
 * Handles GET requests on the sign-out paths. The legacy slashless /sign-out path is answered only
 * by throwing FoundException toward /signed-out/. Every other matched template ends the sign-in
 * session through the SignInState from SignInFlow, then answers with a 302 to ../sign-in/ carrying
 * a validated r parameter and a #signed-out fragment. After that, any servlet HttpSession is
 * invalidated.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * A servlet that signs the user out and redirects to the sign-in page.
 */
@Provides
@Dispatches({ 
        // These template names are the values the switch in doGet tests.
        @PathTemplate(name = "index", value = "/signed-out/"),
        @PathTemplate(name = "legacy_ts", value = "/sign-out/"),
        @PathTemplate(name = "legacy", value = "/sign-out")
})

public class SignedOutForm extends HttpServlet
{
    
    private final SignInFlow status;
    private final PathTemplates pathTemplates;
    private static final long serialVersionUID = -47987303304233607L;
    
    @Inject
    SignedOutForm(PathTemplates pathTemplates,SignInFlow status)
    {
        this.status = status;
        this.pathTemplates=pathTemplates;
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PathTemplateMatch match=pathTemplates.matchedTemplate(req);
        switch(match.name())
        {
        	case "legacy":
        		// Only the slashless legacy path is redirected to the current path instead of
        		// signing out directly.
        		throw new FoundException("^/signed-out/");
        	case "index":
            case "legacy_ts":
        	// Any other template name also falls through to sign-out.
        	default:
                try {
                    signOutRedirect(req, resp);
                }finally
                {
                    // Runs even if ending the session or setting the redirect throws.
                    invalidateSession(req);
                }
        }
    }
    
    private void invalidateSession(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if(session!=null) {
            session.invalidate();
        }
    }
    
    private void signOutRedirect(HttpServletRequest req, HttpServletResponse resp)
            throws IOException
            {
        SignInState state = status.state(req);
        state.terminateSession(req, resp);
        String uri=buildRedirectURI(req);
        // The Location value is relative. From /x/signed-out/ or /x/sign-out/, ../sign-in/
        // resolves to /x/sign-in/.
        resp.setStatus(HttpServletResponse.SC_FOUND);
        resp.setHeader(HttpHeader.LOCATION.text(), uri);
            }
    private String buildRedirectURI(HttpServletRequest req) {
        StringBuilder uri = new StringBuilder("../sign-in/");
        String redirect = req.getParameter("r");
        // validateRedirect may return null, in which case no r parameter is added and the result
        // is "../sign-in/#signed-out". A non-null value is appended exactly as returned.
        redirect = status.validateRedirect(req, redirect);
        if(redirect!=null) {
            uri.append("?r=");
            uri.append(redirect);
        }
        uri.append("#signed-out");

        return uri.toString();
    }

}
