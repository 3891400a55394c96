/*
 * Serves the GraphiQL browser interface under /_/graphiql/. Each GET first checks the feature
 * level, then dispatches on the name of the matched path template. index renders a localized
 * index.html template, and status asks GraphQLEngineContext to check its validity and reports
 * success as JSON. Any other match is served as a static file from the graphiql/ resource base.
 * The static resource handler and the resource container are built once in the constructor and
 * shared by all requests.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches({
    @PathTemplate(
            name = "resources",
            value = "/_/graphiql/:resourcePath*"),
    @PathTemplate(
            name = "index",
            value = "/_/graphiql/"
    ),
    @PathTemplate(
            name = "status",
            value = "/_/graphiql/status/"
    )})
@Provides(HttpServlet.class)
public class GraphiqlServlet extends HttpServletBase {

    private final GraphQLEngineContext graphQLEngineContext;
    private final HttpResourceHandler httpResources;
    private final Log log;
    private final ResourcesContainer resources;
    private final PathTemplates pathTemplates;
    private final IOStreams streams;
    private static final String TEMPLATE_FILENAME = "index.html";
    private final GraphQLConfigurationLevel configurationLevel;
    private static final long serialVersionUID = -8028730644295681746L;

    @Inject
    GraphiqlServlet(
            ClassLoaderResources classLoaderResources,
            HttpResources httpResources,
            Log log,
            PathTemplates pathTemplates,
            IOStreams streams,
            @Named("feature.graphql") GraphQLConfigurationLevel graphQLConfigurationLevel,
            GraphQLEngineContext graphQLEngineContext
    ) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.streams = streams;
        // Resource lookups are made relative to graphiql/ through the class loader resources, for
        // the template and the static files alike.
        this.resources = ResourcesContainer.builder(classLoaderResources).base("graphiql/").build();
        // The static handler serves that container, with /_/graphiql as the base path of the
        // request URLs it handles.
        this.httpResources = httpResources
                .serve(resources)
                .basePath("/_/graphiql")
                .build();
        this.configurationLevel = graphQLConfigurationLevel;
        this.graphQLEngineContext = graphQLEngineContext;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        checkIfGraphiQLFeatureIsEnabled();
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        // The match name is one of the three template names declared on the class; anything other
        // than index or status goes to the static resource handler.
        switch (match.name()) {
            case "index":
                serveLandingPage(req, resp);
                break;
            case "status":
                try {
                    // If checkValidity throws InternalServerException, it is wrapped in a new one
                    // and rethrown, so no success body is written.
                    graphQLEngineContext.checkValidity();
                    resp.setContentType(ContentTypes.JSON.toString());
                    resp.getWriter().print("{\"status\" : \"success\" }");
                    resp.flushBuffer();
                } catch (InternalServerException e) {
                    throw new InternalServerException(e);
                }
                break;
            default:
                resource(req, resp);
                break;
        }
    }

    private void serveLandingPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Localization is chosen from the request, and its view of the resources is used to load
        // the template, so index.html is looked up per locale.
        Localization l8n = Localization.choose(req);
        Resources resources = l8n.resources(this.resources);
        TashResources templates = new TashResources(log, resources);
        TashTemplate graphiql = getGraphiQLIndex(templates, req);
        AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
        // The template's schema parameter gets the request's remote user, which is null when the
        // request is not authenticated.
        params.add("schema", req.getRemoteUser());
        StringReader text = new StringReader(graphiql.render(params.build()));
        // The rendered page is copied from a StringReader into the response writer and then
        // flushed.
        resp.setContentType("text/html");
        streams.copy(text, resp.getWriter());
        resp.flushBuffer();
    }

    private TashTemplate getGraphiQLIndex(TashResources resources, HttpServletRequest req) throws IOException {
        TashTemplate graphiQLIndex = resources.template(TEMPLATE_FILENAME);
        return graphiQLIndex;
    }

    private void resource(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        httpResources.service(req, resp);
    }

    private void checkIfGraphiQLFeatureIsEnabled() throws NotFoundException{
        // Unlike GraphQLServlet, this servlet is also turned off by DISABLE_GRAPHIQL, so the query
        // endpoint can stay on while the browser interface is off; both levels raise
        // DisabledException.
        if(this.configurationLevel == GraphQLConfigurationLevel.DISABLE_ALL || this.configurationLevel == GraphQLConfigurationLevel.DISABLE_GRAPHIQL){
            throw new DisabledException();
        }
    }

}
