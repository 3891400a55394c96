package oracle.dbtools.standalone;

import java.nio.file.Path;

import oracle.dbtools.common.credentials.FileCredentialsStore;
import oracle.dbtools.common.credentials.Realm;

/**
 * The users of the standalone server, kept in the credentials file of the configuration.
 */
final class ModifyUser {

	private ModifyUser() {
	}

	/**
	 * @param credentials the credentials file
	 * @return the users kept in the file
	 */
	static Realm realm(Path credentials) {
		// Users are read from the realm named by StandaloneConfiguration._SHUTDOWN_REALM in this
		// file.
		return FileCredentialsStore.realm(StandaloneConfiguration._SHUTDOWN_REALM, credentials);
	}
}
