/*
 * Declares the authentication module to the plugin dependency-injection framework. It gives the
 * module its name through the @Named annotation, states which module it depends on, and lists the
 * classes from the auth packages that the framework takes as the module's types.
 */
package oracle.dbtools.auth;

import jakarta.inject.Named;

import oracle.dbtools.auth.adwc.ADWCTokenAuthenticator;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.CryptoMessagesProvider;
import oracle.dbtools.auth.crypto.CryptoProvider;
import oracle.dbtools.auth.crypto.FallbackCryptoKeys;
import oracle.dbtools.auth.privileges.PrivilegeConstraintsProvider;
import oracle.dbtools.auth.privileges.PrivilegeSetsProvider;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.auth.roles.IdentityRoleMappings;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the authentication services for dependency injection under NAME, which equals the
 * package name.
 */
@Provides
@Named(AuthModule.NAME)
public class AuthModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.auth";

    @Override
    public ModuleDependencies dependencies() {
        // Declares CommonModule as the one module this module requires.
        return DependencyInjectionModule.requires(CommonModule.class);
    }

    @Override
    public TypeReflections types() {
        // Lists the types grouped by subpackage. A class left out of this list is not registered
        // through this module, so a new provider or service in these packages has to be added
        // here.
        return DependencyInjectionModule.types(
            // oracle.dbtools.auth
            AuthenticatorsProvider.class,
            RoleBasedPrincipalsProvider.class,
            ScopeBasedPrincipalsProvider.class,
            // oracle.dbtools.auth.adwc
            ADWCTokenAuthenticator.class,
            // oracle.dbtools.auth.challenges
            Challenges.class,
            // oracle.dbtools.auth.crypto
            CryptoKeys.class,
            CryptoMessagesProvider.class,
            CryptoProvider.class,
            FallbackCryptoKeys.class,
            // oracle.dbtools.auth.privileges
            PrivilegeConstraintsProvider.class,
            PrivilegeSetsProvider.class,
            // oracle.dbtools.auth.privileges.builtin
            BuiltInPrivileges.class,
            // oracle.dbtools.auth.roles
            IdentityRoleMappings.class,
            // oracle.dbtools.auth.sessions
            SecurityTokens.class,
            Sessions.class,
            // oracle.dbtools.auth.settings
            AuthSettings.class
        );
    }
}
