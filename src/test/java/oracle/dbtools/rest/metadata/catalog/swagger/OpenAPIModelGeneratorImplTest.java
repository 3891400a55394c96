package oracle.dbtools.rest.metadata.catalog.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The OpenAPI 3 document of a resource module, written from the module's model as the catalog
 * reads it from the database's metadata views.
 */
class OpenAPIModelGeneratorImplTest {

    private static Handler handler(String method, String sourceType, String source) {
        Handler handler = new Handler();
        handler.method = method;
        handler.sourceType = sourceType;
        handler.source = source;
        return handler;
    }

    private static Template template(String uriTemplate, Handler handler) {
        Template template = new Template();
        template.uriTemplate = uriTemplate;
        template.handlers.add(handler);
        return template;
    }

    @Test
    void moduleDocumentedWithItsServerPathsAndParameters() throws Exception {
        Module module = new Module();
        module.name = "hr.employees";
        module.prefix = "/hr/";
        module.setPayloadPrefix(module.prefix);
        module.getTemplates().put("employees/", template("employees/", handler("GET", "json/collection", "select * from emp")));
        module.getTemplates().put("employees/:id", template("employees/:id", handler("GET", "json/item",
            "select * from emp where empno = :id")));
        SwaggerModelGenerator generator = new OpenAPIModelGeneratorImpl(new ResourceModulePatterns(new RoutePatternsProvider()),
            new JSONStreamsProvider(), false);
        HttpTester.Response document = LocalWebApplication.serve(null, new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                generator.writeJSONSwagger(req, resp, module);
            }
        }, LocalWebApplication.request("GET", "/ords/hr/open-api-catalog/hr/"));
        JsonNode openAPI = new ObjectMapper().readTree(document.getContent());
        assertEquals("3.0.0", openAPI.get("openapi").asText());
        assertEquals("http://localhost/ords/hr/hr/", openAPI.at("/servers/0/url").asText());
        assertEquals(List.of("/employees/", "/employees/{id}"), Iterables.asList(openAPI.get("paths")::fieldNames));
        assertEquals("Retrieve records from hr.employees", openAPI.at("/paths/~1employees~1/get/description").asText());
        JsonNode id = openAPI.at("/paths/~1employees~1{id}/get/parameters/0");
        assertEquals("id", id.get("name").asText());
        assertEquals("path", id.get("in").asText());
        assertTrue(id.get("required").asBoolean());
    }
}
