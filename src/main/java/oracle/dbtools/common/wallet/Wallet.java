package oracle.dbtools.common.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.ucp.DatabaseSpecifier;

/**
 * An auto-login wallet: a file ({@code cwallet.sso}) of secrets, each under an alias. It holds
 * plain secrets, database credentials (a user and password for a connect string, under the
 * {@code oracle.security.client} aliases), and the credentials used to call HTTP services.
 * <p>
 * The file is a PKCS#12 key store without a password, each secret a secret key entry: like any
 * auto-login wallet it is protected by the permissions of the file, not by a password.
 */
public final class Wallet {

	/**
	 * The credentials of a user for getting OAuth access tokens with the resource owner password
	 * credentials grant.
	 */
	public static final class ResourceOwnerCredentials {
		private ResourceOwnerCredentials(String user, char[] password, URI tokenEndpoint, String requestFormat) {
			this.user = user;
			this.password = password;
			this.tokenEndpoint = tokenEndpoint;
			this.requestFormat = requestFormat;
		}

		public char[] password() {
			return password.clone();
		}

		/**
		 * How the token request is written, for example {@code form} or {@code json}.
		 * 
		 * @return the format, null if not stated.
		 */
		public String requestFormat() {
			return requestFormat;
		}

		public URI tokenEndpoint() {
			return tokenEndpoint;
		}

		public String user() {
			return user;
		}

		private final char[] password;
		private final String requestFormat;
		private final URI tokenEndpoint;
		private final String user;
	}

	private Wallet(Map<String, char[]> secrets) {
		this.secrets = Collections.unmodifiableMap(secrets);
	}

	/**
	 * Starts an empty wallet.
	 * 
	 * @return the {@link Builder}.
	 */
	public static Builder builder() {
		return new Builder(new TreeMap<>());
	}

	/**
	 * Reads a wallet.
	 * 
	 * @param in the content of a wallet file.
	 * @return the {@link Wallet}.
	 * @throws IOException if it can't be read.
	 */
	public static Wallet read(InputStream in) throws IOException {
		try {
			final KeyStore store = KeyStore.getInstance(STORE_TYPE);
			store.load(in, NO_PASSWORD);
			final Map<String, char[]> secrets = new TreeMap<>();
			final Enumeration<String> entries = store.aliases();
			while (entries.hasMoreElements()) {
				final String entry = entries.nextElement();
				final KeyStore.Entry value = store.isCertificateEntry(entry) ? null : store.getEntry(entry, PROTECTION);
				if (value instanceof KeyStore.SecretKeyEntry) {
					final byte[] bytes = ((KeyStore.SecretKeyEntry) value).getSecretKey().getEncoded();
					secrets.put(alias(entry), chars(bytes));
					Arrays.fill(bytes, (byte) 0);
				}
			}
			return new Wallet(secrets);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WalletException(e);
		}
	}

	/**
	 * Reads a wallet file. A folder is taken to hold the file {@value #AUTO_LOGIN_WALLET}.
	 * 
	 * @param path the file or folder.
	 * @return the {@link Wallet}.
	 * @throws IOException if it can't be read.
	 */
	public static Wallet read(Path path) throws IOException {
		final Path file = Files.isDirectory(path) ? path.resolve(AUTO_LOGIN_WALLET) : path;
		try (InputStream in = Files.newInputStream(file)) {
			return read(in);
		}
	}

	/**
	 * The aliases of the secrets held.
	 * 
	 * @return the aliases.
	 */
	public Set<String> aliases() {
		return secrets.keySet();
	}

	/**
	 * The content of the wallet file.
	 * 
	 * @return the bytes.
	 * @throws IOException if the wallet can't be written.
	 */
	public byte[] asBytes() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/**
	 * The content of the wallet file.
	 * 
	 * @return the stream.
	 * @throws IOException if the wallet can't be written.
	 */
	public InputStream asInputStream() throws IOException {
		return new ByteArrayInputStream(asBytes());
	}

	/**
	 * The HTTP basic credentials for a service, {@code user:password}.
	 * 
	 * @param uri the service.
	 * @return the credentials, null if none are held for its host.
	 */
	public char[] getBasicCredentials(URI uri) {
		final String host = uri.getHost();
		if (host == null) {
			return null;
		}
		char[] credentials = null;
		if (uri.getPort() >= 0) {
			credentials = secrets.get(BASIC + host + ':' + uri.getPort());
		}
		if (credentials == null) {
			credentials = secrets.get(BASIC + host);
		}
		return credentials == null ? null : credentials.clone();
	}

	/**
	 * The password of a database user.
	 * 
	 * @param connectString the connect string of the database.
	 * @param user          the user.
	 * @return the password, null if none is held.
	 */
	public char[] getPassword(String connectString, String user) {
		final int index = credentialIndex(secrets, connectString, user);
		if (index < 0) {
			return null;
		}
		final char[] password = secrets.get(CLIENT_PASSWORD + index);
		return password == null ? null : password.clone();
	}

	/**
	 * A secret.
	 * 
	 * @param alias the alias of the secret.
	 * @return the secret, null if none is held.
	 * @throws WalletException if the alias is null.
	 */
	public char[] getSecret(String alias) throws WalletException {
		if (alias == null) {
			throw new WalletException("No alias");
		}
		final char[] secret = secrets.get(alias);
		return secret == null ? null : secret.clone();
	}

	/**
	 * Starts a copy of this wallet.
	 * 
	 * @return the {@link Builder}.
	 */
	public Builder modify() {
		final Map<String, char[]> copy = new TreeMap<>();
		for (Map.Entry<String, char[]> entry : secrets.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().clone());
		}
		return new Builder(copy);
	}

	/**
	 * The resource owner credentials for a host.
	 * 
	 * @param host the host.
	 * @return the credentials, null if none are held.
	 */
	public ResourceOwnerCredentials resourceOwnerCredentials(String host) {
		final String prefix = OAUTH + host;
		final char[] user = secrets.get(prefix + USERNAME);
		final char[] password = secrets.get(prefix + PASSWORD);
		if (user == null || password == null) {
			return null;
		}
		final char[] endpoint = secrets.get(prefix + TOKEN_ENDPOINT);
		final char[] format = secrets.get(prefix + REQUEST_FORMAT);
		return new ResourceOwnerCredentials(new String(user), password.clone(),
				endpoint == null ? null : URI.create(new String(endpoint)), format == null ? null : new String(format));
	}

	/**
	 * The connect strings that database credentials are held for.
	 * 
	 * @return the connect strings.
	 */
	public Set<String> serviceAliases() {
		final Set<String> aliases = new LinkedHashSet<>();
		for (Map.Entry<String, char[]> entry : secrets.entrySet()) {
			if (entry.getKey().startsWith(CLIENT_CONNECT_STRING)) {
				aliases.add(new String(entry.getValue()));
			}
		}
		return Collections.unmodifiableSet(aliases);
	}

	/**
	 * Names the aliases only: the secrets are never shown.
	 */
	@Override
	public String toString() {
		return "Wallet " + secrets.keySet();
	}

	/**
	 * Writes the wallet file.
	 * 
	 * @param out the destination.
	 * @throws IOException if it can't be written.
	 */
	public void write(OutputStream out) throws IOException {
		try {
			final KeyStore store = KeyStore.getInstance(STORE_TYPE);
			store.load(null, NO_PASSWORD);
			for (Map.Entry<String, char[]> entry : secrets.entrySet()) {
				final byte[] bytes = bytes(entry.getValue());
				final SecretKey key = new SecretKeySpec(bytes, KEY_ALGORITHM);
				Arrays.fill(bytes, (byte) 0);
				store.setEntry(entry(entry.getKey()), new KeyStore.SecretKeyEntry(key), PROTECTION);
			}
			store.store(out, NO_PASSWORD);
		} catch (GeneralSecurityException e) {
			throw new WalletException(e);
		}
	}

	/**
	 * Builds a {@link Wallet}.
	 */
	public static final class Builder {
		private Builder(Map<String, char[]> secrets) {
			this.secrets = secrets;
		}

		public Wallet build() {
			final Map<String, char[]> copy = new TreeMap<>();
			for (Map.Entry<String, char[]> entry : secrets.entrySet()) {
				copy.put(entry.getKey(), entry.getValue().clone());
			}
			return new Wallet(copy);
		}

		/**
		 * Removes the password of a database user.
		 * 
		 * @param specifier the database.
		 * @param user      the user.
		 * @return this builder.
		 */
		public Builder remove(DatabaseSpecifier specifier, String user) {
			final int index = credentialIndex(secrets, specifier.specifier(), user);
			if (index >= 0) {
				secrets.remove(CLIENT_CONNECT_STRING + index);
				secrets.remove(CLIENT_USERNAME + index);
				secrets.remove(CLIENT_PASSWORD + index);
			}
			return this;
		}

		/**
		 * Removes a secret.
		 * 
		 * @param alias the alias of the secret.
		 * @return this builder.
		 */
		public Builder remove(String alias) {
			secrets.remove(alias);
			return this;
		}

		/**
		 * Holds the credentials used with the resource owner password credentials grant to get
		 * access tokens for a host.
		 * 
		 * @param host          the host.
		 * @param user          the user.
		 * @param password      the password.
		 * @param tokenEndpoint where tokens are requested.
		 * @param requestFormat how the token request is written.
		 * @return this builder.
		 */
		public Builder resourceOwnerCredentials(String host, String user, char[] password, URI tokenEndpoint,
				String requestFormat) {
			final String prefix = OAUTH + host;
			secrets.put(prefix + USERNAME, user.toCharArray());
			secrets.put(prefix + PASSWORD, password.clone());
			secrets.put(prefix + TOKEN_ENDPOINT, tokenEndpoint.toString().toCharArray());
			if (requestFormat != null) {
				secrets.put(prefix + REQUEST_FORMAT, requestFormat.toCharArray());
			} else {
				secrets.remove(prefix + REQUEST_FORMAT);
			}
			return this;
		}

		/**
		 * Holds the password of a database user.
		 * 
		 * @param specifier the database.
		 * @param user      the user.
		 * @param password  the password.
		 * @return this builder.
		 * @throws WalletException if the specifier or user is missing.
		 */
		public Builder set(DatabaseSpecifier specifier, String user, char[] password) throws WalletException {
			if (specifier == null || user == null || password == null) {
				throw new WalletException("A database credential needs a connect string, user and password");
			}
			int index = credentialIndex(secrets, specifier.specifier(), user);
			if (index < 0) {
				index = 1;
				while (secrets.containsKey(CLIENT_CONNECT_STRING + index)) {
					index++;
				}
				secrets.put(CLIENT_CONNECT_STRING + index, specifier.specifier().toCharArray());
				secrets.put(CLIENT_USERNAME + index, user.toCharArray());
			}
			secrets.put(CLIENT_PASSWORD + index, password.clone());
			return this;
		}

		/**
		 * Holds a secret.
		 * 
		 * @param alias  the alias of the secret.
		 * @param secret the secret.
		 * @return this builder.
		 * @throws WalletException if the alias or secret is missing.
		 */
		public Builder set(String alias, char[] secret) throws WalletException {
			if (alias == null || alias.isEmpty() || secret == null) {
				throw new WalletException("A secret needs an alias and a value");
			}
			secrets.put(alias, secret.clone());
			return this;
		}

		/**
		 * Holds the HTTP basic credentials for a host.
		 * 
		 * @param host     the host, optionally followed by {@code :port}.
		 * @param user     the user.
		 * @param password the password.
		 * @return this builder.
		 */
		public Builder setBasicCredentials(String host, String user, char[] password) {
			final char[] credentials = new char[user.length() + 1 + password.length];
			user.getChars(0, user.length(), credentials, 0);
			credentials[user.length()] = ':';
			System.arraycopy(password, 0, credentials, user.length() + 1, password.length);
			secrets.put(BASIC + host, credentials);
			return this;
		}

		private final Map<String, char[]> secrets;
	}

	/**
	 * Aliases are stored hex encoded, as PKCS#12 key stores do not keep the case of aliases.
	 */
	private static String alias(String entry) {
		final byte[] bytes = new byte[entry.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(entry.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The UTF-8 encoding of a secret after a format byte, which also keeps the key of an empty
	 * secret from being empty.
	 */
	private static byte[] bytes(char[] chars) {
		final ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		final byte[] bytes = new byte[buffer.remaining() + 1];
		bytes[0] = FORMAT;
		buffer.get(bytes, 1, bytes.length - 1);
		Arrays.fill(buffer.array(), (byte) 0);
		return bytes;
	}

	private static char[] chars(byte[] bytes) throws WalletException {
		if (bytes.length == 0 || bytes[0] != FORMAT) {
			throw new WalletException("Unknown secret format");
		}
		final CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes, 1, bytes.length - 1));
		final char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		Arrays.fill(buffer.array(), '\0');
		return chars;
	}

	private static int credentialIndex(Map<String, char[]> secrets, String connectString, String user) {
		if (connectString == null || user == null) {
			return -1;
		}
		for (Map.Entry<String, char[]> entry : secrets.entrySet()) {
			final String alias = entry.getKey();
			if (alias.startsWith(CLIENT_CONNECT_STRING) && connectString.equals(new String(entry.getValue()))) {
				final String index = alias.substring(CLIENT_CONNECT_STRING.length());
				final char[] username = secrets.get(CLIENT_USERNAME + index);
				if (username != null && user.equalsIgnoreCase(new String(username))) {
					try {
						return Integer.parseInt(index);
					} catch (NumberFormatException e) {
						// not a credential entry
					}
				}
			}
		}
		return -1;
	}

	private static String entry(String alias) {
		final StringBuilder b = new StringBuilder();
		for (byte c : alias.getBytes(StandardCharsets.UTF_8)) {
			b.append(Character.forDigit((c >> 4) & 0xF, 16)).append(Character.forDigit(c & 0xF, 16));
		}
		return b.toString();
	}

	/**
	 * The name of the wallet file in a wallet folder.
	 */
	public static final String AUTO_LOGIN_WALLET = "cwallet.sso";

	private static final String BASIC = "http.basic.";
	private static final String CLIENT_CONNECT_STRING = "oracle.security.client.connect_string";
	private static final String CLIENT_PASSWORD = "oracle.security.client.password";
	private static final String CLIENT_USERNAME = "oracle.security.client.username";
	private static final byte FORMAT = 1;
	private static final String KEY_ALGORITHM = "AES";
	private static final char[] NO_PASSWORD = new char[0];
	private static final String OAUTH = "http.oauth.";
	private static final String PASSWORD = ".password";
	private static final KeyStore.PasswordProtection PROTECTION = new KeyStore.PasswordProtection(NO_PASSWORD);
	private static final String REQUEST_FORMAT = ".request_format";
	private static final String STORE_TYPE = "PKCS12";
	private static final String TOKEN_ENDPOINT = ".token_endpoint";
	private static final String USERNAME = ".username";

	private final Map<String, char[]> secrets;
}
