/*
 * Servlet filter that asks each registered external session verifier for a principal. When a
 * verifier finds one, the filter forwards a copy of the request carrying it as the user principal;
 * otherwise the original request continues down the chain.
 */
package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * External session filter.
 *
 */
@Provides
@Priority(ring = 0, value = 2147483641)
public class ExternalSessionFilter extends HttpFilter implements Filter {
    
    @Inject
    public ExternalSessionFilter(Log log, 
            HttpRequests requests, 
            Iterable<ExternalSessionVerifier> externalSessions) {
        this.log = log;
        this.requests = requests;
        this.externalSessions = externalSessions;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        
        HttpServletRequest req = request;

        // Each verifier is queried with the original request, and each match builds from that
        // original. So when several verifiers return a principal, the last one wins.
        for (ExternalSessionVerifier externalSession : externalSessions) {
            RoleBasedPrincipal externalPrincipal = externalSession.externalPrincipal(request);
            if (null != externalPrincipal) {
                // The guard avoids building the message string when FINE logging is off.
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Authenticated external principal: " + externalPrincipal);
                }
                req = requests.modify(request).principal(externalPrincipal).build();
            }
        }
        chain.doFilter(req, response);
    }

    private final Iterable<ExternalSessionVerifier> externalSessions;
    private final Log log;
    private final HttpRequests requests;
}
