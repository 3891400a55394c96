package oracle.dbtools.auth.settings;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Setting names and default values for authentication: the keys that seal crypto messages, and
 * the checks of JSON Web Tokens and of the key sets (JWKS) they are verified with.
 */
@Provides
public abstract class AuthSettings {

	public static final String CRYPTO_ENC_PASSWORD = "security.crypto.enc.password";
	public static final String CRYPTO_MAC_PASSWORD = "security.crypto.mac.password";
	public static final String JWKS_CONNECTION_TIMEOUT = "security.jwks.connection.timeout";
	public static final String JWKS_READ_TIMEOUT = "security.jwks.read.timeout";
	public static final String JWKS_SIZE = "security.jwks.size";
	public static final String JWT_ALLOWED_AGE = "security.jwt.allowed.age";
	public static final String JWT_ALLOWED_SKEW = "security.jwt.allowed.skew";
	public static final String JWT_PROFILE_ENABLED = "security.jwt.profile.enabled";
	public static final String JWT_PUBLIC_KEY = "security.jwt.publicKey";

	/**
	 * How far the clock of a token's issuer may differ from this machine's.
	 */
	public static final TimeDuration DEFAULT_JWT_ALLOWED_SKEW = new TimeDuration(0, TimeUnit.SECONDS);

	/**
	 * How long after it was issued a token is accepted: disabled, so a token's expiry alone
	 * limits it.
	 */
	public static final TimeDuration DEFAULT_JWT_ALLOWED_AGE = TimeDuration.disabled();

	/**
	 * Connecting to a key set and reading it are each limited to five seconds.
	 */
	public static final TimeDuration DEFAULT_JWKS_CONNECTION_TIMEOUT = new TimeDuration(5, TimeUnit.SECONDS);

	public static final TimeDuration DEFAULT_JWKS_READ_TIMEOUT = new TimeDuration(5, TimeUnit.SECONDS);

	/**
	 * The most bytes read of a key set.
	 */
	public static final int DEFAULT_JWKS_SIZE = 100000;

	/**
	 * Both passwords are secure, undocumented settings with no default value.
	 */
	@Named(CRYPTO_ENC_PASSWORD)
	private static final ConfigurationSetting _CRYPTO_ENC_PASSWORD = setting().secure(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	@Named(CRYPTO_MAC_PASSWORD)
	private static final ConfigurationSetting _CRYPTO_MAC_PASSWORD = setting().secure(true)
			.status(ConfigurationStatus.UNDOCUMENTED).build();

	/**
	 * Defaults come from the public DEFAULT_ constants, so changing one of those also changes the
	 * setting's default.
	 */
	@Named(JWKS_CONNECTION_TIMEOUT)
	private static final ConfigurationSetting _JWKS_CONNECTION_TIMEOUT = setting(DEFAULT_JWKS_CONNECTION_TIMEOUT);

	@Named(JWKS_READ_TIMEOUT)
	private static final ConfigurationSetting _JWKS_READ_TIMEOUT = setting(DEFAULT_JWKS_READ_TIMEOUT);

	@Named(JWKS_SIZE)
	private static final ConfigurationSetting _JWKS_SIZE = setting(DEFAULT_JWKS_SIZE);

	@Named(JWT_ALLOWED_AGE)
	private static final ConfigurationSetting _JWT_ALLOWED_AGE = setting(DEFAULT_JWT_ALLOWED_AGE);

	/**
	 * With the default of zero seconds, no difference at all between the issuer's clock and this
	 * machine's is tolerated.
	 */
	@Named(JWT_ALLOWED_SKEW)
	private static final ConfigurationSetting _JWT_ALLOWED_SKEW = setting(DEFAULT_JWT_ALLOWED_SKEW);

	/**
	 * The JWT profile is off unless it is configured.
	 */
	@Named(JWT_PROFILE_ENABLED)
	private static final ConfigurationSetting _JWT_PROFILE_ENABLED = setting(false);

	/**
	 * The public key that the cloud database service's tokens are verified with, Base64 of its X.509
	 * encoding. No default: without it those tokens are not checked.
	 */
	@Named(JWT_PUBLIC_KEY)
	private static final ConfigurationSetting _JWT_PUBLIC_KEY = setting().build();
}
