/*
 * Resolves the authorization constraint for a request from per-host cached remote validations. It
 * acts only when a remote configuration exists, no access-validated header name is configured, and
 * the configuration has a validate link. In that case it takes the validation identifier from the
 * configuration and keys the host cache by the request's server name. It then asks that host's
 * validation cache for the constraint. Otherwise it returns null.
 */
package oracle.dbtools.http.remote.validate;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifierImpl;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

@Provides(RemoteValidationProvider.class)
public class RemoteValidationProvider implements HasRemoteAuthorization{

    @Inject
    RemoteValidationProvider(RemoteHostValidationCaches caches,
            @Optional RemoteConfiguration remoteConfiguration,
            @Optional @Named("security.externalAccessValidatedHeader") String accessValidatedHeader,
            Log log){
        this.remoteConfiguration = remoteConfiguration;
        this.caches = caches;
        this.accessValidatedHeader = accessValidatedHeader;
        this.log = log;
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request){
        // A configured header name disables this lookup entirely, even when a remote configuration
        // is present.
        if(this.remoteConfiguration != null && accessValidatedHeader == null){ //global access control header trusted over per-app validation 
            Hyperlink validateLink = this.remoteConfiguration.validateLink();
            if ( validateLink == null ) {
                return null;
            }
            RemoteValidationIdentifierImpl remoteValidationIndentifier = this.remoteConfiguration.getRemoteValidationIndentifier(request);
            // The key is built from request.getServerName(), so requests for different server
            // names use separate validation caches.
            RemoteHost host = getRemoteHost(request);
            PerRemoteValidationCache perRemoteValidationCache = this.caches.hostCache(host);
            RemoteValidationCache validationCache = perRemoteValidationCache.validations();
            return validationCache.authorizationConstraint(remoteValidationIndentifier);
        }
        return null;
    }

    private RemoteHost getRemoteHost(HttpServletRequest request){
        return new RemoteHost(request.getServerName());
    }
    
    private final RemoteHostValidationCaches caches;
    private final RemoteConfiguration remoteConfiguration;
    private final Log log;
    private final String accessValidatedHeader;
    
    public static final String VALIDATION_PARAMETERS = "VALIDATION_PARAMETERS";
}
