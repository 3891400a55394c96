package oracle.dbtools.http.remote.validate;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The caches of the remote validations of one host.
 */
public class PerRemoteValidationCache {

	PerRemoteValidationCache(Log log, CacheConfigurations confs, RemoteConfiguration remoteConfiguration) {
		// Each instance builds its own cache from the shared cache configuration and this host's
		// remote configuration.
		this.validations = new RemoteValidationCache(log, confs, remoteConfiguration);
	}

	/**
	 * @return the validations of the host's requests
	 */
	public RemoteValidationCache validations() {
		return validations;
	}

	private final RemoteValidationCache validations;
}
