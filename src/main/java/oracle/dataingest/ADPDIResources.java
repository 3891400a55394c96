/*
 * Serves bundled static content over HTTP under the /_adpdi/ path, active only when the
 * feature.sdw setting enables it. The injected constructor builds a class-loader resource view
 * rooted at adpdi-content/ and wraps it in a resource handler. Each GET request is then passed
 * unchanged to that handler.
 */
package oracle.dataingest;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides
@EnabledBy("feature.sdw")
@Dispatches({ @PathTemplate(value = "/_adpdi/:resourcePath*", overlaps = true), @PathTemplate("/_adpdi/") })
public class ADPDIResources extends HttpServletBase {
    // Built once in the constructor and reused by every request this servlet instance handles.
    private final HttpResourceHandler httpResources;

    @Inject
    ADPDIResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, PathTemplates pathTemplates) {
    	// Resource lookups resolve relative to the adpdi-content/ folder on the class loader.
    	Resources resources = ResourcesContainer.builder(classLoaderResources)
    	        .base("adpdi-content/")
    	        .build();

        // The base path matches the /_adpdi prefix of the dispatched path templates.
        this.httpResources = httpResources.serve(resources)
                .basePath("_adpdi")
                .build();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only GET is overridden here, and the request and response go to the handler as they are.
        httpResources.service(req, resp);
    }

    private static final long serialVersionUID = -7142806878758849926L;
}
