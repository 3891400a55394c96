package oracle.dbtools.connections.db;

import java.util.logging.Logger;

import oracle.dbtools.connections.security.ReferenceWorker;

/**
 * What all database providers share: the reference worker that encrypts their secrets when they
 * have none of their own, the password prompter, and their logger. This program has no shared
 * worker and no prompter, so a provider without a worker saves no secret and nothing is cached.
 */
public class DatabaseProviderHelper {

	private static final Logger LOGGER = Logger.getLogger(DatabaseProvider.class.getPackage().getName());

	private DatabaseProviderHelper() {
	}

	/**
	 * With null here, a provider without its own worker saves secrets by name only.
	 */
	public static ReferenceWorker<?> getDefaultWorker() {
		return null;
	}

	/**
	 * With null here, getConnection connects without prompting and getReference caches nothing.
	 */
	public static PasswordPrompter getPasswordPrompter() {
		return null;
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
