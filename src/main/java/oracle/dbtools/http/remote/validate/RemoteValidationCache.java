package oracle.dbtools.http.remote.validate;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifierImpl;
import oracle.dbtools.http.auth.RemoteValidationAuthorizationConstraint;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * The outcomes of the remote validations of a host's requests, kept as the validation cache
 * configuration says. A validation the remote service answers with 200 allows the requests;
 * another answer refuses them. A validation that fails is not kept, and refuses the request.
 */
public class RemoteValidationCache {

	RemoteValidationCache(Log log, CacheConfigurations confs, RemoteConfiguration remoteConfiguration) {
		this.log = log;
		// Expiry and size come from the validation configuration. The loading cache keeps only
		// successful loads, so a load that throws is tried again on the next request.
		this.validations = confs.validation().cacheBuilder().build(new CacheLoader<RemoteValidationIdentifierImpl, Boolean>() {
			@Override
			public Boolean load(RemoteValidationIdentifierImpl identifier) throws IOException {
				WebRequest request = remoteConfiguration.validate(identifier);
				// When no validation request is configured for the identifier, its requests are
				// allowed.
				if (request == null) {
					return Boolean.TRUE;
				}
				WebResponse response = request.call();
				// Any status but 200, even another 2xx, refuses the requests. This answer is
				// cached like a success.
				return response.status() == 200;
			}
		});
	}

	/**
	 * @param identifier what is validated
	 * @return the constraint the validation puts on the requests of the identifier
	 */
	public AuthorizationConstraint authorizationConstraint(RemoteValidationIdentifierImpl identifier) {
		boolean valid;
		try {
			valid = validations.get(identifier);
		} catch (ExecutionException | RuntimeException e) {
			log.warning(e);
			valid = false;
		}
		return new RemoteValidationAuthorizationConstraint(identifier.toString(), valid);
	}

	private final Log log;
	private final LoadingCache<RemoteValidationIdentifierImpl, Boolean> validations;
}
