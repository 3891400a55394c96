/*
 * Handles POSTs to /sign-in/check. The injected authenticators check the form credentials, and the
 * SignInState that SignInFlow derives from the request decides the response. On success, the
 * identity domain is read back through the same callback handler, a first-party security token is
 * created, the state reports the new session, and the container HTTP session is then invalidated.
 * On failure, the state reports the failed attempt.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Servlet that checks submitted sign-in credentials and creates a session when they are valid.
 */


@Provides
@Dispatches({
  @PathTemplate("/sign-in/check")
})
public class SignInCheck extends HttpServlet {
  
  private final Authenticators authenticators;
  
  private final SignInFlow flow;
  
  private final Sessions sessions;

  private static final long serialVersionUID = 5272834519251220628L;

  /**
   * Create a Signin check servlet
   */
  @Inject
  SignInCheck(final Authenticators auth, final Sessions sessions, final SignInFlow flow) {

    authenticators = auth;
    this.sessions = sessions;
    this.flow = flow;
  }

  @Override
  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    final SignInState state = flow.state(req);
    
    // One handler serves both the authentication and the later identity-domain lookup, so both
    // read from the same request.
    final CallbackHandler handler = new HTMLFormAuthentication(req);
    final AuthenticationResult result = authenticators.authenticate(handler);
    
    if(result.isValid()) {
      
      IdentityDomainCallback i = new IdentityDomainCallback();
      try {
        // If the handler cannot supply the identity domain after a valid login, this is surfaced
        // as an IllegalStateException.
        handler.handle(new Callback[] {i});
        
      } catch (UnsupportedCallbackException e) {
        throw new IllegalStateException(e);
      }
      IdentityDomain identityDomain = i.getIdentityDomain();
      final SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result, null);
      
      // A null token is likewise raised as an illegal state, so sessionCreated always receives a
      // token.
      if(firstPartyToken==null)
        throw new IllegalStateException();
      
      try {
        
        state.sessionCreated(resp, firstPartyToken);
      }
      finally {
        
        // Runs in finally, so the servlet HTTP session is dropped even if sessionCreated throws.
        // getSession(false) avoids creating a session only to discard it.
        invalidateSession(req);
      }
    }
    else {
      
      state.authenticationFailed(resp);
    }
  }
  
  private void invalidateSession(final HttpServletRequest req) {
    
    final HttpSession session = req.getSession(false);
    if(session!=null) {
      
      session.invalidate();
    }
  }

}
