/*
 * Models a view description whose scalar settings live both in private fields and in the inherited
 * property store. Each setter writes the field and also the property through
 * JDVObject.setProperty, and propsToVars copies property values back into the fields when
 * properties were set by other means. The init methods declare property order, JSON key names and
 * data types, which toJSONString reads to pick keys and formatting. getObjectForProperty supplies
 * the definition element so that it is written as a nested JSON object.
 */
package oracle.dbtools.jdv.model;

import oracle.dbtools.crest.model.PropertiesObject;

public class JDVView extends JDVObject implements JDVConstants, PropertiesObject.PropsVarsSynch {
    private String view_owner = null;
    private String view_name = null;
    private String json_column_name = null;
    private String root_table_name = null;
    private String root_table_owner = null;
    private String allow_insert = null;
    private String allow_update = null;
    private String allow_delete = null;
    private String read_only = null;
    private String json_schema = null;
    private String status = null;
    private String editionable = null;
    /**
     * Element returned for the DEFINITION property; it starts as an empty element so serialization
     * has an object to nest.
     */
    private JDVElement definition = new JDVElement();
    /**
     * This order fixes the key order of toJSONString output, so DEFINITION, added last, is written
     * after all scalar properties.
     */
    @Override
    public void initPropsList() {
        propsList.add("VIEW_OWNER");
        propsList.add("VIEW_NAME");
        propsList.add("EDITIONABLE");
        propsList.add("JSON_COLUMN_NAME");
        propsList.add("ROOT_TABLE_NAME");
        propsList.add("ROOT_TABLE_OWNER");
        propsList.add("ALLOW_INSERT");
        propsList.add("ALLOW_UPDATE");
        propsList.add("ALLOW_DELETE");
        propsList.add("READ_ONLY");
        propsList.add("STATUS");
        propsList.add("JSON_SCHEMA");
        propsList.add("DEFINITION");
    }
    /**
     * Maps upper-case property names to camelCase JSON keys before the base method runs. A
     * property left out here would be written under its lowercased name instead.
     */
    @Override
    public void initPropertyToJsonMap() {
        propToJsonMap.put("VIEW_OWNER", "viewOwner");
        propToJsonMap.put("VIEW_NAME", "viewName");
        propToJsonMap.put("EDITIONABLE", "editionable");
        propToJsonMap.put("JSON_COLUMN_NAME", "jsonColumnName");
        propToJsonMap.put("ROOT_TABLE_OWNER", "rootTableOwner");
        propToJsonMap.put("ROOT_TABLE_NAME", "rootTableName");
        propToJsonMap.put("ALLOW_INSERT", "allowInsert");
        propToJsonMap.put("ALLOW_UPDATE", "allowUpdate");
        propToJsonMap.put("ALLOW_DELETE", "allowDelete");
        propToJsonMap.put("READ_ONLY", "readOnly");
        propToJsonMap.put("STATUS", "status");
        propToJsonMap.put("DEFINITION", "definition");
        propToJsonMap.put("JSON_SCHEMA", "jsonSchema");
        super.initPropertyToJsonMap();
    }
    /**
     * These types steer both storage and output. The BOOLEAN entries let setProperty store Y/N
     * inputs as true/false, and those values are written unquoted. JSON_SCHEMA is inserted as raw
     * JSON, while VARCHAR2 values are escaped and quoted. PropertiesObject makes DEFINITION nest
     * through getObjectForProperty.
     */
    @Override
    public void initDataTypes() {
        dataTypes.put("VIEW_OWNER","VARCHAR2");
        dataTypes.put("VIEW_NAME","VARCHAR2");
        dataTypes.put("EDITIONABLE","BOOLEAN");
        dataTypes.put("JSON_COLUMN_NAME","VARCHAR2");
        dataTypes.put("ROOT_TABLE_NAME","VARCHAR2");
        dataTypes.put("ROOT_TABLE_OWNER","VARCHAR2");
        dataTypes.put("ALLOW_INSERT","BOOLEAN");
        dataTypes.put("ALLOW_UPDATE","BOOLEAN");
        dataTypes.put("ALLOW_DELETE","BOOLEAN");
        dataTypes.put("READ_ONLY","BOOLEAN");
        dataTypes.put("JSON_SCHEMA", "JSON");
        dataTypes.put("STATUS","VARCHAR2");
        dataTypes.put("DEFINITION","PropertiesObject");
    }

    /**
     * Each setter updates the field and the property together. super.setProperty still runs
     * JDVObject's BOOLEAN normalisation, so for boolean properties the two copies can differ.
     */
    public void setView_owner(String view_owner) {
        this.view_owner = view_owner;
        super.setProperty("VIEW_OWNER", view_owner );
    }

    public void setView_name(String view_name) {
        this.view_name = view_name;
        super.setProperty("VIEW_NAME", view_name );
    }

    public void setJson_column_name(String json_column_name) {
        this.json_column_name = json_column_name;
        super.setProperty("JSON_COLUMN_NAME", json_column_name );
    }

    public void setRoot_table_name(String root_table_name) {
        this.root_table_name = root_table_name;
        super.setProperty("ROOT_TABLE_NAME", root_table_name );
    }
    public void setRoot_table_owner(String root_table_owner) {
        this.root_table_owner = root_table_owner;
        super.setProperty("ROOT_TABLE_OWNER", root_table_owner );
    }
    /**
     * setAllow_insert("Y") leaves allow_insert as "Y" but stores "true" under ALLOW_INSERT,
     * because the field gets the raw argument while the property is normalised.
     */
    public void setAllow_insert(String allow_insert) {
        this.allow_insert = allow_insert;
        super.setProperty("ALLOW_INSERT", allow_insert );
    }

    public void setAllow_update(String allow_update) {
        this.allow_update = allow_update;
        super.setProperty("ALLOW_UPDATE", allow_update );
    }

    public void setAllow_delete(String allow_delete) {
        this.allow_delete = allow_delete;
        super.setProperty("ALLOW_DELETE", allow_delete );
    }

    public void setRead_only(String read_only) {
        this.read_only = read_only;
        super.setProperty("READ_ONLY", read_only );
    }
    public void setJson_schema(String json_schema) {
        this.json_schema = json_schema;
        super.setProperty("JSON_SCHEMA", json_schema );
    }

    public void setStatus(String status) {
        this.status = status;
        super.setProperty("STATUS", status );
    }
    /**
     * Getters return the fields, which reflect the last setter call or propsToVars, not
     * necessarily the current property values.
     */
    public String getView_owner() {
        return view_owner;
    }

    public String getView_name() {
        return view_name;
    }

    public String getJson_column_name() {
        return json_column_name;
    }

    public String getRoot_table_name() {
        return root_table_name;
    }
    public String getRoot_table_owner() {
        return root_table_owner;
    }

    public String getAllow_insert() {
        return allow_insert;
    }

    public String getAllow_update() {
        return allow_update;
    }

    public String getAllow_delete() {
        return allow_delete;
    }

    public String getRead_only() {
        return read_only;
    }

    public String getJson_schema() {
        return  json_schema;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Refreshes every scalar field from the property store, so afterwards the boolean fields hold
     * normalised values such as "true". The definition element is left untouched.
     */
    @Override
    public void propsToVars() {
        view_owner = getProperty("VIEW_OWNER");
        view_name = getProperty("VIEW_NAME");
        json_column_name = getProperty("JSON_COLUMN_NAME");
        root_table_name = getProperty("ROOT_TABLE_NAME");
        root_table_owner = getProperty("ROOT_TABLE_OWNER");
        allow_insert = getProperty("ALLOW_INSERT");
        allow_update = getProperty("ALLOW_UPDATE");
        allow_delete = getProperty("ALLOW_DELETE");
        read_only = getProperty("READ_ONLY");
        json_schema = getProperty("JSON_SCHEMA");
        status = getProperty("STATUS");
        editionable = getProperty("EDITIONABLE");
    }

    @Override
    public void varsToProps() {
    }
    
    /**
     * The match ignores case, so "definition" also returns the element; any other name falls back
     * to the base lookup.
     */
    @Override
    public PropertiesObject getObjectForProperty(String prop) {
        if ("DEFINITION".equalsIgnoreCase(prop)) {
            return definition;
        }
        return super.getObjectForProperty(prop);
    }
    
    public JDVElement getDefinition() {
        return definition;
    }
    /**
     * Replaces the element that toJSONString nests under DEFINITION; the property store is not
     * updated here.
     */
    public void setDefinition(JDVElement definition) {
        this.definition = definition;
    }
    public String getEditionable() {
        return editionable;
    }
    /**
     * Goes through the same BOOLEAN normalisation as the other setters, so passing "1" stores
     * "true" in the property while the field keeps "1".
     */
    public void setEditionable(String editionable) {
        this.editionable = editionable;
        super.setProperty("EDITIONABLE", editionable);
    }
    
    /**
     * Runs the base validation first and then removes the four insert, update, delete and
     * read-only properties. The matching fields keep their values until propsToVars runs again.
     */
    @Override
    public void validate() {
        super.validate();
        removeProperty("ALLOW_INSERT");
        removeProperty("ALLOW_UPDATE");
        removeProperty("ALLOW_DELETE");
        removeProperty("READ_ONLY");
    }
}
