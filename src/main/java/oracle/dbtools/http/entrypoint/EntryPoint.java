/*
 * Runs each HTTP request through per-request setup, the filter chain and finally the Dispatcher.
 * service checks the trailing slash on the context path and runs the RequestLifecycle startup
 * hooks from the application scope. It then builds a bootstrap scope from the entry point context
 * and every injected module, and binds that scope to the request. The Filters chain runs next,
 * with a FilteredServlet as its last target, and that servlet looks up the Dispatcher in the scope
 * of the request it receives. Closing the bootstrap scope and running the teardown hooks happen in
 * finally blocks, so both run even when filtering throws.
 */
package oracle.dbtools.http.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.RequestLifecycle;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * This class is responsible for analyzing a HTTP request in order to route it to an appropriate
 * servlet. When a dispatcher is dedicated to handle a specific request, this servlet also takes
 * care of filtering the request and the response to be processed by the dispatcher.
 */
@Provides
public class EntryPoint {

    private final Iterable<DependencyInjectionModule> modules;
    private final ServletRequests requests;
    private final TrailingSlashes trailingSlashes;
    
    /**
     * Creates a new instance with the given dependencies.
     */
    @Inject
    EntryPoint(TrailingSlashes trailingSlashes, Iterable<DependencyInjectionModule> modules) {
        this.trailingSlashes = trailingSlashes;
        this.requests = ServletRequests.getInstance();
        this.modules = modules;
    }
    
    /**
     * The startup hooks run before the outer try, so if one of them throws, no teardown hooks run.
     * Once startup completes, teardown always runs, and it runs after the bootstrapped scope has
     * been closed.
     */
    public void service(EntryPointContext context, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        trailingSlashes.checkTrailingSlashOnContextPath(request);
        Services applicationScope = requests.services(request);
        requestStartup(applicationScope);
        try {
            HttpServletRequest bootstrapped = bootstrapRequest(context, request, applicationScope);
            // Reads back the scope that bootstrapRequest attached to the request, so the scope
            // closed below is the same one the filters and the Dispatcher use.
            Services bootstrappedScope = requests.services(bootstrapped);
            try {
                Filters filters = bootstrappedScope.acquire(Filters.class);
                filters.filter(new FilteredServlet(context.servletConfig(), requests), bootstrapped, response);
            } finally {
                bootstrappedScope.close();
            }
        } finally {
            requestTeardown(applicationScope);
        }
    }
    
    /**
     * Extends the application scope with the context's bindings first, then applies each module's
     * request-scope configuration in iteration order. The built scope is attached to the request,
     * and later steps must use the returned request to see it.
     */
    private HttpServletRequest bootstrapRequest(EntryPointContext context, HttpServletRequest request, Services applicationScope) {
        Services.Builder bootstrapScope = applicationScope.extend();
        context.inject(bootstrapScope);
        for (DependencyInjectionModule module : modules) {
            module.configureRequestScope(request, bootstrapScope);
        }
        Services bootstrappedScope = bootstrapScope.build("requestBootstrap");
        
        return requests.services(request, bootstrappedScope);
    }
    
    private void requestStartup(Services applicationScope) {
        // Uses the same qualifier and flag as requestTeardown, so startup and teardown are asked
        // of services found by the same lookup.
        for (RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
            perRequest.requestStartup();
        }
    }
    
    private void requestTeardown(Services applicationScope) {
        for (RequestLifecycle perRequest : applicationScope.acquireAll(PROVIDES_REQUEST_LIFECYCLE, true)) {
            perRequest.requestTeardown();
        }
    }
    
    /**
     * Selects the services that provide RequestLifecycle; both the startup and teardown loops use
     * it.
     */
    private static final TypeQualifier<RequestLifecycle> PROVIDES_REQUEST_LIFECYCLE = TypeQualifier.provides(RequestLifecycle.class); 
    
    /**
     * Last target of the filter chain. It keeps only the entry point's servlet config and the
     * request helper. Its init and destroy do nothing, because Dispatcher calls init and destroy
     * on the servlet it chooses.
     */
    private static final class FilteredServlet implements Servlet {
        
        private final ServletConfig config;
        private final ServletRequests requests; 
        
        FilteredServlet(ServletConfig config, ServletRequests requests) {
            this.config = config;
            this.requests = requests;
        }
        
        @Override
        public void destroy() {
            //  Do nothing
        }

        @Override
        public ServletConfig getServletConfig() {
            return config;
        }

        @Override
        public String getServletInfo() {
            return getClass().getName();
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            //  Do nothing
        }

        @Override
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            // These casts require the filters to pass on HTTP request and response objects.
            HttpServletRequest filteredRequest = (HttpServletRequest) req;
            HttpServletResponse filteredResponse = (HttpServletResponse) res;
            // Takes the scope from the request the filters delivered rather than the original one,
            // and acquires the Dispatcher from that scope.
            Services requestScope = requests.services(filteredRequest);
            Dispatcher dispatcher = requestScope.acquire(Dispatcher.class);
            dispatcher.dispatch(getServletConfig(), filteredRequest, filteredResponse);
        }
    }
}
