/*
 * Builds a table once, at construction, that maps each annotated servlet route needing a privilege
 * to that privilege's authorization constraint. It also resolves a constraint for each request
 * from the dispatch score stored on the request. Both paths read the required privilege from
 * common metadata and turn it into a constraint through the injected PrivilegeConstraints. A null
 * or empty privilege yields no constraint.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

@Provides
@Priority(Integer.MAX_VALUE)
public class PrivilegeMappingsProvider implements HasAuthorizationMappings {
    
    private final AuthorizationMappings mappings;
    private final PrivilegeConstraints privileges;
    
    @Inject
    PrivilegeMappingsProvider(AuthorizationConstraints auth,
            DispatchableServletsChooser servlets,
            PrivilegeConstraints privileges) {
        this.privileges = privileges;
        AuthorizationMappings.Builder mappings =  auth.mappingsBuilder();
        for (DispatchableServletsChooser.AnnotatedServlet servlet : servlets.annotated()) {
            DispatchMetaData metadata = servlet.metadata();
            for (Iterator<Map.Entry<RoutePattern, PathTemplateMetaData>> iterator = metadata.routes().entries().iterator(); iterator.hasNext(); ) {
                Map.Entry<RoutePattern, PathTemplateMetaData> route = iterator.next();
                PathTemplateMetaData pathMetadata = route.getValue();
                // The route's common metadata is merged with its servlet's, and the privilege is
                // read from the merged result, not from the route alone.
                CommonMetaData common = pathMetadata.common().merge(metadata.common());
                String requiredPrivilege = common.requiresPrivilege();
                if (!NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
                    // An IllegalArgumentException from this call is not caught here, so it
                    // propagates out of the constructor, whereas authorizationConstraint maps the
                    // same exception to null.
                    AuthorizationConstraint constraint = privileges.constraint(requiredPrivilege);
                    mappings.add(route.getKey(), constraint);
                }
            }
        }
        this.mappings = mappings.build();
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        // A missing attribute is null and fails the instanceof check, so the method returns null;
        // a score without common metadata likewise gets no constraint.
        DispatchScore score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
        if (score instanceof HasCommonMetaData) {
            CommonMetaData common = ((HasCommonMetaData)score).common();
            String requiredPrivilege = common.requiresPrivilege();
            if (!NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
                try {
                    return privileges.constraint(requiredPrivilege);
                } catch (IllegalArgumentException ex) {
                    // privilege value not in a recognised format
                    return null;
                }
            }
        }
        return null;
    }
    
    @Override
    public AuthorizationMappings mappings() {
        return mappings;
    }
}
