package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;

/**
 * Writes the document describing a resource module or REST enabled object (Swagger 2.0).
 */
public interface SwaggerModelGenerator {

    /**
     * @return true when the request accepts the kind of document this generator writes
     */
    boolean canTransformRequest(HttpServletRequest request);

    /**
     * Writes the document of the module, or REST enabled object, whose base path is given.
     *
     * @param path the base path, as {@code /hr/}
     * @throws oracle.dbtools.http.errors.NotFoundException if nothing has that base path
     */
    void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException;

    /**
     * Writes the document of a module that is already loaded. The base class's handleMetadata
     * reaches it after building the module from the database rows.
     */
    void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module)
            throws JSONIOException, IOException;
}
