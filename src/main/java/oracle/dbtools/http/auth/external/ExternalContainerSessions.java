/*
 * Supplies an external principal taken from the servlet container's security subject, when the
 * required container classes are available. At construction a requirements check decides whether a
 * verifier is instantiated reflectively; without it every lookup returns null. Container
 * principals that are found are merged into one role-based principal.
 */
package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.common.reflect.Requirements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * External container session verifiers.
 *
 */
@Provides
public class ExternalContainerSessions implements ExternalSessionVerifier {

    @Inject
    ExternalContainerSessions(final Log log,
            final PartyPrincipals principals,
            final IdentityDomains identityDomains,
            final RoleBasedPrincipals roleBasedPrinicpals) {
        this.roleBasedPrinicpals = roleBasedPrinicpals;
        // instantiate runs only when available() reports the named verifier class and container
        // classes and method as present; it passes the three listed dependencies in order.
        if (WLS_SUBJECT_REQUIREMENTS.available()) {
            delegate = (ExternalContainerSession) WLS_SUBJECT_REQUIREMENTS.instantiate(log,
                    principals, identityDomains);
        }
    }

    @Override
    public RoleBasedPrincipal externalPrincipal(HttpServletRequest request) {
        // A null delegate means the requirements were not met at construction.
        if (null == delegate) {
            return null;
        }
        Iterable<Principal> principals = delegate.containerPrincipal(request);
        // No principals means no external session, so the request gets no principal from this
        // verifier.
        if (NullOrEmpty.nullOrEmpty(principals)) {
            return null;
        }
        return roleBasedPrinicpals.principal(principals);
    }

    private ExternalContainerSession delegate;
    private final RoleBasedPrincipals roleBasedPrinicpals;
    private static final Requirements WLS_SUBJECT_REQUIREMENTS = Requirements
            .forClass("oracle.dbtools.http.auth.external.wls.WebLogicSubjectVerifier")
            .dependencies(Log.class, PartyPrincipals.class, IdentityDomains.class)
            .clazz("weblogic.security.Security")
            .method("getCurrentSubject")
            .clazz("weblogic.security.spi.WLSGroup")
            .clazz("weblogic.security.spi.WLSUser")
            .build();
}
