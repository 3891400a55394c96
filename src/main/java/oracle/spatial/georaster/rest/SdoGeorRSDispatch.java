package oracle.spatial.georaster.rest;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Serves the GeoRaster REST API ({@link SdoGeorRS}, a JAX-RS application) under
 * <code>georaster/</code> of a service: <code>georaster/v1/{datasource}/...</code>. Each request
 * passes the API's filters (HTTP basic sign-in, then the check that the user has the Admin role or
 * the role named after the datasource) and then the JAX-RS implementation that hosts the
 * application. The API's data source is the database connection of the request.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate(
    value = "/georaster/*",
    pathValidation = PathSyntaxPolicy.DO_NOT_CHECK,
    methods = {"GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD"}))
public class SdoGeorRSDispatch extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The segment under which the API is served. */
    private static final String SERVICE = "/georaster";
    /** The version segment that starts each path of the API. */
    private static final String VERSION = "/v1";

    /** The connection of the request that the current thread serves. */
    private static final ThreadLocal<Connection> REQUEST_CONNECTION = new ThreadLocal<>();

    /** The JAX-RS application, made once for all requests. */
    private static ServletContainer application;

    static {
        // Whatever datasource a path names, the API works on the database the request maps to.
        SdoGeorRS.setDataSource(dsName -> {
            // The data source is called on the request's own thread. Outside service() nothing is
            // set, so the API gets a 404 rather than a connection.
            Connection connection = REQUEST_CONNECTION.get();
            if (connection == null) {
                throw new SdoGeorRS.GeorRestException(404, "resource not found");
            }
            return unclosable(connection);
        });
    }

    private final transient Connection connection;

    @Inject
    SdoGeorRSDispatch(Connection connection) {
        this.connection = connection;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // The trailing slash is required: "/georaster/v1" alone, or any other version, gets 404.
        int service = path.indexOf(SERVICE + VERSION + "/");
        if (service < 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // For context "/ords" and URI "/ords/s/georaster/v1/ds/x": path is "/s/georaster/v1/ds/x",
        // base is "/ords/s/georaster" and rest is "/v1/ds/x". The filters then see pathInfo
        // "/ds/x", and JAX-RS sees "/v1/ds/x".
        String base = request.getContextPath() + path.substring(0, service + SERVICE.length());
        String rest = path.substring(service + SERVICE.length());
        // the filters see the API's paths below the version, the application sees them whole
        HttpServletRequest filtered = new ServedRequest(request, base + VERSION, rest.substring(VERSION.length()));
        HttpServletRequest served = new ServedRequest(request, base, rest);
        ServletContainer jaxrs = application(request.getServletContext());
        // Set before the filters run and removed in finally. Container threads are reused, so a
        // later request on this thread would otherwise reach this connection.
        REQUEST_CONNECTION.set(connection);
        try {
            // Order is sign-in, then role check, then JAX-RS. A filter that does not pass the
            // request on ends it there.
            new BasicAuthFilter().doFilter(filtered, response,
                (req, res) -> new AuthorizationFilter().doFilter(req, res,
                    (authorized, out) -> jaxrs.service(served, out)));
        } finally {
            REQUEST_CONNECTION.remove();
        }
    }

    /**
     * The JAX-RS implementation hosting the application: its resources and its CORS filter.
     */
    private static synchronized ServletContainer application(ServletContext context) throws ServletException {
        // Synchronized so that concurrent first requests build and initialise a single container.
        // The servlet context of the first request is the one kept.
        if (application == null) {
            ServletContainer container = new ServletContainer(new ResourceConfig(SdoGeorRS.class, CORSFilter.class));
            container.init(new ServletConfig() {
                @Override
                public String getServletName() {
                    return SdoGeorRS.class.getName();
                }

                @Override
                public ServletContext getServletContext() {
                    return context;
                }

                @Override
                public String getInitParameter(String name) {
                    return null;
                }

                @Override
                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });
            application = container;
        }
        return application;
    }

    /**
     * The request's connection, which the API closes after each use, as a connection whose close
     * leaves it open for the rest of the request.
     */
    private static Connection unclosable(Connection connection) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // getInterfaces lists only what a class declares itself, so the walk up the superclasses
        // keeps every interface the driver's class implements. Casts to any of them still succeed
        // on the proxy.
        for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
            Collections.addAll(interfaces, type.getInterfaces());
        }
        interfaces.add(Connection.class);
        InvocationHandler handler = (proxy, method, args) -> {
            // Only the no-argument close is ignored, so the request's connection stays open for
            // later calls in the same request.
            if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                return null;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception, such as SQLException, instead of the
                // reflection wrapper.
                throw e.getCause();
            }
        };
        return (Connection) Proxy.newProxyInstance(SdoGeorRSDispatch.class.getClassLoader(),
                interfaces.toArray(new Class<?>[0]), handler);
    }

    /**
     * The request as a servlet mapped at a base path sees it.
     */
    private static final class ServedRequest extends HttpServletRequestWrapper {
        private final String servletPath;
        private final String pathInfo;

        ServedRequest(HttpServletRequest request, String base, String pathInfo) {
            super(request);
            // base starts with the context path, which is stripped here, as getServletPath leaves
            // it out.
            this.servletPath = base.substring(request.getContextPath().length());
            this.pathInfo = pathInfo;
        }

        @Override
        public String getServletPath() {
            return servletPath;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }
    }
}
