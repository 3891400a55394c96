/*
 * Mutable holder for one specification module: public descriptive fields, a key-sorted template
 * map, a primary-key parameter list and a sanitized payload prefix. The collection getters return
 * the live instances, so edits made through them change this module.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

/**
 * <p>
 *     Module Class representing the properties of a Specification Module.
 * </p>
 *
 */
public class Module {
    public String name;
    public String prefix;
    public Integer items;
    public String status;
    public String comments;
    public Boolean isProtected;
    public String jsonSchema;
    public Integer id;
    public Boolean isAutoREST = false;
    public boolean isDuality = false;
    public Boolean isExecute = false;
    private String payloadPrefix;

    public Map<String, Template> getTemplates() {
        return templates;
    }

    public void setTemplates(Map<String, Template> newTemplates) {
        this.templates = newTemplates;
    }

    public List<Parameter> getPrimaryKyes() {
        return primaryKeys;
    }

    /**
     * Derives an identifier from a path-like name: "/hr/emp.v1/" becomes "_hr_emp.v1_", then
     * "_hr_empv1_", then loses one underscore at each end to give "hr_empv1". A lone "_" is kept,
     * an empty result becomes "PAYLOAD", and a null name throws NullPointerException.
     */
    public void setPayloadPrefix(String name) {
        name = name.replace("/", "_");
        name = name.replace(".", "");
        name = (name.startsWith("_") && name.length() > 1)  ? name.substring(1) : name;
        name = (name.endsWith("_") && name.length() > 1) ? name.substring(0, name.length() - 1) : name;
        if (name.length() == 0) {
            name = "PAYLOAD";
        }
        payloadPrefix = name;
    }

    public String getPayloadPrefix() {
        return payloadPrefix;
    }

    Map<String, Template> templates = new TreeMap<>();
    List<Parameter> primaryKeys = new ArrayList<>();
}
