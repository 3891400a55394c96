/*
 * Keeps a realm's users in a properties file, where each value is a salted PBKDF2 hash string
 * followed by comma-separated roles. Every operation loads the whole file into a Properties
 * object. createUser and removeUser change that object and rewrite the file whole, holding the
 * instance lock so that two changes through one instance can't interleave. hash builds the stored
 * string around derive, which runs PBKDF2. FileUser splits an entry back into hash and roles, and
 * checks a password by deriving again with the salt and iteration count stored in the hash.
 */
package oracle.dbtools.common.credentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A {@link Realm} kept in a file: one entry per user, holding a salted PBKDF2 hash of the user's
 * password followed by the user's roles, for example
 * {@code admin={PBKDF2WithHmacSHA256}65536$c2FsdA$aGFzaA,SQL Administrator,System Administrator}.
 * The file is read afresh on every lookup, so changes made by others are seen at once.
 */
public final class FileCredentialsStore implements Realm {

	private FileCredentialsStore(String name, Path file) {
		this.name = name;
		this.file = file;
	}

	/**
	 * The realm kept in a file.
	 * 
	 * @param name the name of the realm.
	 * @param file the file, created when the first user is added.
	 * @return the {@link Realm}.
	 */
	public static Realm realm(String name, Path file) {
		return new FileCredentialsStore(name, file);
	}

	@Override
	public synchronized void createUser(String user, char[] password, String[] roles) throws IOException {
		// An empty name and a null password are both rejected; the exception message is the user
		// name, which may itself be null.
		if (user == null || user.isEmpty() || password == null) {
			throw new IllegalArgumentException(user);
		}
		final Properties entries = read();
		// A null salt makes hash draw a fresh random salt, so adding the same user with the same
		// password twice stores two different entries.
		final StringBuilder entry = new StringBuilder(hash(password, null, ITERATIONS));
		if (roles != null) {
			for (String role : roles) {
				entry.append(ROLE_SEPARATOR).append(role.trim());
			}
		}
		// setProperty replaces any existing entry, so creating a user who already exists
		// overwrites their password and roles.
		entries.setProperty(user, entry.toString());
		write(entries);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public synchronized boolean removeUser(String user) throws IOException {
		final Properties entries = read();
		// Properties.remove returns null for an unknown user, and then the file is left untouched.
		if (entries.remove(user) == null) {
			return false;
		}
		write(entries);
		return true;
	}

	@Override
	public String toString() {
		return "FileCredentialsStore [name=" + name + ", file=" + file + "]";
	}

	@Override
	public User user(String user) {
		final String entry;
		try {
			entry = read().getProperty(user);
		} catch (IOException e) {
			// The IOException is wrapped because the Realm contract for this method declares no
			// checked exception.
			throw new UncheckedIOException(e);
		}
		return entry == null ? null : new FileUser(user, entry);
	}

	@Override
	public Map<String, String[]> users() throws IOException {
		final Properties entries = read();
		final Map<String, String[]> users = new LinkedHashMap<>();
		// The TreeSet sorts the names and the LinkedHashMap keeps that order, so callers iterate
		// users alphabetically.
		for (String user : new TreeSet<>(entries.stringPropertyNames())) {
			users.put(user, new FileUser(user, entries.getProperty(user)).getRoles());
		}
		return users;
	}

	private Properties read() throws IOException {
		final Properties entries = new Properties();
		// A missing file reads as a realm with no users, so lookups work before the first user is
		// created.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				entries.load(in);
			}
		}
		return entries;
	}

	private void write(Properties entries) throws IOException {
		// toAbsolutePath gives a bare file name a parent folder, so that folder chain can be
		// created before writing.
		final Path folder = file.toAbsolutePath().getParent();
		if (folder != null) {
			Files.createDirectories(folder);
		}
		// newOutputStream with no options truncates an existing file, so the file ends up holding
		// exactly the given entries.
		try (OutputStream out = Files.newOutputStream(file)) {
			entries.store(out, name);
		}
	}

	/**
	 * Hashes a password: {@code {ALGORITHM}ITERATIONS$SALT$HASH}, salt and hash in Base64.
	 */
	private static String hash(char[] password, byte[] salt, int iterations) {
		byte[] s = salt;
		if (s == null) {
			s = new byte[SALT_LENGTH];
			RANDOM.nextBytes(s);
		}
		final Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
		// With a 16-byte salt and a 256-bit key, unpadded Base64 yields 22 and 43 characters, as
		// in {PBKDF2WithHmacSHA256}65536$<22 chars>$<43 chars>.
		return '{' + ALGORITHM + '}' + iterations + '$' + base64.encodeToString(s) + '$'
				+ base64.encodeToString(derive(password, s, iterations));
	}

	private static byte[] derive(char[] password, byte[] salt, int iterations) {
		final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_LENGTH);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} finally {
			// The spec's internal copy of the password is cleared whether or not derivation
			// succeeds.
			spec.clearPassword();
		}
	}

	/**
	 * A user read from the file.
	 */
	private static final class FileUser implements User {
		private FileUser(String name, String entry) {
			this.name = name;
			final String[] fields = entry.split(ROLE_SEPARATOR);
			this.hash = fields[0].trim();
			final List<String> roles = new ArrayList<>();
			for (int i = 1; i < fields.length; i++) {
				final String role = fields[i].trim();
				// Empty role fields are dropped, so "hash,,admin," yields only admin.
				if (!role.isEmpty()) {
					roles.add(role);
				}
			}
			this.roles = roles.toArray(new String[0]);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String[] getRoles() {
			return roles.clone();
		}

		@Override
		public boolean isInRole(String role) {
			return Arrays.asList(roles).contains(role);
		}

		@Override
		public String toString() {
			return name + ' ' + Arrays.toString(roles);
		}

		@Override
		public boolean validate(char[] password) {
			// Any entry whose hash lacks the {PBKDF2WithHmacSHA256} prefix never validates.
			if (password == null || !hash.startsWith('{' + ALGORITHM + '}')) {
				return false;
			}
			// Skipping the name plus its two braces leaves "iterations$salt$hash"; any other part
			// count fails.
			final String[] parts = hash.substring(ALGORITHM.length() + 2).split("\\$");
			if (parts.length != 3) {
				return false;
			}
			try {
				final int iterations = Integer.parseInt(parts[0]);
				final Base64.Decoder base64 = Base64.getDecoder();
				final byte[] salt = base64.decode(parts[1]);
				final byte[] expected = base64.decode(parts[2]);
				// MessageDigest.isEqual does not stop at the first differing byte.
				return MessageDigest.isEqual(expected, derive(password, salt, iterations));
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		private final String hash;
		private final String name;
		private final String[] roles;
	}

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * Only new hashes use this count; validate reads each entry's own count, so changing it leaves
	 * stored passwords valid.
	 */
	private static final int ITERATIONS = 65536;
	private static final int KEY_LENGTH = 256;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ROLE_SEPARATOR = ",";
	private static final int SALT_LENGTH = 16;

	private final Path file;
	private final String name;
}
