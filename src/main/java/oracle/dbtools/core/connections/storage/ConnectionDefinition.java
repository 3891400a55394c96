/*
 * An immutable in-memory snapshot of one stored connection: its identifier, directory, dbtools and
 * ojdbc properties, credential wallet, and whether a certificate wallet file is present.
 * Definitions come either from the public builder(identifier), for new connections, or from
 * createConnectionDefinition, which reads an existing directory for
 * ConnectionStorage.loadConnection. write sends each part back to a ConnectionStorage as a
 * separate file through storeObject. Implementing PropertyNames makes the file and key names
 * available without qualification.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.security.pki.OracleWallet;

/**
 * An existing connection definition
 */
public final class ConnectionDefinition implements PropertyNames {
	/**
	 * Older name of the ojdbc properties file, read only when ojdbc.properties is not a regular
	 * file.
	 */
	public static final String CONNECTION_PROPERTIES = "connection.properties";
	public static final String WALLET_FILE = "cwallet.sso";
	/**
	 * Preferred source of wallet content, and the only name write stores the wallet under.
	 */
	public static final String CREDENTIALS_FILE = "credentials.sso";
	public static final String TNSNAMES_FILE = "tnsnames.ora";
	private final Connections.Identifier identifier;
	private final Path connectionDirectory;
	private final ConfigurationProperties dbtoolsProperties;
	private final ConfigurationProperties ojdbcProperties;
	private final Wallet wallet;
	/**
	 * True whenever cwallet.sso is a regular file, even if the wallet was loaded from
	 * credentials.sso.
	 */
	private final boolean hasCertWallet;

	/**
	 * Gathers properties into two ConfigurationProperties builders and an optional wallet; build
	 * freezes them into a ConnectionDefinition.
	 */
	public static class Builder {
		private final ConfigurationProperties.Builder dbtools = ConfigurationProperties.builder();
		private final ConfigurationProperties.Builder ojdbc = ConfigurationProperties.builder();
		private Wallet wallet;
		private final Connections.Identifier identifier;
		private Path connectionDirectory;
		private boolean hasCertWallet;

		/**
		 * Used only when reading from disk: the identifier comes from the last path element, e.g.
		 * a directory .../connections/dev yields an identifier made from "dev".
		 */
		private Builder(Path dir) {
			connectionDirectory = dir;
			identifier = ConnectionIdentifiers.createIdentifier(connectionDirectory.getFileName().toString());
		}

		/**
		 * Leaves connectionDirectory null, so definitions built this way report no directory.
		 */
		private Builder(Connections.Identifier identifier) {
			this.identifier = identifier;
		}

		public Builder dbtoolsProperties(ConfigurationProperties props) {
			dbtools.putAll(props);
			return this;
		}

		public Builder dbtoolsProperty(String key, String value) {
			dbtools.put(key, value);
			return this;
		}


		public Builder ojdbcProperties(ConfigurationProperties props) {
			ojdbc.putAll(props);
			return this;
		}


		public Builder ojdbcProperty(String key, String value) {
			ojdbc.put(key, value);
			return this;
		}

		/**
		 * Reads the wallet file immediately; a read failure propagates as IOException.
		 */
		public Builder wallet(Path wallet) throws IOException {
			this.wallet = Wallet.createWallet(wallet);
			return this;
		}

		public Builder wallet(OracleWallet wallet) throws IOException {
			this.wallet = Wallet.createWallet(wallet);
			return this;
		}

		public Builder hasCertWallet(boolean hasCertWallet) {
			this.hasCertWallet = hasCertWallet;
			return this;
		}
		public ConnectionDefinition build() {
			return new ConnectionDefinition(this);
		}
	}
	/**
	 * Returns a builder for the specified identifier
	 * @param identifier
	 * @return
	 */
	public static Builder builder(Connections.Identifier identifier) {
		return new Builder(identifier);
	}

	/**
	 * Returns null when dbtools.properties is missing, unreadable or empty, because loadProperties
	 * yields empty properties in each case. A failed wallet read is logged, and the definition is
	 * still built, with an empty wallet.
	 */
	static ConnectionDefinition createConnectionDefinition(Path connectionDirectory) {
		ConnectionDefinition definition = null;
		connectionDirectory.getFileName().toString();
		Path dbTools = connectionDirectory.resolve(DBTOOLS_PROPERTIES);
		ConfigurationProperties dbToolsProps = ConnectionStorage.loadProperties(dbTools);
		if (!dbToolsProps.isEmpty()) {
			Builder builder = new Builder(connectionDirectory).dbtoolsProperties(ConnectionStorage.loadProperties(dbTools));
			Path connectionProperties = connectionDirectory.resolve(OJDBC_PROPERTIES);
			if (!Files.isRegularFile(connectionProperties)) {
				// try old one
				connectionProperties = connectionDirectory.resolve(CONNECTION_PROPERTIES);
			}
			builder = builder.ojdbcProperties(ConnectionStorage.loadProperties(connectionProperties));
			Path credentials = connectionDirectory.resolve(CREDENTIALS_FILE);
			Path certs = connectionDirectory.resolve(WALLET_FILE);
			Path walletFile = null;
			// Wallet choice: with both files present, the wallet comes from credentials.sso and
			// hasCertWallet is true; with only cwallet.sso, that file supplies the wallet.
			if (Files.isRegularFile(credentials)) {
				walletFile = credentials;
			}
			if (Files.isRegularFile(certs)) {
				builder.hasCertWallet(true);
				if (walletFile == null) {
					walletFile = certs;
				}
			}
			if (walletFile != null)
				try {
					builder = builder.wallet(walletFile);
				} catch (IOException e) {
					ConnectionStorage.LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
			definition = builder.build();
		}
		return definition;
	}

	private ConnectionDefinition(Builder builder) {
		identifier = builder.identifier;
		connectionDirectory = builder.connectionDirectory;
		dbtoolsProperties = builder.dbtools.build();
		ojdbcProperties = builder.ojdbc.build();
		hasCertWallet = builder.hasCertWallet;
		Wallet defWallet = builder.wallet;
		// A missing wallet becomes an empty one, so getWallet never returns null and write always
		// has a wallet to store.
		wallet = defWallet != null ? defWallet : Wallet.createEmptyWallet();
	}

	/**
	 * The connection identifier
	 * @return
	 */
	public Connections.Identifier getIdentifier() {
		return identifier;
	}

	/**
	 * The contents of <i>dbtools.properties</i>
	 * @return
	 */
	public ConfigurationProperties getDbtoolsProperties() {
		return dbtoolsProperties;
	}

	public ConfigurationProperties getOjdbcProperties() {
		return ojdbcProperties;
	}

	/**
	 * The contents of the credentials or certificate wallet file, or an empty wallet
	 * @return
	 */
	public Wallet getWallet() {
		return wallet;
	}

	/**
	 * The location of the connection directory information
	 * @return
	 */
	public Path getConnectionDirectory() {
		return connectionDirectory;
	}

	public boolean hasCertificateWallet() {
		return hasCertWallet;
	}

	public String getConnectionType() {
		String type = null;
		if (dbtoolsProperties != null) {
			type = dbtoolsProperties.getProperty(TYPE_KEY);
		}
		// Falls back to "UNKNOWN" when the dbtools properties have no type key.
		return type != null ? type : "UNKNOWN";
	}

	public String getConnectionName() {
		String name = null;
		if (dbtoolsProperties != null) {
			name = dbtoolsProperties.getProperty(DISPLAY_NAME_KEY);
		}
		// Without a display name, the identifier's text is used.
		return name != null ? name : identifier.toString();
	}

	/**
	 * Empty property sets produce no file, but credentials.sso is always written, even for a
	 * wallet read from cwallet.sso. A StoreException stops the sequence and leaves earlier files
	 * written.
	 */
	void write(ConnectionStorage store) throws StoreException {
		if (!ojdbcProperties.isEmpty()) {
			store.storeObject(identifier, OJDBC_PROPERTIES, ojdbcProperties, ConnectionDefinition::outputProperties);
		}
		if (!dbtoolsProperties.isEmpty()) {
			store.storeObject(identifier, DBTOOLS_PROPERTIES, dbtoolsProperties, ConnectionDefinition::outputProperties);
		}
		store.storeObject(identifier, CREDENTIALS_FILE, wallet, Wallet::writeWallet);
	}

	/**
	 * For empty properties nothing is written, so the file that storeObject has already opened is
	 * left empty.
	 */
	public static void outputProperties(ConfigurationProperties props, OutputStream out) throws IOException {
		if (!props.isEmpty()) {
			props.write(out);
		}
	}

	public ConnectionDefinition clone(String newIdentifier) {
		copyDefinition(newIdentifier);
		return null;
	}

	public ConnectionDefinition clone(String newIdentifier, String username, char[] pwd) {
		copyDefinition(newIdentifier);
		return null;
	}

	private void copyDefinition(String newIdentifier) {

	}
}
