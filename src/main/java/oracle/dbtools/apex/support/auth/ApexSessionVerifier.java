/*
 * Authenticates a request from an APEX session named in a custom header. The entry verify collects
 * the header value, the servlet request and the identity domain in one callback round. It then
 * turns the request into OWA headers, splits the header into an application id and a session id,
 * and passes them to a database call whose result becomes the outcome. Missing configuration, a
 * missing or single-part header, session id "0" and any SQLException all yield
 * AuthenticationResult.unknown().
 */
package oracle.dbtools.apex.support.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.SQLException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.SessionAuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verify Apex Session
 */
@Provides
public class ApexSessionVerifier extends SessionAuthenticatorBase implements Authenticator {
    /**
     * apexWorkspaceId is optional and may be null when no APEX schema is configured, and verify
     * then always returns unknown.
     */
    @Inject
    ApexSessionVerifier(Log log, @Optional @Named("apex") SchemaIdentifier apexWorkspaceId, ApexAuthentication apexAuth) {
        super();
        this.log = log;
        this.apexWorkspaceId = apexWorkspaceId;
        this.apexAuth = apexAuth;
    }

    @Override
    protected AuthenticationResult verify(CallbackHandler callbackHandler) {
        // Both a workspace id and an available ApexAuthentication are required, otherwise no
        // callbacks are requested at all.
        if(apexWorkspaceId != null && apexAuth.isAvailable()) {
            HeaderCallback headerCallback = new HeaderCallback(CustomHttpHeader.APEX_SESSION);
            HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
            IdentityDomainCallback domainCallback = new IdentityDomainCallback();
            // The three callbacks are filled in one handler round, and their values are read only
            // after this returns.
            callback(callbackHandler, new Callback[]{headerCallback, requestCallback, domainCallback});
            String explicit = headerCallback.getValue();
            HttpServletRequest request = requestCallback.getRequest();
            IdentityDomain identityDomain = domainCallback.getIdentityDomain();
            // The OWA headers are scoped to the workspace schema and are built even when the
            // session header later turns out to be absent.
            OWA.Headers hdrs = getHeaders(request);
            String[] segments = EMPTY;
            if(!NullOrEmpty.nullOrEmpty(explicit)) {
                // The header is comma-delimited, so for "100,4711" segment 0 is application id
                // "100" and segment 1 is session id "4711", and any further segments are ignored.
                segments = Text.commaDelimited(explicit);
                // A value with a single segment, such as "100", carries no session id and falls
                // through to unknown.
                if(!NullOrEmpty.nullOrEmpty(segments) && segments.length > 1) {
                    String applicationId = segments[0];
                    String sessionId = segments[1];
                    try {
                        AuthenticationResult result = verify(applicationId, sessionId, hdrs, identityDomain);
                        return result;
                    } catch (SQLException e) {
                        // A database failure is logged only at fine level, and the request is
                        // treated as unauthenticated instead of raising an error.
                        log.fine(e);
                    }
                }
            }
        }
        return AuthenticationResult.unknown();
    }

    private OWA.Headers getHeaders(HttpServletRequest request) {
        OWAHeaders owaHeaders = new OWAHeaders(apexWorkspaceId.schema(), null);
        OWA.Headers headers = owaHeaders.getHeaders(request);
        return headers;
    }

    private AuthenticationResult verify(String applicationId, String sessionId, OWA.Headers hdrs, IdentityDomain identityDomain) throws SQLException {
        // Session id "0" is turned away before any database work is done.
        if("0".equals(sessionId)) {
            return AuthenticationResult.unknown();
        }
        StringBuilder trace = new StringBuilder();
        OWA.trace(trace, hdrs);
        // Try-with-resources closes the prepared call even if a bind or the execution throws, and
        // positions 1 to 3 carry the parallel header name and value arrays plus their count.
        try(ApexAuthentication.ApexAuthenticationCall stmt = apexAuth.prepare(VERIFY_STMT, 6, identityDomain)) {
            stmt.set(1, hdrs.getNames());
            stmt.set(2, hdrs.getValues());
            stmt.set(3, hdrs.getSize());
            stmt.set(4, applicationId);
            stmt.set(5, sessionId);
            return stmt.call();
        }
    }

    private final ApexAuthentication apexAuth;
    private final SchemaIdentifier apexWorkspaceId;
    /**
     * Starting value for segments before the header is parsed.
     */
    private static final String[] EMPTY = new String[0];
    private final Log log;
    /**
     * The SQL text is loaded once per class from a resource stored beside this class.
     */
    private static final String VERIFY_STMT = Text.load(ApexSessionVerifier.class, "apex_session_verify.sql");
}
