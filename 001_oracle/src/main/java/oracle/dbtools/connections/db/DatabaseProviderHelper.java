package oracle.dbtools.connections.db;

import java.util.logging.Logger;

import oracle.dbtools.connections.security.ReferenceWorker;

/**
 * What all database providers share: the reference worker that encrypts their secrets when they
 * have none of their own, the password prompter, and their logger.
 */
public class DatabaseProviderHelper {

	private static final Logger LOGGER = Logger.getLogger(DatabaseProvider.class.getPackage().getName());

	private static volatile ReferenceWorker<?> defaultWorker;

	private static volatile PasswordPrompter passwordPrompter;

	private DatabaseProviderHelper() {
	}

	/**
	 * The worker of providers without their own, or null: their secrets are then not saved.
	 */
	public static ReferenceWorker<?> getDefaultWorker() {
		return defaultWorker;
	}

	public static void setDefaultWorker(ReferenceWorker<?> worker) {
		defaultWorker = worker;
	}

	public static PasswordPrompter getPasswordPrompter() {
		return passwordPrompter;
	}

	public static void setPasswordPrompter(PasswordPrompter prompter) {
		passwordPrompter = prompter;
	}

	public static Logger getLogger() {
		return LOGGER;
	}
}
