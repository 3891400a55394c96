/*
 * Serves GraphQL over HTTP at /_/graphql. GET writes a schema definition, and POST runs the
 * request body as a query through GraphQLEngineContext. Both build web service metadata from
 * WebServiceSchemaCache for the injected connection and the request principal, and both reject
 * requests when the feature level is DISABLE_ALL. When a POST query reports errors, the servlet
 * refreshes the cached schema for the objects the query named and checks access. It then either
 * runs the query again against the refreshed metadata or answers Forbidden. SQL and I/O failures
 * become HTTP errors after an extra response header is added.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.connection.ORDSConnection;
import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.request.ORDSRequest;
import oracle.dbtools.rest.schema.WebServiceSchemaCache;
import oracle.dbtools.rest.schema.metadata.WebServiceSchema;
import oracle.dbtools.validator.EnabledObject;
import oracle.dbtools.validator.Validator;

@Dispatches(
    @PathTemplate(
            value = "/_/graphql",
            methods = { "GET", "POST" },
            accepts = { "application/json" }
    )
)
@Provides(HttpServlet.class)
public class GraphQLServlet extends HttpServletBase{

    // One wrapper around the injected connection, created at construction and shared by every
    // request this servlet handles.
    private final ORDSConnection connection;
    private final GraphQLEngineContext graphQLEngine;
    private final JSONStreams jsonStreams;
    private final Log log;
    // Passed to both executeQuery calls as the nesting depth limit.
    private final int maxDepthLimit;
    private final GraphQLConfigurationLevel configurationLevel;
    private final IOStreams streams;
    private final WebServiceSchemaCache webServiceSchemaCache;
    private static final long serialVersionUID = 6174714391093777177L;
    
    @Inject
    GraphQLServlet(
            Log log,
            @Named("ords") Connection conn,
            @Named("feature.grahpql.max.nesting.depth") int maxDepthLimit,
            @Named("feature.graphql") GraphQLConfigurationLevel graphQLConfigurationLevel,
            IOStreams streams,
            WebServiceSchemaCache webServiceSchemaCache,
            GraphQLEngineContext graphQLEngineContext,
            JSONStreams jsonStreams
    ) {
        this.log = log;
        graphQLEngine = graphQLEngineContext;
        this.connection = new ORDSConnection(conn);
        this.streams = streams;
        this.maxDepthLimit = maxDepthLimit;
        this.configurationLevel = graphQLConfigurationLevel;
        this.webServiceSchemaCache = webServiceSchemaCache;
        this.jsonStreams = jsonStreams;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType(ContentTypes.JSON.mediaType());
        // The principal can be null for an unauthenticated request, as enableInstrospectionQuery
        // shows; it is passed on to the metadata lookup as it is.
        PartyPrincipal partyPrincipal = getPartyPrincipal(req);
            try{
                checkIfGraphQLFeatureIsEnabled();
                WebServiceSchema schema = webServiceSchemaCache.getWebServiceSchema(connection.getConnection());
                String webServiceMetadata = schema.getWebServiceMetadata(jsonStreams, partyPrincipal);
                // The engine is handed resp and produces the output itself; nothing is written
                // here.
                graphQLEngine.getSchemaDefinition(
                        webServiceMetadata,
                        connection,
                        resp
                );
            }catch(SQLException e){
                // The header goes on before the exception is converted, so the resulting error
                // response carries it.
                addGraphQLHeader(resp);
                throw JDBCServletResponseExceptions.handle(e);
            }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType(ContentTypes.GRAPHQL.mediaType());
        // Introspection is allowed only when the request has a principal, that is, when it is
        // authenticated.
        boolean enableInstrospectionQuery = enableInstrospectionQuery(req);
        PartyPrincipal partyPrincipal = getPartyPrincipal(req);
        try {
            checkIfGraphQLFeatureIsEnabled();
            WebServiceSchema schema = webServiceSchemaCache.getWebServiceSchema(connection.getConnection());
            String webServiceMetadata = schema.getWebServiceMetadata(new JSONStreamsProvider(), partyPrincipal);
            // The raw request body is taken as the GraphQL query text.
            String gqlQuery = new ORDSRequest(req, streams).getBody();
            // First pass against the cached metadata, with the fourth argument false here and true
            // on the second pass. The returned Validator records whether errors occurred and which
            // enabled objects the query referred to.
            Validator queryValidator =  graphQLEngine.executeQuery(
                    gqlQuery,
                    webServiceMetadata,
                    resp,
                    false,
                    maxDepthLimit,
                    connection,
                    enableInstrospectionQuery
            );
            if (queryValidator.hasErrors()) {
                // On errors, the schema is refreshed only for the object names collected by the
                // validator.
                WebServiceSchema updatedSchema = webServiceSchemaCache.refreshWebServiceSchema(connection.getConnection(), queryValidator.getEnabledObjects().keySet());
                Validator forbiddenObjects = new Validator();
                for (EnabledObject enabledObject : queryValidator.getEnabledObjects().values()) {
                    String objectName = enabledObject.getName();
                    // An object counts as forbidden only if the refreshed schema now contains it
                    // and the principal cannot access it. Objects still missing are not collected
                    // here and go on to the second pass.
                    if (updatedSchema.containsEnabledObject(objectName) && !updatedSchema.canAccess(enabledObject.getName(), partyPrincipal)) {
                        forbiddenObjects.addMissingEnabledObject(objectName);
                    }
                }
                // With no forbidden objects, the query runs again against the refreshed metadata,
                // and the result of that second pass is not inspected.
                if (!forbiddenObjects.hasErrors()) {
                    String updatedWebServiceMetadata = updatedSchema.getWebServiceMetadata(new JSONStreamsProvider(), partyPrincipal);
                    graphQLEngine.executeQuery(
                            gqlQuery,
                            updatedWebServiceMetadata,
                            resp,
                            true,
                            maxDepthLimit,
                            connection,
                            enableInstrospectionQuery);
                } else if (forbiddenObjects.hasErrors()) {
                    addGraphQLHeader(resp);
                    // The Forbidden reason passes the forbidden objects as the message argument.
                    throw new ForbiddenException(Reason.reason("query", GraphQLMessages.from("ForbiddenRESTEnabledObject", forbiddenObjects.getEnabledObjects().values())));
                }
            }
        } catch (SQLException e) {
            addGraphQLHeader(resp);
            throw JDBCServletResponseExceptions.handle(e);
        } catch (IOException e) {
            addGraphQLHeader(resp);
            // I/O errors, such as a failure reading the request body, become an internal server
            // error.
            throw new InternalServerException(e);
        }
    }

    private void addGraphQLHeader(HttpServletResponse resp) {
        // Added on every error path in this servlet just before the exception is thrown.
        resp.addHeader("X-ORDS_GRAPHL", Boolean.TRUE.toString());
    }

    private boolean enableInstrospectionQuery(HttpServletRequest request){
        return HttpServletRequestPrincipal.principal(request) != null;
    }

    private PartyPrincipal getPartyPrincipal(HttpServletRequest request){
        return HttpServletRequestPrincipal.principal(request);
    }

    private void checkIfGraphQLFeatureIsEnabled(){
        // Only DISABLE_ALL blocks this servlet; under DISABLE_GRAPHIQL, /_/graphql still serves
        // requests.
        if(this.configurationLevel == GraphQLConfigurationLevel.DISABLE_ALL){
            throw new DisabledException();
        }
    }

}
