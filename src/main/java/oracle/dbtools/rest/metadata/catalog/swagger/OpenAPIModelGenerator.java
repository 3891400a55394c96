package oracle.dbtools.rest.metadata.catalog.swagger;

/**
 * Writes the document describing a resource module or REST enabled object (OpenAPI 3.0).
 */
public interface OpenAPIModelGenerator extends SwaggerModelGenerator {
}
