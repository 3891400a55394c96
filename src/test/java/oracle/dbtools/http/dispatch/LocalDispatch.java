package oracle.dbtools.http.dispatch;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * Serves a dispatched servlet in-process under /ords, each request carrying, as the dispatcher
 * leaves it, the score of the servlet's path template that matches it (read back through
 * {@link PathTemplatesProvider}).
 */
public final class LocalDispatch implements AutoCloseable {

    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);

    public LocalDispatch(HttpServlet servlet) throws Exception {
        Map<RoutePattern, String> templates = new LinkedHashMap<>();
        for (PathTemplate template : servlet.getClass().getAnnotation(Dispatches.class).value()) {
            templates.put(RoutePatterns.getInstance().routePattern(template.value()), template.name());
        }
        Filter dispatcher = (request, response, chain) -> {
            templates.entrySet().stream().filter(t -> t.getKey().matches((HttpServletRequest) request) != null).findFirst()
                .ifPresent(t -> request.setAttribute("oracle.dbtools.http.servlet.dispatch.score",
                    new PatternDispatchScore(t.getKey(), t.getValue(), false)));
            chain.doFilter(request, response);
        };
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addFilter(new FilterHolder(dispatcher), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(servlet), "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    /**
     * @param body JSON, form or other text, sent as the given content type, or null for none
     */
    public HttpTester.Response send(String method, String uri, String contentType, String body) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setMethod(method);
        request.setURI(uri);
        request.setHeader("Host", "localhost");
        if (body != null) {
            request.setHeader("Content-Type", contentType);
            request.setContent(body);
        }
        return HttpTester.parseResponse(connector.getResponse(request.generate()));
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
