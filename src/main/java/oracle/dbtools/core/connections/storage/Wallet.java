/*
 * Wraps an Oracle wallet and indexes its stored client credentials by connect string. Loading
 * happens in the constructor. It scans the secret store for connect_string aliases with numeric
 * suffixes and maps each connect string to a Credentials object for the same index.
 * updateCredentials changes or deletes one such entry and writes the store back into the wallet,
 * and writeWallet streams the wallet bytes out.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.core.io.InputOutputStreams;
import oracle.security.pki.OraclePKIProvider;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public final class Wallet {

    static {
        if (null == Security.getProvider("OraclePKI")) {
            // A position past the end of the provider list places OraclePKI last, so it only
            // serves algorithms no other provider supplies.
            Security.insertProviderAt(new OraclePKIProvider(), Integer.MAX_VALUE);
        }
    }

	/**
	 * Credentials hold the store and an index rather than values, so each call reads the current
	 * secret. For example, index 3 reads "oracle.security.client.username3".
	 */
	public static final class Credentials {
		private final OracleSecretStore store;
		private final int index;

		private Credentials(final OracleSecretStore store, int index) {
			this.store = store;
			this.index = index;
		}

		public String getUsername() {
			return new String(secret("oracle.security.client.username"));
		}

		public char[] password() {
            return secret("oracle.security.client.password");
        }

        private char[] secret(final String prefix) {
		    final char[] secret;
            try {
                secret = store.getSecret(prefix + index);
            } catch (final OracleSecretStoreException ex) {
                // A failed lookup returns an empty array instead of throwing, so getUsername then
                // yields "".
                return new char[0];
            }
            return secret;
        }
	}

	static Wallet createWallet(final Path walletPath) throws IOException {
		// The whole file is read into memory and the wallet is loaded from that byte array.
		try (final InputStream is = Files.newInputStream(walletPath)) {
		    final InputOutputStreams streams = InputOutputStreams.instance();
			byte[] buffered = streams.asByteArray(is);
			final OracleWallet oracleWallet = new OracleWallet();
			oracleWallet.setWalletArray(streams.asInputStream(buffered), null);
			return new Wallet(oracleWallet);
		}
	}

	static Wallet createEmptyWallet() {
	    try {
	        final OracleWallet wallet = new OracleWallet();
            // The checked IOException from createSSO is turned into an unchecked exception, so
            // callers need no handler.
            wallet.createSSO();
            return new Wallet(wallet);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

	public static Wallet createWallet(final OracleWallet wallet) throws IOException {
		 return new Wallet(wallet);
	}

	void writeWallet(final OutputStream os) throws IOException {
		// Only the wallet's input stream is closed; the caller's output stream stays open.
		try (final InputStream is = oraWallet.getWalletArray(true)) {
			InputOutputStreams.instance().copy(is, os);
		}
	}

	// Connect string -> credentials
	private final Map<String, Credentials> credentialsMap = new HashMap<>();
	private final OracleWallet oraWallet;

	private Wallet(final OracleWallet oraWallet) throws IOException {
		this.oraWallet = oraWallet;
		try {
			final OracleSecretStore store = oraWallet.getSecretStore();
			// Example: the alias "oracle.security.client.connect_string2" has suffix "2", and its
			// secret value becomes the map key for index 2. If two aliases hold the same connect
			// string, the later one replaces the earlier.
			final Enumeration e = store.internalAliases();
			while (e.hasMoreElements()) {
				final Object o = e.nextElement();
				final String key = o.toString();
				if (key.startsWith("oracle.security.client.connect_string")) {
					final String suffix = key.substring("oracle.security.client.connect_string".length());
					try {
						final int idx = Integer.parseInt(suffix);
						final String serviceName = new String(store.getSecret(key));
						credentialsMap.put(serviceName, new Credentials(store, idx));
					} catch (final NumberFormatException parseEx) {
						// ignore suffix if non-numeric
					}
				}
			}
		} catch (final OracleSecretStoreException e) {
			throw new IOException(e);
		}
	}

	public Credentials getCredentials(final String spec) {
		return credentialsMap.get(spec);
	}

	/**
	 * When both username and pwd are non-null, the secrets at the matching index are overwritten;
	 * otherwise all three secrets for that index are deleted. Only the first matching alias is
	 * changed, and a connect string with no alias adds nothing.
	 */
	void updateCredentials(final String spec, final String username, final char[] pwd) throws IOException {
		try {
			final OracleSecretStore store = oraWallet.getSecretStore();
			final Enumeration e = store.internalAliases();
			while (e.hasMoreElements()) {
				final Object o = e.nextElement();
				final String key = o.toString();
				if (key.startsWith("oracle.security.client.connect_string")) {
					final String suffix = key.substring("oracle.security.client.connect_string".length());
					try {
						final int idx = Integer.parseInt(suffix);
						final String serviceName = new String(store.getSecret(key));
						if (Objects.equals(serviceName, spec)) {
							if (username != null && pwd != null) {
								store.setSecret("oracle.security.client.username" + idx, username.toCharArray());
								store.setSecret("oracle.security.client.password" + idx, pwd);
								credentialsMap.put(spec, new Credentials(store, idx));
							} else {
								store.deleteSecret("oracle.security.client.connect_string" + idx);
								store.deleteSecret("oracle.security.client.username" + idx);
								store.deleteSecret("oracle.security.client.password" + idx);
								credentialsMap.remove(spec);
							}
							break;
						}
					} catch (final NumberFormatException parseEx) {
						// ignore suffix if non-numeric
					}
				}
			}
			// The store is written back even when no alias matched.
			oraWallet.setSecretStore(store);

		} catch (final OracleSecretStoreException e) {
			throw new IOException(e);
		}
	}

}
