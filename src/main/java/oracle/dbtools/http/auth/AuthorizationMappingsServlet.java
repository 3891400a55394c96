/*
 * Answers GET on /_/authorization-mappings with JSON that lists each authorization constraint
 * alongside the route patterns mapped to it. The mappings are gathered once, in the constructor:
 * every service the locator offers as HasAuthorizationMappings contributes to one builder, and the
 * built result is kept for all later requests. doGet streams an object whose items array holds one
 * AuthorizationMapping bean per constraint key, each written by jsonObjects, and those beans
 * expose name, roles and patterns.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;

@Provides
@Dispatches(@PathTemplate("/_/authorization-mappings"))
public class AuthorizationMappingsServlet extends HttpServlet {

    /**
     * Qualifier used to select every registered provider of HasAuthorizationMappings.
     */
    private static final TypeQualifier<HasAuthorizationMappings> PROVIDES_HAS_AUTHORIZATION_MAPPINGS = TypeQualifier.provides(HasAuthorizationMappings.class); 
    
    private final JSONStreams json;
    private final JSONObjects jsonObjects;
    private final AuthorizationMappings mappings;
    private static final long serialVersionUID = -5474187245706989767L;
    
    @Inject
    AuthorizationMappingsServlet(
            JSONStreams json,
            JSONObjects jsonObjects,
            AuthorizationConstraints auth,
            InstanceLocator services) {
        this.json = json;
        this.jsonObjects = jsonObjects;
        // Only providers visible to the locator when this servlet is constructed are merged; the
        // built mappings are never refreshed afterwards.
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        Iterable<HasAuthorizationMappings> allMappings = services.select(PROVIDES_HAS_AUTHORIZATION_MAPPINGS);
        for (HasAuthorizationMappings hasMappings: allMappings) {
            mappings.add(hasMappings.mappings());
        }
        this.mappings = mappings.build();
    }
    
    @SuppressWarnings("resource")
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType(ContentTypes.JSON.mediaType());
        // The try-with-resources block closes the JSON writer once the object is complete and
        // flushed.
        try( JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
            jsonWriter.startObject();
            jsonWriter.propertyName("items");
            jsonWriter.startArray();
            MultiMap<AuthorizationConstraint, RoutePattern> constraints = mappings.constraints();
            // constraints.values(constraint) supplies the route patterns for each key, so a
            // constraint guarding several routes still yields a single item.
            for (AuthorizationConstraint constraint: constraints.keySet()) {
                jsonObjects.write(jsonWriter, item(UriRequest.uriRequest(request), constraint, constraints.values(constraint)));
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            jsonWriter.flush();
        }
    }

    private AuthorizationMapping item(UriRequest uri, AuthorizationConstraint constraint, Iterable<RoutePattern> values) {
        // The cast requires every constraint key to be a PrivilegeConstraint; any other type
        // raises ClassCastException while the response is being written.
        return new AuthorizationMapping((PrivilegeConstraint) constraint, values);
    }
    
    /**
     * Read-only view of one constraint's name, roles and route patterns.
     */
    private static class AuthorizationMapping implements ImmutableBean {
        private final PrivilegeConstraint privilege;
        private final Iterable<RoutePattern> patterns;
		AuthorizationMapping(PrivilegeConstraint privilege, Iterable<RoutePattern> patterns) {
			this.privilege = privilege;
			this.patterns = patterns;
		}
		public String name() {
		    return privilege.name();
		}
		
		public Iterable<String> roles() {
		    return privilege.roles();
		}
		
		/**
		 * Each route pattern is rendered through its toString, so the output shows patterns as
		 * text.
		 */
		public Iterable<String> patterns() {
		    return Iterables.transform(patterns, new Transform<RoutePattern,String>() {
		        @Override
		        public String apply(RoutePattern x) {
		            return x.toString();
		        }
		   });
		}
		
    }
}
