/*
 * Serves the OpenAPI document of one module or enabled object, named by the path after
 * open-api-catalog. The path is normalized to a base path with a slash at each end, and one of the
 * two injected generators is chosen from what the request accepts. The chosen generator then
 * writes the document.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The OpenAPI document of a resource module or REST enabled object of the schema, by its base
 * path: {@code open-api-catalog/hr/}. The document is OpenAPI 3.0, or Swagger 2.0 when the request
 * accepts only that.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogServlet extends HttpServlet {

    @Inject
    SwaggerCatalogServlet(OpenAPIModelGenerator openAPI, SwaggerModelGenerator swagger, PathTemplates pathTemplates) {
        this.openAPI = openAPI;
        this.swagger = swagger;
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String path = pathTemplates.matchedTemplate(request).parameters().get("path");
        // Normalizes the path to a base path: hr becomes /hr/, hr/ stays /hr/, and a missing path
        // becomes /.
        String basePath = "/" + (path == null ? "" : path);
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        // Swagger 2.0 is used only when the OpenAPI generator can't handle the request and the
        // Swagger generator can; in every other case, including when neither can, OpenAPI is used.
        SwaggerModelGenerator generator = !openAPI.canTransformRequest(request) && swagger.canTransformRequest(request)
                ? swagger : openAPI;
        // The generator writes the whole response for this base path.
        generator.handleMetadata(request, response, basePath);
    }

    private final OpenAPIModelGenerator openAPI;
    private final PathTemplates pathTemplates;
    private final SwaggerModelGenerator swagger;

    private static final long serialVersionUID = 6208233093520426541L;
}
