package oracle.dbtools.http.servlet;

import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Binds requests to the scope of services they are served in.
 */
public final class ServletRequests {

    private ServletRequests() {
    }

    public static ServletRequests getInstance() {
        return INSTANCE;
    }

    /**
     * @param request a request
     * @return the services the request is served in
     * @throws IllegalStateException if the request is not bound to services
     */
    public Services services(ServletRequest request) {
        // An attribute of another type makes the cast throw ClassCastException.
        Services services = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
        if (services == null) {
            throw new IllegalStateException("The request is not bound to a scope of services");
        }
        return services;
    }

    /**
     * Binds a copy of the request to the services, also as its {@link InstanceLocator}.
     *
     * @param request a request
     * @param services the services it is served in
     * @return the copy of the request
     */
    public HttpServletRequest services(HttpServletRequest request, Services services) {
        // The services are bound twice: directly, for services(ServletRequest), and wrapped in a
        // ServicesLocator for code that looks up an InstanceLocator.
        return HttpServletRequestBuilder.builder(request)
            .addAttribute(Services.SERVICES_ATTRIBUTE, services)
            .addAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, new ServicesLocator(services))
            .build();
    }

    @Provides
    private static final ServletRequests INSTANCE = new ServletRequests();

    /**
     * Locates instances in a scope of services.
     */
    private static final class ServicesLocator implements InstanceLocator {

        private final Services services;

        private ServicesLocator(Services services) {
            this.services = services;
        }

        @Override
        public <T> InstanceProvider<T> select(TypeQualifier<T> service) {
            return new InstanceProvider<T>() {

                @Override
                public T get() {
                    // Acquires on every call; nothing is cached in the provider.
                    return services.acquire(service);
                }

                @Override
                public boolean hasMultiple() {
                    // Looks at no more than two elements: true only when a second follows the
                    // first.
                    Iterator<T> all = iterator();
                    if (all.hasNext()) {
                        all.next();
                        return all.hasNext();
                    }
                    return false;
                }

                @Override
                public boolean isUnsatisfied() {
                    // Asks the services whether they can provide, without acquiring an instance.
                    return !services.canProvide(service);
                }

                @Override
                public Iterator<T> iterator() {
                    return services.acquireAll(service, true).iterator();
                }

                @Override
                public TypeQualifier<T> qualifier() {
                    return service;
                }
            };
        }

        @Override
        public String toString() {
            return services.toString();
        }
    }
}
