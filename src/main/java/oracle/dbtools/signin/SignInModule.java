/*
 * Registers the sign-in package with the dependency injection container. It names the modules that
 * must be present before this one, and it lists the sign-in types the container should build and
 * wire.
 */
package oracle.dbtools.signin;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Named("oracle.dbtools.signin")
@Provides
public class SignInModule implements DependencyInjectionModule
{
    /**
     * The name of this module
     */
    public static final String NAME = "oracle.dbtools.signin";
    @Override
    public ModuleDependencies dependencies()
    {
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class,HttpModule.class, RESTfulServicesModule.class,EntryPointModule.class);
    }
    @Override
    public TypeReflections types()
    {
        // SignInState is not in this list. It has no @Provides and no @Inject constructor, so it
        // is created with ordinary constructor calls instead.
        return DependencyInjectionModule.types(AccessTokenPayloads.class,GenerateAccessToken.class, SDWLandingServlet.class, SignedOutForm.class,SignInCheck.class ,SignInFlow.class, SignInForm.class,
                SignInSessionAuthenticator.class , SignInSettings.class, SignInTokenEndpoint.class,
                SignInExchange.class, DatabaseApplicationSignInExchangeTokenAuthenticator.class, OCISignInExchangeTokenAuthenticator.class, CloudIdentity.class);
    }
}
