/*
 * Builds the key state of the current URL mapping target. The profile loader yields the JWT
 * profile, fetch downloads its key set within the profile's timeouts and size limit, and jwks
 * parses the JSON and turns each usable RSA signature key into a JWK. A failure at any step leaves
 * load as an exception, which JWKStateCache.refresh catches.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.oauth.jwt.profile.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.JWTProfileLoader;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the key state of the current URL mapping target: its JWT profile, then the RSA signing
 * keys of the key set (JWKS) the profile's URL serves.
 */
@Provides
public class JWKStateLoader {
	private final Log log;
	private final JWTProfileLoader profiles;

	@Inject
	public JWKStateLoader(final Log log,
						  @Named("ords") final Connection conn,
						  @Named(AuthSettings.JWT_ALLOWED_SKEW) final TimeDuration allowedSkew,
						  @Named(AuthSettings.JWT_ALLOWED_AGE) final TimeDuration allowedAge,
						  @Named(AuthSettings.JWKS_SIZE) final int jwksMaxSize,
						  @Named(AuthSettings.JWKS_CONNECTION_TIMEOUT) final TimeDuration jwksConnectionTimeout,
						  @Named(AuthSettings.JWKS_READ_TIMEOUT) final TimeDuration jwksReadTimeout) {
		this(log, new JWTProfileLoader(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout));
	}

	/**
	 * Takes a ready profile loader, so one can be supplied directly without the injected
	 * connection and settings.
	 */
	JWKStateLoader(final Log log, final JWTProfileLoader profiles) {
		this.log = log;
		this.profiles = profiles;
	}

	/**
	 * @return the key state
	 * @throws Exception if there is no JWT profile, or its key set cannot be fetched or read
	 */
	public JWKState load() throws Exception {
		// The profile is loaded first because the key set URL, the timeouts and the size limit all
		// come from it.
		JWTProfile profile = profiles.call();
		return new JWKState(profile, jwks(profile));
	}

	/**
	 * Reads the RSA signature keys of the profile's key set. Keys of other types or uses are
	 * skipped.
	 */
	List<JWK> jwks(JWTProfile profile) throws IOException, InvalidJWKStateException {
		byte[] content = fetch(profile);
		JsonObject jwks;
		try (JsonReader reader = JsonProvider.provider().createReader(new ByteArrayInputStream(content))) {
			jwks = reader.readObject();
		} catch (RuntimeException e) {
			throw new InvalidJWKStateException("The JWK set is not a JSON object: " + profile.getJWKURL(), e);
		}
		JsonValue keys = jwks.get("keys");
		if (!(keys instanceof JsonArray)) {
			throw new InvalidJWKStateException("The JWK set has no keys: " + profile.getJWKURL());
		}
		List<JWK> result = new ArrayList<>();
		for (JsonValue value : (JsonArray) keys) {
			if (value instanceof JsonObject) {
				JsonObject key = (JsonObject) value;
				// The use field defaults to sig, so a key that states no use is kept and one
				// marked for encryption is skipped. The kty field must be present and equal to
				// RSA.
				if ("RSA".equals(key.getString("kty", null)) && "sig".equals(key.getString("use", "sig"))) {
					try {
						result.add(new JWK(key.getString("kid", null), key.getString("x5t", null), publicKey(key)));
					} catch (RuntimeException | GeneralSecurityException e) {
						log.fine("Skipped an unreadable key of the JWK set: " + profile.getJWKURL());
						log.fine(e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fetches the key set, refusing one larger than the profile allows.
	 */
	private byte[] fetch(JWTProfile profile) throws IOException {
		URLConnection connection = profile.getJWKURL().openConnection();
		// Timeouts are durations narrowed to int milliseconds, as URLConnection takes them.
		connection.setConnectTimeout((int) profile.getJWKSConnectionTimeout().toMillis());
		connection.setReadTimeout((int) profile.getJWKSReadTimeout().toMillis());
		int maxSize = profile.getJWKSMaxSize();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// The size is checked before writing, so the buffer never exceeds maxSize. With a
				// limit of 10000, a first read of 8192 bytes and a second of 2000 gives 10192,
				// which fails.
				if (content.size() + read > maxSize) {
					throw new IOException("The JWK set is larger than " + maxSize + " bytes: " + profile.getJWKURL());
				}
				content.write(buffer, 0, read);
			}
		}
		return content.toByteArray();
	}

	private static RSAPublicKey publicKey(JsonObject key) throws GeneralSecurityException {
		// Signum 1 reads the unsigned big-endian bytes as a positive number even when the top bit
		// of the first byte is set.
		BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
		BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
}
