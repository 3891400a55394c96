/*
 * Produces OpenAPI version 2 (Swagger) output by specializing SwaggerModelGeneratorBase, which
 * does the generation itself. This class sets the response content type and accepts only requests
 * that accept that type. When any endpoint is secured, it also writes the securityDefinitions
 * block, which declares basic authentication and three OAuth2 flows.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Generates open API / Swagger representation of the available resource modules, templates & handlers.
 * <p>
 * Consumes an instance of {@link ResourceModulePatterns}.
 */
@Provides(SwaggerModelGenerator.class)
public class SwaggerModelGeneratorImpl extends SwaggerModelGeneratorBase implements SwaggerModelGenerator {

	/**
	 * Container-built instance: the "ords" connection, statements and SQLParameters are passed on
	 * for database-backed generation.
	 */
	@Inject
	public SwaggerModelGeneratorImpl(@Named("ords") Connection conn, JDBCStatements jdbc,
                                     Statements stmts, JSONStreams json, ResourceModulePatterns routes,
                                     BindExtractor bindExtractor, SQLParameters sqlParams,
                                     ORDSTypes types, SecurityChecker security, Log log) {
		super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types, security, log);
	}

	/**
	 * Builds a generator from routes, a JSON stream factory and a secured flag only, with none of
	 * the database collaborators.
	 */
	public SwaggerModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json, Boolean secured) {
		super(routes, json, secured);
	}

	@Override
	protected void setResponseContentType(HttpServletResponse response) {
		response.setContentType(ContentTypes.OPEN_API_V2_JSON.toString());
	}

	@Override
	public boolean canTransformRequest(HttpServletRequest request) {
		// Delegates the Accept-header check to the base class with the OpenAPI v2 media type.
		return super.isAccepted(request, ContentTypes.OPEN_API_V2_JSON.toString());
	}

	@Override
	protected void writeSecurityDefinitions(JSONWriter json) {
		// With no secured endpoints, the securityDefinitions property is omitted entirely.
		if (!containsSecuredEndpoints) {
			return;
		}

        // Defines BasicAuth plus one OAuth2 scheme each for the implicit, authorization code and
        // client credentials flows, using the base class's authorization and token URLs.
        json.propertyName("securityDefinitions");
        json.startObject();
            json.propertyName("BasicAuth");
            json.startObject();
                json.property("type", "basic");
            json.endObject();
            json.propertyName("OAuth2Implicit");
            json.startObject();
                json.property("type", "oauth2");
                json.property("flow", "implicit");
                json.property("authorizationUrl", authorizationURL);
                // Scopes is required by Swagger 2 for OAuth2 schemes and is written as an empty
                // object.
                json.propertyName("scopes");
                json.startObject();
                json.endObject();
            json.endObject();
            json.propertyName("OAuth2Code");
            json.startObject();
                json.property("type", "oauth2");
                json.property("flow", "accessCode");
                json.property("authorizationUrl", authorizationURL);
                json.property("tokenUrl", tokenURL);
                json.propertyName("scopes");
                json.startObject();
                json.endObject();
            json.endObject();
            json.propertyName("OAuth2ClientCredentials");
            json.startObject();
                json.property("type", "oauth2");
                // "application" is the Swagger 2 name for the client credentials flow, which needs
                // only a token URL.
                json.property("flow", "application");
                json.property("tokenUrl", tokenURL);
                json.propertyName("scopes");
                json.startObject();
                json.endObject();
            json.endObject();
        json.endObject();
	}
}
