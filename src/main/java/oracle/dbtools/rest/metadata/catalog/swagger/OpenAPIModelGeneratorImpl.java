/*
 * Writes an OpenAPI 3.0.0 JSON description of a REST module by overriding the output hooks of
 * SwaggerModelGeneratorBase. The hooks fill in the version marker, the info and servers blocks,
 * each handler's parameters array and requestBody, the components object with schemas, reusable
 * bodies and security schemes, the per-operation security list, and the content wrapper around
 * response schemas. Request bodies become named schemas that are referenced through
 * #/components/schemas/. The payloads list and PayLoadCounter passed in carry those names across
 * handlers, so equal bodies share one schema. Security output depends on the inherited
 * containsSecuredEndpoints, authorizationURL and tokenURL values.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.metadata.catalog.swagger.types.RawOracleType;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Bound through the plugin DI annotation as the OpenAPIModelGenerator; any behaviour not
 * overridden below comes from SwaggerModelGeneratorBase.
 */
@Provides(OpenAPIModelGenerator.class)
public class OpenAPIModelGeneratorImpl extends SwaggerModelGeneratorBase implements OpenAPIModelGenerator {

    /**
     * Injection constructor: the connection named "ords" and every collaborator go unchanged to
     * the base class, whose fields, such as types, the hooks below use.
     */
    @Inject
    public OpenAPIModelGeneratorImpl(
            @Named("ords") Connection conn,
            JDBCStatements jdbc,
            Statements stmts,
            JSONStreams json,
            ResourceModulePatterns routes,
            BindExtractor bindExtractor,
            SQLParameters sqlParameters,
            ORDSTypes types,
            SecurityChecker securityChecker,
            Log log) {
        super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParameters, types, securityChecker, log);

    }
    public OpenAPIModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json, Boolean secured) {
    	super(routes, json, secured);
    }

    @Override
    protected void addStandardVersion(JSONWriter json) {
        // The top-level "openapi" field is how an OpenAPI 3 document declares its version.
        json.property("openapi", "3.0.0");
    }

    @Override
    protected void addServerInformation(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, HttpServletRequest request) {
        // The title is built from the module name and the API version is fixed at 1.0.0; the
        // description passes through includeIfExists after HTML escaping that keeps Markdown.
        json.propertyName("info");
        json.startObject();
            json.property("title", "ORDS generated API for " + module.name);
            json.property("version","1.0.0");
            JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
        json.endObject();
        json.propertyName("servers");
        json.startArray();
            json.startObject();
            String uri = request.getRequestURL().toString();
            // The single server URL is the catalog request URL with every "/open-api-catalog"
            // segment removed, so .../ords/hr/open-api-catalog/emp/ becomes .../ords/hr/emp/;
            // getRequestURL leaves out the query string.
            String url = uri.replace("/open-api-catalog", "");
            json.property("url", url);
            json.endObject();
        json.endArray();
    }

    @Override
    protected boolean shouldWriteProduces() {
        // No produces list is written for OpenAPI 3; response media types go inside each content
        // object through writeStatusContentStart.
        return false;

    }

    @Override
    protected void writeRequestBodyParameters(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, Handler handler, TreeSet<RawOracleType> definitions, List<Payload> payloads, TreeSet<Parameter> payload, PayLoadCounter payloadCounter, List<String> consumes) {
        // A body is written only for non-GET handlers that the base class reports as having body
        // parameters; for GET, nothing is moved into a request body.
        boolean shouldWritePayload = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);
        // A handler with no parameters gets nothing here, not even the requestBody of an AutoREST
        // PATCH.
        if(!handler.parameters.isEmpty()) {
            json.propertyName("parameters");
            json.startArray();
            
            List<Parameter> implicit = new ArrayList<Parameter>();
            Boolean hasImplicitBodyParams = false;
            Boolean hasExplicitBodyParams = false;
            Boolean hasURIParams = true;
            // Sorts the parameters: implicit ones collect in the implicit list and explicit inputs
            // go into the payload set. Explicit inputs whose type is neither simple nor a cursor
            // are also added to definitions, so a component schema is emitted for them.
            for (Parameter param : handler.parameters.values()) {
                // Explicit parameters, and implicit ones whose sourceType is exactly lowercase
                // "query", take this branch; contains("IN") accepts any access method that has IN
                // in it.
                if (!param.implicit || param.implicit && param.sourceType.equals("query")) {
                //explicit parameters and implicit query parameters
                    if(param.accessMethod.contains("IN")) {
                        if(param.implicit) { //module parameter should be added as parameter
                            hasImplicitBodyParams = true; 
                            implicit.add(param); 
                        }else {
                       //request body becomes a parameter in swagger
                            hasExplicitBodyParams = true;
                            payload.add(param);
                            if (!types.isSimpleType(param) && !types.isCursorType(param)) {
                                definitions.add(new RawOracleType(param.paramType, param));
                            }
                        }                       
                    }
                } else {
                    // Other implicit parameters are kept only when they are inputs whose source is
                    // the body or the URI, compared case-insensitively; any other source is
                    // dropped.
                    if(param.implicit && param.accessMethod.contains("IN") && "body".equalsIgnoreCase(param.sourceType)){
                        hasImplicitBodyParams = true;
                        implicit.add(param);
                    }else if(param.implicit && param.accessMethod.contains("IN") && "URI".equalsIgnoreCase(param.sourceType)) {
                        hasURIParams = true;
                        implicit.add(param);
                    }
                }
            }
            if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {
                //write implicit parameters
                for (Parameter impl : implicit) {
                    if (impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query")) {
                        if (shouldWritePayload && !impl.sourceType.equalsIgnoreCase("uri")) {
                            payload.add(impl);
                        } else {
                                json.startObject();
                                String in = getOpenAPIIn(impl,handler);
                                json.property("name", impl.name);
                                json.property("in", in);
                                // OpenAPI 3 requires path parameters to be marked required, so
                                // required: true is added only when getOpenAPIIn maps this
                                // parameter to path.
                                if("path".equals(in)) {
                                    json.propertyName("required");
                                    json.value(true);
                                }
                                json.propertyName("schema");
                                    json.startObject();
                                    // The schema type here is fixed at string for every implicit
                                    // parameter, with the parameter's pattern added when it has
                                    // one.
                                    json.property("type", "string");
                                    JSONUtilities.includeIfExists(json,"pattern", impl.pattern);
                                    json.endObject();
                                    // The description falls back from the parameter's own
                                    // comments, to a sentence naming the primary keys of an
                                    // AutoREST module that has any, to the literal "implicit".
                                    if (impl.comments != null && impl.comments.length() > 0) {
                                        json.property("description", Text.escapeHtml(impl.comments));
                                    } else if (module.isAutoREST && module.getPrimaryKyes().size() > 0) {
                                        json.property("description",  buildPrimaryKeysSentence(module));
                                    } else {
                                        json.property("description", "implicit");
                                    }
                                json.endObject();
                        }
                    }
                }
                //write explicit parameters
                for (Parameter expl : payload) {
                    if (!expl.sourceType.equalsIgnoreCase("body") && !expl.sourceType.equalsIgnoreCase("uri")) {
                        if (types.isSimpleType(expl)) {
                            json.startObject();
                                json.property("name", expl.name);
                                JSONUtilities.includeIfExists(json,"in", getOpenAPIIn(expl, handler));
                                json.propertyName("schema");
                                json.startObject();
                                    JSONUtilities.includeIfExists(json,"type", getOpenAPIType(expl.paramType));
                                    JSONUtilities.includeIfExists(json,"pattern", types.getSimpleTypePattern(expl.paramType));
                                json.endObject();
                                JSONUtilities.includeIfExists(json,"description", Text.escapeHtmlKeepMarkdown(expl.comments));
                            json.endObject();
                        } else {
                            json.startObject();
                                json.propertyName(expl.name);
                                json.startObject();
                                    // With paramType EMP_T this reference reads
                                    // #/components/schemas/EMP_T, which matches the definition
                                    // registered while sorting the parameters.
                                    json.property("$ref", getDefinitionsPrefix() + expl.paramType);
                                json.endObject();
                            json.endObject();
                        }
                    } else {
                        // Body and URI entries are left for the requestBody when one is being
                        // written.
                        if(shouldWritePayload) {
                            continue;
                        }else if(expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI")) {
                            json.startObject();
                            json.property("name",expl.name);
                            JSONUtilities.includeIfExists(json,"in", getOpenAPIIn(expl, handler));
                            json.propertyName("schema");
                                json.startObject();
                                    JSONUtilities.includeIfExists(json,"type", getOpenAPIType(expl.paramType));
                                    JSONUtilities.includeIfExists(json,"pattern", types.getSimpleTypePattern(expl.paramType));
                                json.endObject();
                            json.propertyName("required");
                            json.value(true);
                            json.endObject();
                            continue;
                        }else if (types.isSimpleType(expl)) {
                            json.startObject();
                            json.property("name", expl.name);
                            JSONUtilities.includeIfExists(json,"in", getOpenAPIIn(expl, handler));
                            json.propertyName("schema");
                            json.startObject();
                                JSONUtilities.includeIfExists(json,"type", getOpenAPIType(expl.paramType));
                                JSONUtilities.includeIfExists(json,"pattern", types.getSimpleTypePattern(expl.paramType));
                            json.endObject();
                        } else {
                            json.startObject();
                                json.propertyName(expl.name);
                                json.startObject();
                                    json.property("$ref", getDefinitionsPrefix() + expl.paramType);
                                json.endObject();
                        }
                        json.endObject();
                    }
                }
            }
            json.endArray();

            
            boolean isPatch = "PATCH".equalsIgnoreCase(handler.method);
            // The requestBody follows the parameters array; an AutoREST PATCH gets one even when
            // the base class reports no body parameters.
            if ((shouldWritePayload && !handler.parameters.isEmpty()) || (module.isAutoREST && isPatch)) {
                //processes the request body - this becomes part of the payload and is in the definitions

                StringBuilder payloadName = new StringBuilder(module.getPayloadPrefix());
                // The schema name is prefix_BATCHLOAD for batch handlers of non-duality modules
                // and prefix_ITEM otherwise. _n is appended when the counter exceeds 1 outside
                // duality modules, so prefix EMP with counter 2 gives EMP_ITEM_2, while a duality
                // module always gets prefix_ITEM.
                payloadName.append("_");
                //check if there is batch payload
                boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
                if (isBatchLoad && !module.isDuality) {
                    payloadName.append("BATCHLOAD");
                } else {
                    payloadName.append("ITEM");
                }

                if (payloadCounter.payloadId > 1 && !module.isDuality) {
                    payloadName.append("_");
                    payloadName.append(payloadCounter.payloadId);
                }

                // A payload equal to one already in the list is reused, so handlers with the same
                // body share one schema name. New non-batch payloads are registered and advance
                // the counter; batch payloads are never registered, so they take no number.
                Payload candidate = new Payload(handler, payload, payloadName.toString());
                if (payloads.contains(candidate)) {
                    candidate = payloads.get(payloads.indexOf(candidate));
                } else {
                    if (!isBatchLoad) {
                        payloads.add(candidate);
                        payloadCounter.increment();
                    }
                }

                json.propertyName("requestBody");
                json.startObject();
                json.propertyName("content");
                json.startObject();
                if (!isBatchLoad) {
                    // PATCH bodies are keyed by the handler's allowed MIME types and other
                    // non-batch bodies by application/json; both reference the payload schema.
                    if (isPatch) {
                        // merge allowed so we should convey that somewhere
                        json.propertyName(handler.mimesAllowed);
                    } else {
                        json.propertyName("application/json");
                    }

                    json.startObject();
                    json.propertyName("schema");
                    json.startObject();
                    json.property("$ref", getDefinitionsPrefix() + candidate.name);
                    json.endObject();//schema
                    json.endObject();//mime
                } else {
                    // Batch bodies get one content entry per consumed MIME type. For duality
                    // modules, JSON is an array of the item schema and other types carry only a
                    // description of newline-separated items; non-duality modules get an empty
                    // schema.
                    for (String mime : consumes) {
                        json.propertyName(mime);
                        json.startObject();
                        json.propertyName("schema");
                        json.startObject();
                        boolean isItemArrayType = "application/json".equals(mime);
                        if (module.isDuality && isItemArrayType) {
                            json.property("type", "array");
                            json.propertyName("items");
                            json.startObject();
                            json.property("$ref", getDefinitionsPrefix() + candidate.name);
                            json.endObject();//items by prefix
                        } else if (module.isDuality && !isItemArrayType) {
                            //items are separated by new line so we should explain that somewhere
                            json.property("description", "JSON items separated by new lines.");
                        }
                        json.endObject();//schema
                        json.endObject();//mime
                    }

                }
                json.endObject(); // content
                json.endObject(); //requestBody
            }
        }
    }

    @Override
    protected void writeDefinitions(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads, List<String> consumes, String paginationSchema, List<Parameter> primaryKeysFromOracle, String duplicatesRoot) {
        // Components are skipped only when the base class finds nothing to define and no endpoint
        // is secured, because a secured module still needs them for its securitySchemes.
        if(skipDefinitions(rawOracleTypes, payloads) && !containsSecuredEndpoints) {
            return;
        }
        json.propertyName("components");
        json.startObject();
        writeSecurityDefinitions(json);
            //definitions
            json.propertyName("schemas");
            json.startObject();
                writeDefinitionsAndPayloads(json, rawOracleTypes, payloads, paginationSchema, primaryKeysFromOracle,duplicatesRoot);
            json.endObject();

            //reusable requestBodies
            writeBodies(json, payloads, consumes);
        json.endObject();
    }

    @Override
    protected void writeSecurityDefinitions(JSONWriter json) {
    	// Security schemes are written only when some endpoint is secured, the same condition that
    	// keeps components from being skipped.
    	if(!containsSecuredEndpoints) {
    		return;
    	}
        // Three schemes are declared, and the names BasicAuth, BearerAuth and OAuth2 must match
        // the keys written by writeSecurityReferences. The OAuth2 flows use the inherited
        // authorizationURL and tokenURL and declare no scopes.
        json.propertyName("securitySchemes");
        json.startObject();
	        json.propertyName("BasicAuth");
	        json.startObject();
		        json.property("type", "http");
		        json.property("scheme", "basic");
	        json.endObject();
	
	        json.propertyName("BearerAuth");
	        json.startObject();
		        json.property("type", "http");
		        json.property("scheme", "bearer");
	        json.endObject();
	
	        json.propertyName("OAuth2");
	        json.startObject();
		        json.property("type", "oauth2");
		        json.propertyName("flows");
		        json.startObject();
			        json.propertyName("implicit");
			        json.startObject();
				        json.property("authorizationUrl", authorizationURL);
				        json.propertyName("scopes");
				        json.startObject();
				        json.endObject();
			        json.endObject();
			        json.propertyName("authorizationCode");
			        json.startObject();
				        json.property("authorizationUrl", authorizationURL);
				        json.property("tokenUrl", tokenURL);
				        json.propertyName("scopes");
				        json.startObject();
				        json.endObject();
			        json.endObject();
			        json.propertyName("clientCredentials");
			        json.startObject();
				        json.property("tokenUrl", tokenURL);
				        json.propertyName("scopes");
				        json.startObject();
				        json.endObject();
			        json.endObject();
		        json.endObject();
	        json.endObject();
        json.endObject();
    }

    @Override
    protected String getDefinitionsPrefix() {
        // Every $ref is built from this prefix, so it must match the components.schemas object
        // opened in writeDefinitions.
        return "#/components/schemas/";
    }

    /**
     * Left empty because OpenAPI 3 has no consumes list; request media types are written inside
     * the requestBody content instead.
     */
    @Override
    protected void writeConsumes(JSONWriter json, List<String> consumes) {
    }

    @Override
    protected void setResponseContentType(HttpServletResponse response) {
        response.setContentType(ContentTypes.OPEN_API_V3_JSON.mediaType());
    }

    @Override
    public boolean canTransformRequest(HttpServletRequest request) {
        // This generator answers requests that accept either the OpenAPI 3 JSON type or the
        // general OpenAPI JSON type.
        return super.isAccepted(request, ContentTypes.OPEN_API_V3_JSON.toString()) ||
                super.isAccepted(request, ContentTypes.OPEN_API_JSON.toString());
    }

    @Override
    protected void writeStatusContentEnd(JSONWriter json) {
        // Closes the two objects opened by writeStatusContentStart, which must be called first,
        // with the response schema written in between.
        json.endObject();//end "application/json"
        json.endObject();//end content
    }

    @Override
    protected void writeStatusContentStart(JSONWriter json) {
        json.propertyName("content");
        json.startObject();
        json.propertyName("application/json");
        json.startObject();
    }

    @Override
    protected void writeSecurityReferences(JSONWriter json) {
        json.propertyName("security");

        // Each scheme sits in its own requirement object, so in OpenAPI any one of them satisfies
        // the operation; the empty arrays mean no scopes are required.
        json.startArray();//securityReferences
        // a method can use multiple security references so we write them all
        json.startObject();
        json.propertyName("BasicAuth");
        json.startArray();//securityReference of a basic auth
        json.endArray();
        json.endObject();

        json.startObject();
        json.propertyName("BearerAuth");
        json.startArray();//securityReference of a bearer auth
        json.endArray();
        json.endObject();

        json.startObject(); //OAuth2
        json.propertyName("OAuth2");

        json.startArray();//securityReference of a OAuth2
        json.endArray();
        json.endObject();
        json.endArray();//securityReferences

    }

}
