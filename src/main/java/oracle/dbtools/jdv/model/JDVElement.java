/*
 * Models one node of a JSON-relational view description: either a table (including a nested table)
 * or one of its columns, told apart by OBJECT_TYPE. Each value is kept twice, in a String field
 * and in the inherited property store under an upper-case key. Each setter writes both copies,
 * propsToVars copies store values back into fields, and the init methods declare each key's order,
 * SQL type name and JSON name. Child nodes live in a lazily created elements list, exposed under
 * the collection name "elements" so generic loaders can create and attach JDVElement children.
 * Lookup helpers search only the direct children, and clearRedundantProperties prunes store
 * entries by object type.
 */
package oracle.dbtools.jdv.model;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.design.relational.Table;

/**
 * Implementing PropertiesObject.PropsVarsSynch routes field and property copying through
 * propsToVars and varsToProps below.
 */
public class JDVElement extends JDVObject implements JDVConstants, PropertiesObject.PropsVarsSynch {

    private String view_owner = null;
    private String view_name = null;
    private String table_owner = null;
    private String table_name = null;
    private String allow_insert = null;
    private String allow_update = null;
    private String allow_delete = null;
    private String read_only = null;
    private String has_flex_col = null;
    private String root_table = null;
    private String table_number = null;
    private String parent_table_number = null;
    private String relationship = null;
    private String column_name = null;
    private String data_type = null;
    private String length = null;
    private String json_key_name = null;
    private String is_flex_col = null;
    private String primary_key_pos = null;
    private String etag_pos = null;
    private String linkType = null;
    private String pkColumns = null;
    private String pkName = null;
    private String fkColumns = null;
    private String fkName = null;
    private String other_fkColumns = null;
    private String other_fkName = null;
    /**
     * Defaults to "table", so a new element counts as a table until setObjectType or propsToVars
     * replaces the value; "column" is the other value that clearRedundantProperties tests for.
     */
    private String objectType = "table"; // table | column
    private String nested = null;
    private String unnested = null;
    private String check = null;
    private String nestedKey = null;


    /**
     * Stays null until getElements first runs, which puts an empty ArrayList in its place;
     * setElements can put null back, and the next getElements call then creates a fresh list.
     */
    private List<JDVElement> elements = null;

    /**
     * Collection name shared by getCollectionDescriptors, createObjectForCollection and addObject;
     * the latter two compare it ignoring case, so "ELEMENTS" matches too.
     */
    static final String ELEMENTS = "elements";

    /* if objectType = table, element is a table or a nested table */

    @Override
    public void initPropsList() {

        // Keys are upper-case forms of the field names, and the setters write under exactly these
        // strings, so renaming a key here means renaming it in its setter and in propsToVars as
        // well.
        propsList.add("OBJECT_TYPE");
        propsList.add("VIEW_OWNER");
        propsList.add("VIEW_NAME");
        propsList.add("TABLE_OWNER");
        propsList.add("TABLE_NAME");
        propsList.add("COLUMN_NAME");
        propsList.add("ALLOW_INSERT");
        propsList.add("ALLOW_UPDATE");
        propsList.add("ALLOW_DELETE");
        propsList.add("READ_ONLY");
        propsList.add("HAS_FLEX_COL");
        propsList.add("ROOT_TABLE");
        propsList.add("TABLE_NUMBER");
        propsList.add("PARENT_TABLE_NUMBER");
        propsList.add("RELATIONSHIP");
        propsList.add("DATA_TYPE");
        propsList.add("LENGTH");
        propsList.add("JSON_KEY_NAME");
        propsList.add("IS_FLEX_COL");
        propsList.add("PRIMARY_KEY_POS");
        propsList.add("ETAG_POS");
        propsList.add("LINKTYPE");
        propsList.add("PKCOLUMNS");
        propsList.add("PKNAME");
        propsList.add("FKCOLUMNS");
        propsList.add("FKNAME");
        propsList.add("OTHER_FKCOLUMNS");
        propsList.add("OTHER_FKNAME");
        propsList.add("NESTED");
        propsList.add("UNNESTED");
        propsList.add("NESTEDKEY");
        propsList.add("CHECK");

    }

    @Override
    public void initDataTypes() {

        // Maps keys to Oracle SQL type names only; BOOLEAN and NUMBER keys still hold strings, for
        // example setCheck stores "true" or "false" and TABLE_NUMBER holds text such as "2".
        dataTypes.put("OBJECT_TYPE", "VARCHAR2");
        dataTypes.put("VIEW_OWNER", "VARCHAR2");
        dataTypes.put("VIEW_NAME", "VARCHAR2");
        dataTypes.put("TABLE_OWNER", "VARCHAR2");
        dataTypes.put("TABLE_NAME", "VARCHAR2");
        dataTypes.put("ALLOW_INSERT", "BOOLEAN");
        dataTypes.put("ALLOW_UPDATE", "BOOLEAN");
        dataTypes.put("ALLOW_DELETE", "BOOLEAN");
        dataTypes.put("READ_ONLY", "BOOLEAN");
        dataTypes.put("HAS_FLEX_COL", "BOOLEAN");
        dataTypes.put("ROOT_TABLE", "BOOLEAN");
        dataTypes.put("TABLE_NUMBER", "NUMBER");
        dataTypes.put("PARENT_TABLE_NUMBER", "NUMBER");
        dataTypes.put("RELATIONSHIP", "VARCHAR2");
        dataTypes.put("COLUMN_NAME", "VARCHAR2");
        dataTypes.put("DATA_TYPE", "VARCHAR2");
        dataTypes.put("LENGTH", "NUMBER");
        dataTypes.put("JSON_KEY_NAME", "NVARCHAR2");
        dataTypes.put("IS_FLEX_COL", "BOOLEAN");
        dataTypes.put("PRIMARY_KEY_POS", "NUMBER");
        dataTypes.put("ETAG_POS", "NUMBER");

        dataTypes.put("LINKTYPE", "VARCHAR2");
        dataTypes.put("PKCOLUMNS", "VARCHAR2");
        dataTypes.put("PKNAME", "VARCHAR2");
        dataTypes.put("FKCOLUMNS", "VARCHAR2");
        dataTypes.put("FKNAME", "VARCHAR2");
        dataTypes.put("OTHER_FKCOLUMNS", "VARCHAR2");
        dataTypes.put("OTHER_FKNAME", "VARCHAR2");
        dataTypes.put("NESTED", "BOOLEAN");
        dataTypes.put("NESTEDKEY", "VARCHAR2");
        dataTypes.put("CHECK", "BOOLEAN");
    }

    @Override
    public void initPropertyToJsonMap() {

        // Gives each property key the camel-case name it takes in JSON, e.g. PARENT_TABLE_NUMBER
        // becomes parentTableNumber.
        propToJsonMap.put("OBJECT_TYPE", "objectType");
        propToJsonMap.put("VIEW_OWNER", "viewOwner");
        propToJsonMap.put("VIEW_NAME", "viewName");
        propToJsonMap.put("TABLE_OWNER", "tableOwner");
        propToJsonMap.put("TABLE_NAME", "tableName");
        propToJsonMap.put("ALLOW_INSERT", "allowInsert");
        propToJsonMap.put("ALLOW_UPDATE", "allowUpdate");
        propToJsonMap.put("ALLOW_DELETE", "allowDelete");
        propToJsonMap.put("READ_ONLY", "readOnly");
        propToJsonMap.put("HAS_FLEX_COL", "hasFlexCol");
        propToJsonMap.put("ROOT_TABLE", "rootTable");
        propToJsonMap.put("TABLE_NUMBER", "tableNumber");
        propToJsonMap.put("PARENT_TABLE_NUMBER", "parentTableNumber");
        propToJsonMap.put("RELATIONSHIP", "relationship");
        propToJsonMap.put("COLUMN_NAME", "columnName");
        propToJsonMap.put("DATA_TYPE", "dataType");
        propToJsonMap.put("LENGTH", "length");
        propToJsonMap.put("JSON_KEY_NAME", "jsonKeyName");
        propToJsonMap.put("IS_FLEX_COL", "isFlexCol");
        propToJsonMap.put("PRIMARY_KEY_POS", "primaryKeyPos");
        propToJsonMap.put("ETAG_POS", "etagPos");
        propToJsonMap.put("LINKTYPE", "linkType");
        propToJsonMap.put("PKCOLUMNS", "pkColumns");
        propToJsonMap.put("PKNAME", "pkName");
        propToJsonMap.put("FKCOLUMNS", "fkColumns");
        propToJsonMap.put("FKNAME", "fkName");
        propToJsonMap.put("OTHER_FKCOLUMNS", "otherFkColumns");
        propToJsonMap.put("OTHER_FKNAME", "otherFkName");
        propToJsonMap.put("NESTED", "nested");
        propToJsonMap.put("NESTEDKEY", "nestedKey");
        propToJsonMap.put("CHECK", "check");

        // Runs after this class's own entries are added, so the superclass contributes its keys
        // last.
        super.initPropertyToJsonMap();

     }


    /**
     * Every setter follows one pattern: store the value in its field, then write the same value to
     * the property store under its initPropsList key, so the getter and getProperty agree without
     * a varsToProps pass.
     */
    public void setView_owner(String view_owner) {
        this.view_owner = view_owner;
        super.setProperty("VIEW_OWNER", view_owner);
    }

    public void setView_name(String view_name) {
        this.view_name = view_name;
        super.setProperty("VIEW_NAME", view_name);
    }

    public void setTable_owner(String table_owner) {
        this.table_owner = table_owner;
        super.setProperty("TABLE_OWNER", table_owner);
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
        super.setProperty("TABLE_NAME", table_name);
    }

    public void setAllow_insert(String allow_insert) {
        this.allow_insert = allow_insert;
        super.setProperty("ALLOW_INSERT", allow_insert);
    }

    public void setAllow_update(String allow_update) {
        this.allow_update = allow_update;
        super.setProperty("ALLOW_UPDATE", allow_update);
    }

    public void setAllow_delete(String allow_delete) {
        this.allow_delete = allow_delete;
        super.setProperty("ALLOW_DELETE", allow_delete);
    }

    public void setRead_only(String read_only) {
        this.read_only = read_only;
        super.setProperty("READ_ONLY", read_only);
    }

    public void setHas_flex_col(String has_flex_col) {
        this.has_flex_col = has_flex_col;
        super.setProperty("HAS_FLEX_COL", has_flex_col);
    }

    public void setRoot_table(String root_table) {
        this.root_table = root_table;
        super.setProperty("ROOT_TABLE", root_table);
    }

    public void setTable_number(String table_number) {
        this.table_number = table_number;
        super.setProperty("TABLE_NUMBER", table_number);
    }

    public void setParent_table_number(String parent_table_number) {
        this.parent_table_number = parent_table_number;
        super.setProperty("PARENT_TABLE_NUMBER", parent_table_number);
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
        super.setProperty("RELATIONSHIP", relationship);
    }

    public String getView_owner() {
        return view_owner;
    }

    public String getView_name() {
        return view_name;
    }

    public String getTable_owner() {
        return table_owner;
    }

    public String getTable_name() {
        return table_name;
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

    public String getHas_flex_col() {
        return has_flex_col;
    }

    public String getRoot_table() {
        return root_table;
    }

    public String getTable_number() {
        return table_number;
    }

    public String getParent_table_number() {
        return parent_table_number;
    }

    public String getRelationship() {
        return relationship;
    }

    @Override
    public void	propsToVars() {

        // Covers the keys from OBJECT_TYPE through ETAG_POS; the link, key, nesting and check
        // fields change only through their setters. objectType may end up null here, and isTable
        // rereads the store in that case.
        objectType = getProperty("OBJECT_TYPE");
        view_owner = getProperty("VIEW_OWNER");
        view_name = getProperty("VIEW_NAME");
        table_owner = getProperty("TABLE_OWNER");
        table_name = getProperty("TABLE_NAME");
        allow_insert = getProperty("ALLOW_INSERT");
        allow_update = getProperty("ALLOW_UPDATE");
        allow_delete = getProperty("ALLOW_DELETE");
        read_only = getProperty("READ_ONLY");
        has_flex_col = getProperty("HAS_FLEX_COL");
        root_table = getProperty("ROOT_TABLE");
        table_number = getProperty("TABLE_NUMBER");
        parent_table_number = getProperty("PARENT_TABLE_NUMBER");
        relationship = getProperty("RELATIONSHIP");
        column_name = getProperty("COLUMN_NAME");
        data_type = getProperty("DATA_TYPE");
        length = getProperty("LENGTH");
        json_key_name = getProperty("JSON_KEY_NAME");
        is_flex_col = getProperty("IS_FLEX_COL");
        primary_key_pos = getProperty("PRIMARY_KEY_POS");
        etag_pos = getProperty("ETAG_POS");
    }

    /**
     * Left empty because every setter already writes its value into the property store, so there
     * is nothing to copy back.
     */
    @Override
    public void	varsToProps() {

    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
        super.setProperty("COLUMN_NAME", column_name);
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
        super.setProperty("DATA_TYPE", data_type);
    }

    public void setLength(String length) {
        this.length = length;
        super.setProperty("LENGTH", length);
    }

    public void setJson_key_name(String json_key_name) {
        this.json_key_name = json_key_name;
        super.setProperty("JSON_KEY_NAME", json_key_name);
    }

    public void setIs_flex_col(String is_flex_col) {
        this.is_flex_col = is_flex_col;
        super.setProperty("IS_FLEX_COL", is_flex_col);
    }

    public void setPrimary_key_pos(String primary_key_pos) {
        this.primary_key_pos = primary_key_pos;
        super.setProperty("PRIMARY_KEY_POS", primary_key_pos);
    }

    public void setEtag_pos(String etag_pos) {
        this.etag_pos = etag_pos;
        super.setProperty("ETAG_POS", etag_pos);
    }

    public String getColumn_name() {
        return column_name;
    }

    public String getData_type() {
        return data_type;
    }

    public String getLength() {
        return length;
    }

    public String getJson_key_name() {
        return json_key_name;
    }

    public String getIs_flex_col() {
        return is_flex_col;
    }

    public String getPrimary_key_pos() {
        return primary_key_pos;
    }

    public String getEtag_pos() {
        return etag_pos;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
        super.setProperty("LINKTYPE", linkType);
    }

    public void setPkColumns(String pkColumns) {
        this.pkColumns = pkColumns;
        super.setProperty("PKCOLUMNS", pkColumns);
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
        super.setProperty("PKNAME", pkName);
    }

    public void setFkColumns(String fkColumns) {
        this.fkColumns = fkColumns;
        super.setProperty("FKCOLUMNS", fkColumns);
    }

    public void setFkName(String fkName) {
        this.fkName = fkName;
        super.setProperty("FKNAME", fkName);
    }

    /**
     * Writes OTHER_FKCOLUMNS, so one element can carry a second set of foreign key columns and
     * name beside FKCOLUMNS and FKNAME.
     */
    public void setOther_FkColumns(String fkColumns) {
        this.other_fkColumns = fkColumns;
        super.setProperty("OTHER_FKCOLUMNS", fkColumns);
    }

    public void setOther_FkName(String fkName) {
        this.other_fkName = fkName;
        super.setProperty("OTHER_FKNAME", fkName);
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
        super.setProperty("OBJECT_TYPE", objectType);
    }

    public void setNested(String nested) {
        this.nested = nested;
        super.setProperty("NESTED", nested);
    }

    /**
     * Writes the UNNESTED key from initPropsList; although the parameter is named nested, only the
     * unnested field is set.
     */
    public void setUnnested(String nested) {
        this.unnested = nested;
        super.setProperty("UNNESTED", nested);
    }

    public void setNestedKey(String nestedKey) {
        this.nestedKey = nestedKey;
        super.setProperty("NESTEDKEY", nestedKey);
    }

    public String getLinkType() {
        return this.linkType;
    }

    public String getPkColumns() {
        return this.pkColumns;
    }

    public String getPkName() {
        return this.pkName;
    }

    public String getFkColumns() {
        return this.fkColumns;
    }

    public String getFkName() {
        return this.fkName;
    }

    public String getOther_FkColumns() {
        return this.other_fkColumns;
    }

    public String getOther_FkName() {
        return this.other_fkName;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public String getUnnested() {
        return this.unnested;
    }

    public String getNested() {
        return this.nested;
    }

    public String getNestedKey() {
        return this.nestedKey;
    }

    /**
     * Creates the list on first use, so callers and the collection descriptor never receive null,
     * and anything added through the returned list stays on this element.
     */
    public List<JDVElement> getElements() {
        if(elements == null)
            elements = new ArrayList<JDVElement>();
        return elements;
    }

    public void setElements(List<JDVElement> elements) {
        this.elements = elements;
    }


    @Override
    public List<CollectionDescriptor> getCollectionDescriptors() {
        // Describes the single child collection; the supplier calls getElements at read time, so
        // it sees the current list even if setElements has since replaced it.
        List<CollectionDescriptor> list = new ArrayList<CollectionDescriptor>();
        CollectionDescriptor cd;
        cd = new CollectionDescriptor();
        cd.name = ELEMENTS;
        cd.coll = () -> getElements();
        list.add(cd);

        return list;
    }

    @Override
    public PropertiesObject createObjectForCollection(String collName) {
        // A null or unmatched name falls through to the superclass, so only "elements" (any case)
        // yields a new JDVElement here.
        if(collName != null) {
            if(ELEMENTS.equalsIgnoreCase(collName)) {
                return new JDVElement();
            }
        }
        return super.createObjectForCollection(collName);
    }

    @Override
    public void addObject(String collName, PropertiesObject obj) {

        if(collName != null) {
            // Both the name and the object type must match; any other pair, including a null name,
            // is passed to the superclass.
            if(ELEMENTS.equalsIgnoreCase(collName) && obj instanceof JDVElement) {
                getElements().add((JDVElement)obj);
                return;
            }

        }

        super.addObject(collName, obj);
    }

    public boolean isTable() {
        // Fills objectType from the store when it is null, for instance after setObjectType(null).
        // The comparison ignores case, so "TABLE" also counts as a table.
        if(objectType == null) {
            objectType = this.getProperty("OBJECT_TYPE");
        }
        return "table".equalsIgnoreCase(objectType);
    }

    public String getLongName() {
        // Joins parts with dots: owner HR and table EMP give "HR.EMP" for a table, and with column
        // ID give "HR.EMP.ID" for a column; a null part is concatenated as "null".
        if (this.isTable()) {
            return this.getTable_owner() + "." + this.getTable_name();
        } else {
            return this.getTable_owner() + "." + this.getTable_name() + "." + this.getColumn_name();
        }
    }

    /**
     * Design-model table linked to this element; it is not in the property lists, so neither the
     * property store nor propsToVars touches it.
     */
    private Table table= null;

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table= table;
    }

    public JDVElement getTableWithNumber(String number) {
        // Searches only direct children, not their own elements, and returns the first table whose
        // TABLE_NUMBER string equals number: "2" matches "2" but not "02". Returns null when no
        // child matches.
        for (JDVElement el: getElements()) {
            if (el.isTable() && el.getTable_number().equals(number)) {
                return el;
            }
        }
        return null;
    }


    /* returns column with primary_key_pos = 1 */
    public JDVElement getFirstPKColumn() {
        // Matches the text "1" exactly, so a position stored as "01" is not found; table children
        // are skipped, and only direct children are searched.
        for (JDVElement el: getElements()) {
            if (!el.isTable() && "1".equals(el.getPrimary_key_pos())) {
                return el;
            }
        }
        return null;
    }

    public void clearRedundantProperties() {
        // Reads OBJECT_TYPE from the store rather than the field, so the test follows the stored
        // value even if the field was never synchronized.
        String val = getProperty("OBJECT_TYPE");
        if ("column".equalsIgnoreCase(val)) {
            // CHECK must be set before ETAG_POS is removed below: it records "true" when the
            // column has an etag position and "false" otherwise, and computed after the removal it
            // would always be "false".
            setCheck(String.valueOf(getProperty("ETAG_POS") != null));
            // Columns drop these table-level keys; only store entries are removed here, and the
            // matching fields keep their values.
            removeProperty("TABLE_OWNER");
            removeProperty("TABLE_NAME");
            removeProperty("ALLOW_INSERT");
            removeProperty("ALLOW_DELETE");
            removeProperty("ETAG_POS");
        }
        /* remove unnecessary properties */

        removeProperty("VIEW_OWNER");
        // Removed from every element, tables and columns alike, while a table keeps its
        // TABLE_OWNER and TABLE_NAME.
        removeProperty("VIEW_NAME");
        removeProperty("TABLE_NUMBER");
        removeProperty("PARENT_TABLE_NUMBER");
        removeProperty("LENGTH");
        removeProperty("ROOT_TABLE");
        removeProperty("READ_ONLY");
    }

    @Override
    public void validate() {
        // Adds no checks of its own, so validation is whatever the superclass performs.
        super.validate( );

    }

    public String getCheck() { return check; }

    public void setCheck(String check ) {
        this.check = check;
        super.setProperty( "CHECK", check);
    }
}
