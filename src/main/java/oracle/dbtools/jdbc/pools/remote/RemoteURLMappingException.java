/*
 * Describes a failed remote host-mapping request, holding the host name and either the failed
 * response or, for a socket timeout, the request. The message is chosen from the HTTP status code,
 * or from the timeout's own message. Callers can ask whether the host was not found, map the
 * failure to a tenant mapping loader error category, and log it at warning or severe level
 * depending on the status.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.net.SocketTimeoutException;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebRequestException;
import oracle.dbtools.web.client.WebResponse;

public class RemoteURLMappingException extends WebRequestException implements TenantMapping.Loader.ExceptionTrait
{
	private final String host;
	private static final long serialVersionUID = 1006916856971208051L;

	protected RemoteURLMappingException(String host, WebResponse response)
	{
		super(message(host, response), response);
		this.host = host;
	}

	protected RemoteURLMappingException(String host, WebRequest request, SocketTimeoutException exception)
	{
		super(message(exception), request);
		this.host = host;
	}

	public boolean isNotFound()
	{
		// A timeout-built exception has no response, so this is false for it.
		return response() != null && 
			   response().status() == 404;
	}
    
    public TenantMapping.LoaderError tenantMappingLoadError()
    {
        // No response (a timeout) and statuses 500, 502, 503 and 504 map to UNREACHABLE, 401 maps
        // to UNAUTHORIZED, and every other status, including 400 and 404, maps to UNEXPECTED.
        if (response() == null) { 
            return TenantMapping.LoaderError.UNREACHABLE;
        } else {
            switch (response().status()) { 
                case 401:
                    return TenantMapping.LoaderError.UNAUTHORIZED;
                case 500:
                case 503:
                    return TenantMapping.LoaderError.UNREACHABLE;
                case 502:
                case 504:
                    return TenantMapping.LoaderError.UNREACHABLE;
                default: 
                    return TenantMapping.LoaderError.UNEXPECTED;
            }
        }
    }
    
    public boolean isRemoteServerError()
    {
        // Every instance reports itself as a remote server error.
        return true;
    }

	void log(Log log)
	{
		// A 404 is logged as two warnings naming the host; any other case logs the response text
		// and then the exception at severe level.
		if (response() != null && response().status() == 404) { 
            log.warning("An attempt was made to map a host name that was not found: " + host);
           
            log.warning(this);
		} else { 
            String webResponse = response().toString();
            log.severe(webResponse);
            log.severe(this);
		}
	}

	private static final String message(String host, WebResponse response)
	{ 
		// Each message starts with the status code; 503, for example, gives "Status Code: 503 The
		// remote configuration server was temporarily unavailable." followed by advice, and 502
		// and 504 share one text.
		switch (response.status()) {
			case 400:
				return
                    "Status Code: " + response.status() + 
                    " The remote configuration server rejected this mapping request, indicating it was malformed";
			case 401:
				return
                    "Status Code: " + response.status() + 
                    " The remote configuration server rejected this mapping request due to incorrect or expired credentials." + 
					" Check the correct credentials are present in the configuration wallet"; 
			case 404:
				return 
                    "Status Code: " + response.status() +  
                    " Could not find any remote configuration for the host named: " + host + "." +
					"Check if this host name has been provisioned";
			case 500:
				return 
                    "Status Code: " + response.status() + 
                    " The remote configuration server failed to process this mapping request due an internal server error." +
					" Check status of the remote configuration server";
			case 502: /* intentional fallthrough */
			case 504:
				return 
                    "Status Code: " + response.status() + 
                    " A load balancer/proxy sitting in front of the remote configuration server was not able to communicate with" + 
					" the remote configuration server." +
					" Check the status of the load balancer and the remote configuration server";
			case 503:
				return 
                    "Status Code: " + response.status() + 
                    " The remote configuration server was temporarily unavailable." + 
					" Check status of the remote configuration server";
			default:
				return 
                    "Status Code: " + response.status() + 
                    " The remote configuration server responded with an unexpected HTTP status code";
		}
	}

	private static final String message(SocketTimeoutException exception)
	{
		// The timeout's own message is embedded between fixed explanatory sentences.
		return "Failed to connect to and read from the remote configuration server to resolve a mapping request." +
			   " Got a SocketTimeoutException: " + exception.getMessage() + "." +
			   " Check status of the remote configuration server";
	}
}
