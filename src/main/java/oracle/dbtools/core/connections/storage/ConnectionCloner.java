/*
 * Copies a stored connection into a new directory under a new identifier, then rewrites its
 * display name, user name and credentials before saving them back. Calls must follow this order:
 * cloneConnection sets destDir and dbToolsProps, updateUser reads both and creates the wallet, and
 * saveConnection writes whatever those two produced. Subclasses supply the builder, the handling
 * of failed file copies, the connection helper that gives the spec and URL, and the password
 * prompt.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;

public abstract class ConnectionCloner {
	/**
	 * Source definition; only its identifier is used, to pick the directory to copy.
	 */
	protected final ConnectionDefinition origin;
	private final Connections.Identifier destName;
	/**
	 * Set by cloneConnection; updateUser resolves the credentials file against it, so it must run
	 * first.
	 */
	private Path destDir;
	private ConfigurationProperties dbToolsProps;
	/**
	 * Stays null until updateUser runs, so saveConnection writes credentials only after a user
	 * update.
	 */
	private Wallet wallet;

	@SuppressWarnings("rawtypes")
	public static abstract class Builder<T extends Builder, C> {
		private ConnectionDefinition origin;
		private String destName;

		protected Builder() {
		}

		@SuppressWarnings("unchecked")
		public T origin(ConnectionDefinition origin) {
			this.origin = origin;
			return (T) this;
		}
		@SuppressWarnings("unchecked")
		public T destination(String dest) {
			destName = dest;
			return (T) this;
		}
		protected abstract C build();
	}

	protected ConnectionCloner(Builder builder) {
		origin = builder.origin;
		destName = ConnectionIdentifiers.createIdentifier(builder.destName);
	}

	public abstract void handleCopyError(IOException ex);

	public void cloneConnection() throws IOException {
		if (origin == null) {
			throw new IllegalStateException("origin not set");
		}
		if (destName == null) {
			throw new IllegalStateException("destination not set");
		}

		Connections.Identifier originName = origin.getIdentifier();
		ConnectionStorage storage = ConnectionStorage.instance();
		// Fails if the destination directory already exists; a file that fails to copy goes to
		// handleCopyError and the copy carries on.
		destDir = storage.duplicateConnection(originName, destName, this::handleCopyError);

		Path dbTools = destDir.resolve(ConnectionDefinition.DBTOOLS_PROPERTIES);
		// If the copy has no dbtools.properties, the code starts from empty properties so the
		// display name can still be set.
		dbToolsProps = Files.exists(dbTools) ? ConnectionStorage.loadProperties(dbTools) : ConfigurationProperties.empty();
		// Overwrites the copied display name with the new identifier, so the clone is not shown
		// under the origin's name.
		dbToolsProps = dbToolsProps.withProperty(PropertyNames.DISPLAY_NAME_KEY, destName.toString());
	}

	public void updateUser(String user, boolean promptForPassword) throws IOException {
		updateUser(user, null, promptForPassword);
	}

	protected abstract ConnectionHelper findHelper();

	public void updateUser(String user, char[] pwd, boolean promptForPassword) throws IOException {
		ConnectionHelper helper = findHelper();
		String spec = helper.getConnectionSpec();

		Path walletFile = destDir.resolve(ConnectionDefinition.CREDENTIALS_FILE);
		// The copied credentials file is the starting point, so existing entries are kept unless
		// updateCredentials replaces them.
		if (Files.exists(walletFile)) {
			wallet = Wallet.createWallet(walletFile);
		}
		// Covers both a missing file and a null result from createWallet.
		if (wallet == null) {
			wallet = Wallet.createEmptyWallet();
		}
		if (user != null) {
			dbToolsProps = dbToolsProps.withProperty(PropertyNames.USER_NAME_KEY, user);
			// With prompting on and no password given, the subclass is asked; a null answer leaves
			// pwd null.
			if (promptForPassword) {
				if (pwd == null) {
					String url = helper.getURL();
					Credential credential = getUpdatedPassword(new Credential(user, spec, url));
					if (credential != null) {
						pwd = credential.pwd.toCharArray();
					}
				}
			} else {
				// With prompting off, any given password is dropped and only the user name is
				// stored for the spec.
				pwd = null;
			}
			wallet.updateCredentials(spec, user, pwd);
		} else {
			// A null user removes userName and clears both user and password for this spec in the
			// wallet.
			dbToolsProps = dbToolsProps.remove(PropertyNames.USER_NAME_KEY);
			wallet.updateCredentials(spec, null, null);
		}
	}

	/**
	 * Returns a filled Credential, typically built with copyOf, or null to store the user without
	 * a password.
	 */
	protected abstract Credential getUpdatedPassword(Credential credential);

	/**
	 * Immutable, with private constructors: subclasses receive one from updateUser and derive new
	 * ones only through copyOf, which keeps spec and url.
	 */
	protected final class Credential {
		public final String spec;
		public final String url;
		public final String user;
		public final String pwd;

		private Credential(String user, String spec, String url, String pwd) {
			this.spec = spec;
			this.url = url;
			this.user = user;
			this.pwd = pwd;
		}

		private Credential(String user, String spec, String url) {
			this(user, spec, url, null);
		}

		public Credential copyOf(String user, String pwd) {
			return new Credential(user, spec, url, pwd);
		}

	}

	public void saveConnection() throws IOException {
		ConnectionStorage storage = ConnectionStorage.instance();
		// Needs cloneConnection first, since dbToolsProps is dereferenced here; empty properties
		// are not written.
		if (!dbToolsProps.isEmpty()) {
			storage.storeObject(destName, ConnectionDefinition.DBTOOLS_PROPERTIES, dbToolsProps,
					ConnectionDefinition::outputProperties);
		}
		if (wallet != null) {
			storage.storeObject(destName, ConnectionDefinition.CREDENTIALS_FILE, wallet, Wallet::writeWallet);
		}
	}

}
