package oracle.dbtools.conf.remote;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.web.client.WebRequest;

/**
 * A configuration kept by a remote service rather than in a folder: the service maps the hosts of
 * requests to their database pools, and may validate the requests of its applications. The program
 * does not read remote configurations itself; a host program that has one hands it in for
 * injection, and the requests to the service are made as this configuration builds them.
 */
public interface RemoteConfiguration {

	/**
	 * @param request a request
	 * @return what the validation of the request is kept by: requests with equal identifiers are
	 *         validated alike
	 */
	RemoteValidationIdentifierImpl getRemoteValidationIndentifier(HttpServletRequest request);

	/**
	 * @param host the host of a request
	 * @return the request that asks the service for the pool of the host, null if the service maps
	 *         no hosts
	 * @throws IOException if the request can't be built
	 */
	WebRequest mapHost(String host) throws IOException;

	/**
	 * @param identifier what is validated
	 * @return the request that asks the service whether requests of the identifier are allowed; the
	 *         service answers 200 when they are
	 * @throws IOException if the request can't be built
	 */
	WebRequest validate(RemoteValidationIdentifierImpl identifier) throws IOException;

	/**
	 * @return the link of the service's validation, null if the service validates no requests
	 */
	Hyperlink validateLink();
}
