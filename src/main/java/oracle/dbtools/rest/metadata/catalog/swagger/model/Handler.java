package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A handler of a template as the OpenAPI document describes it: its method, source and
 * parameters by bind name.
 */
public class Handler {
    public int id;
    public String method;
    public String source;
    public String sourceType;
    public String comments;
    public String mimesAllowed;
    /**
     * Insertion order is kept, so copies and toString list parameters in the order they were
     * added.
     */
    public Map<String, Parameter> parameters = new LinkedHashMap<>();

    /**
     * A copy whose parameters are copies.
     */
    public Handler deepCopy() {
        Handler copy = new Handler();
        copy.id = this.id;
        copy.method = this.method;
        copy.source = this.source;
        copy.sourceType = this.sourceType;
        copy.comments = this.comments;
        copy.mimesAllowed = this.mimesAllowed;
        for (Map.Entry<String, Parameter> parameter : this.parameters.entrySet()) {
            // Iterating in order keeps the copy's parameter order; a null parameter value throws
            // NullPointerException here.
            copy.parameters.put(parameter.getKey(), parameter.getValue().deepCopy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "method: " + method + " sourceType: " + sourceType + " parameters: " + parameters.values();
    }
}
