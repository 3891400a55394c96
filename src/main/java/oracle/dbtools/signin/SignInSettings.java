/*
 * Declares the sign-in configuration settings and their defaults. Each private
 * ConfigurationSetting is bound by @Named to a public key constant, and injection points such as
 * SignInTokenEndpoint use that constant to receive the value. All but the JWT authenticators
 * setting are marked undocumented. The two generate-token settings and the redirect URL are also
 * marked global.
 */
package oracle.dbtools.signin;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@SuppressWarnings("MissingJavadocMethod")
public abstract class SignInSettings
{

    public static final String GENERATE_ACCESS_TOKEN_ENABLED = "security.generate.token.enabled";
    public static final String GENERATE_ACCESS_TOKEN_LIFETIME = "security.generate.token.lifetime";

    public static final String TOKEN_EXCHANGE_REDIRECT_URL = "security.token.exchange.redirectUrl";
    public static final String TOKEN_EXCHANGE_JWT_ALLOWED_AGE = "security.token.exchange.jwt.allowed.age";
    public static final String TOKEN_AUTHENTICATORS = "security.jwt.authenticators";
    public static final String TOKEN_EXCHANGE_SAMESITE = "security.token.exchange.samesite";

    /**
     * Defaults to false. SignInTokenEndpoint also requires db.serviceNameSuffix to be set, so
     * turning this on alone does not enable token sign-in.
     */
    @Named(GENERATE_ACCESS_TOKEN_ENABLED)
    private static final ConfigurationSetting _GENERATE_AUTH_CODE_ENABLED = ConfigurationSetting.setting(false)
            .modify()
            .global(true)
            .status(ConfigurationStatus.UNDOCUMENTED)
            .build();

    /**
     * TimeDuration.parse("10m") gives a default lifetime of ten minutes.
     */
    @Named(GENERATE_ACCESS_TOKEN_LIFETIME)
    private static final ConfigurationSetting _GENERATE_AUTH_CODE_LIFETIME = ConfigurationSetting.setting(TimeDuration.parse("10m"))
            .modify()
            .global(true)
            .status(ConfigurationStatus.UNDOCUMENTED)
            .build();

    /**
     * The default is a root-relative path rather than an absolute URL.
     */
    @Named(TOKEN_EXCHANGE_REDIRECT_URL)
    private static final ConfigurationSetting _TOKEN_EXCHANGE_REDIRECT_URL = ConfigurationSetting.setting("/ords/admin/_sdw/")
            .modify()
            .global(true)
            .status(ConfigurationStatus.UNDOCUMENTED)
            .build();

    /**
     * The default is built directly as ten seconds, not parsed from text. Unlike the three
     * settings above, it is not marked global.
     */
    @Named(TOKEN_EXCHANGE_JWT_ALLOWED_AGE)
    private static final ConfigurationSetting _TOKEN_EXCHANGE_JWT_ALLOWED_AGE = ConfigurationSetting.setting(new TimeDuration(10, TimeUnit.SECONDS))
            .modify()
            .status(ConfigurationStatus.UNDOCUMENTED)
            .build();

    /**
     * This is the only setting built without modify(), so it keeps its default status. Its type is
     * the JWTAuthenticators enum, its default is DATABASE, and it carries a localized description
     * found under the TOKEN_AUTHENTICATORS_DESC key.
     */
    @Named(TOKEN_AUTHENTICATORS)
    private static final ConfigurationSetting _TOKEN_AUTHENTICATORS = ConfigurationSetting.setting(JWTAuthenticators.class, JWTAuthenticators.DATABASE, SignInMessages.from("TOKEN_AUTHENTICATORS_DESC"));

    /**
     * Typed by the SameSite enum with STRICT as the default. A value of this type is what the
     * four-argument SignInSessionAuthenticator.sessionCreated accepts.
     */
    @Named(TOKEN_EXCHANGE_SAMESITE)
    private static final ConfigurationSetting _TOKEN_EXCHANGE_SAMESITE = ConfigurationSetting.setting(HttpResponseCookie.SameSite.class, HttpResponseCookie.SameSite.STRICT)
            .modify()
            .status(ConfigurationStatus.UNDOCUMENTED)
            .build();
}
