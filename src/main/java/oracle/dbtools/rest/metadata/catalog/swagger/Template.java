package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * A template of a module as the OpenAPI document describes it: its URI template and its handlers.
 */
public class Template {
    public String uriTemplate;
    public int priority;
    public String etagType;
    public String etagQuery;
    public String comments;
    public Boolean isProtected = false;
    public List<Handler> handlers = new ArrayList<>();

    /**
     * A copy whose handlers are copies, so that changing the copy leaves this template unchanged.
     */
    public Template deepCopy() {
        Template copy = new Template();
        copy.uriTemplate = this.uriTemplate;
        copy.priority = this.priority;
        copy.etagType = this.etagType;
        copy.etagQuery = this.etagQuery;
        copy.comments = this.comments;
        // Boolean and String values are immutable, so sharing the reference is enough.
        copy.isProtected = this.isProtected;
        for (Handler handler : this.handlers) {
            // Each handler is copied through its own deepCopy, so the copy's list and handlers can
            // change without touching this template's.
            copy.handlers.add(handler.deepCopy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "uriTemplate: " + uriTemplate + " handlers: " + handlers;
    }
}
