package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.net.HttpURLConnection;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Helpers that redirect requests whose path lacks a trailing slash to the slashed form.
 */
@Provides
public class TrailingSlashes {
	
    @Inject
	TrailingSlashes(Log log, HttpRequests requests, HttpResponses responses) {
		this.log = log;
		this.requests = requests;
		this.responses = responses;
	}

	/**
	 * check a request and the response from it.   If the request is a read (GET, etc.) and
	 * the URI did not end in a trailing slash, redispatch the request with a 
	 * trailing slash.  If the redispatched request does not produce 404, 
	 * return the URI of the request with a trailing slash.   Deep pathing can 
	 * respond in this way without them having to actually be in the correct 
	 * filesystem directory.
	 * 
	 * @param request The incoming request 
	 * @param chain The filter chain to forward the request on.
	 * @param status The status produced for that request
	 * @return <code>null</code> or a suitable trailing slash path to report
	 */
	public String checkForMissingTrailingSlash(HttpServletRequest request, 
	                                           FilterChain chain, 
	                                           int status)
	{
	    String method = request.getMethod();
	    String requestUri = request.getRequestURI();
	    // Only a 404 from a read method on a path without a trailing slash is retried. Without a
	    // chain there is nothing to re-dispatch to, so null is returned.
	    if (HttpURLConnection.HTTP_NOT_FOUND == status && HttpMethod.isRead(method) &&  
	        !requestUri.endsWith("/") && chain != null) 
	    {

	        HttpServletRequest modified = requests.addTrailingSlash(request);
	        // The trial dispatch writes into a synthetic response, and only its status is read
	        // afterwards.
	        SyntheticHttpResponse response = responses.response(modified);
	        try {
	            // send the request with trailing slash.  if we do not get a 404 response then 
	            // re-direct to the original uri with trailing slash
	            chain.doFilter(modified, response);
	            int modifiedStatus = response.getStatus();
	            if (HttpURLConnection.HTTP_NOT_FOUND == modifiedStatus) {
	                log.finest("re-dispatching request with trailing slash produces not found status");
	                return null;
	            } else {
	                // this code assumes that a server-unique resource is being requested,
	                // so even though the path would not appropriately lead to such a 
	                // resource in the servers filesystem, this is the semantic intent 
	                // of the original path and should be added, and the modified path 
	                // returned to the client 
                    log.fine("resource addressed without trailing slash, redirecting to correct location");
                    UriRequest uri = UriRequest.uriRequest(modified);
                    return uri.getAbsoluteLocation();
	            }
	        } catch (DisabledException dex) {
	           // this code assumes that a server-unique resource is being requested,
	            // so even though the path would not appropriately lead to such a 
	            // resource in the servers filesystem, this is the semantic intent 
	            // of the original path and should be added, and the modified path 
	            // returned to the client 
	            log.fine("resource addressed without trailing slash, redirecting to correct location even though that is a disabled service");
	            UriRequest uri = UriRequest.uriRequest(modified);
	            return uri.getAbsoluteLocation();
	        } catch (Throwable t) {
	            log.finest(t);
	            return null;
	        }
	    } 
	    // Null means the caller should not redirect.
	    return null;
	}
	
	/**
	 * check for a trailing slash on the context path.   If there is no 
	 * trailing slash on the context path, say we're moving the request 
	 * to a new location with a trailing slash.
	 * 
	 * @param request
	 * @throws MovedPermanentlyException If the context path does not end with trailing slash
	 */
	public void checkTrailingSlashOnContextPath(HttpServletRequest request) throws MovedPermanentlyException {

	    String absolutePath = request.getRequestURI();
	    String contextPath = request.getContextPath();

	    // For example, context "/ords" with URI "/ords" gives a permanent move to "/ords/". The
	    // root context "/" is excluded, because it would become "//".
	    if (contextPath.equals(absolutePath) && ! "/".equals(contextPath)) {
	        throw new MovedPermanentlyException(absolutePath + "/");
	    }
	}
	private final Log log;
    private final HttpRequests requests;
    private final HttpResponses responses;
	
}
