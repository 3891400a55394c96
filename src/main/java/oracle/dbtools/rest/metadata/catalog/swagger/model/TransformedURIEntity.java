package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A URI template transformed for an OpenAPI document: the paths it gives, the first without its
 * optional parameters, and its URI parameters.
 */
public class TransformedURIEntity {

    public List<SwaggerURIParameter> getParameters() {
        return parameters;
    }

    public List<String> getURIs() {
        return uris;
    }

    /**
     * Both lists are created once and the getters return them directly, so callers fill them in
     * place and they are never null.
     */
    private final List<SwaggerURIParameter> parameters = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();
}
