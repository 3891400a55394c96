package oracle.dbtools.entrypoint;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import oracle.dbtools.common.install.InstallConstants;
import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The web application under /ords, started as the standalone server starts it (its context
 * listener and its one servlet), over a configuration folder with no database, spoken to
 * in-process. The host gives it one user store: {@link Users}.
 */
public final class LocalWebApplication implements AutoCloseable {

    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);
    private final ServletContextHandler context = new ServletContextHandler();

    public LocalWebApplication(Path config) throws Exception {
        this(config, null);
    }

    /** The application, given instances to inject by the host (a clock, for example). */
    public LocalWebApplication(Path config, Instances instances) throws Exception {
        context.setContextPath("/ords");
        context.setAttribute(WebApplicationEntryPoint.INJECTABLE_INSTANCES, instances);
        context.setInitParameter("config.url", config.toUri().toString());
        context.setAttribute(WebApplicationEntryPoint.INJECTABLE_SERVICES, List.of(Users.class));
        context.addEventListener(new WebApplicationEntryPoint());
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    /** A request to this host, to complete with headers and content. */
    public static HttpTester.Request request(String method, String uri) {
        HttpTester.Request request = HttpTester.newRequest();
        request.setMethod(method);
        request.setURI(uri);
        request.setHeader("Host", "localhost");
        return request;
    }

    public HttpTester.Response send(HttpTester.Request request) throws Exception {
        // the answer to HEAD has no body, whatever length its headers announce
        boolean head = "HEAD".equals(request.getMethod());
        HttpTester.Response response = new HttpTester.Response();
        HttpParser parser = new HttpParser(response);
        parser.setHeadResponse(head);
        parser.parseNext(connector.getResponse(request.generate(), head, 30, TimeUnit.SECONDS));
        return response;
    }

    /** Serves one request under /ords by the servlet alone, behind the filter if one is given. */
    public static HttpTester.Response serve(Filter filter, Servlet servlet, HttpTester.Request request) throws Exception {
        Server server = new Server();
        LocalConnector connector = new LocalConnector(server);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        if (filter != null) {
            context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        context.addServlet(new ServletHolder(servlet), "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        try {
            return HttpTester.parseResponse(connector.getResponse(request.generate()));
        } finally {
            server.stop();
        }
    }

    /** The application's services, as its servlets are built from them. */
    public Services services() {
        return ((ApplicationContext) context.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * The host's users: scott, password tiger, in the developer role; admin, password welcome,
     * in the role System Administrator.
     */
    @Provides
    public static class Users implements Authenticator {
        @Override
        public AuthenticationResult authenticate(CallbackHandler handler) {
            NameCallback name = new NameCallback("username");
            PasswordCallback password = new PasswordCallback("password", false);
            try {
                handler.handle(new Callback[] { name, password });
            } catch (Exception e) {
                return AuthenticationResult.unknown();
            }
            String role = "scott".equals(name.getName()) ? InstallConstants.ORDS_SQLDEV_ROLE : "admin".equals(name.getName()) ? "System Administrator" : null;
            if (role == null) {
                return AuthenticationResult.unknown();
            }
            String expected = "scott".equals(name.getName()) ? "tiger" : "welcome";
            return password.getPassword() != null && expected.equals(new String(password.getPassword()))
                ? AuthenticationResult.valid(name.getName()).add(role).build() : AuthenticationResult.invalid();
        }
    }
}
