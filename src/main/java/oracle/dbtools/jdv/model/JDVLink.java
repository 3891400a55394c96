/*
 * Records one join inside a JSON-relational view: the owning view, a parent and a child table each
 * given by owner and name, the from and to columns that connect them, a join type and a key name.
 * Each value sits both in a String field and in the inherited property store. Setters write both
 * copies, and propsToVars reads all ten keys back into the fields. No property-to-JSON map is
 * overridden here, so this class adds no JSON names of its own.
 */
package oracle.dbtools.jdv.model;

import oracle.dbtools.crest.model.PropertiesObject;

public class JDVLink extends JDVObject implements JDVConstants, PropertiesObject.PropsVarsSynch {

    private String view_owner = null;
    private String view_name = null;
    private String parent_table_owner = null;
    private String parent_table_name = null;
    private String child_table_owner = null;
    private String child_table_name = null;
    private String from_column = null;
    private String to_column = null;
    private String join_type = null;
    private String key_name = null;

    @Override
    public void initPropsList() {
        // Ten keys, each written by the setter of the matching field; their spellings must stay
        // identical to those used in the setters and in propsToVars.
        propsList.add("VIEW_OWNER");
        propsList.add("VIEW_NAME");
        propsList.add("PARENT_TABLE_OWNER");
        propsList.add("PARENT_TABLE_NAME");
        propsList.add("CHILD_TABLE_OWNER");
        propsList.add("CHILD_TABLE_NAME");
        propsList.add("FROM_COLUMN");
        propsList.add("TO_COLUMN");
        propsList.add("JOIN_TYPE");
        propsList.add("KEY_NAME");
    }

    @Override
    public void initDataTypes() {
        dataTypes.put("VIEW_OWNER", "VARCHAR2");
        dataTypes.put("VIEW_NAME", "VARCHAR2");
        dataTypes.put("PARENT_TABLE_OWNER", "VARCHAR2");
        dataTypes.put("PARENT_TABLE_NAME", "VARCHAR2");
        dataTypes.put("CHILD_TABLE_OWNER", "VARCHAR2");
        dataTypes.put("CHILD_TABLE_NAME", "VARCHAR2");
        dataTypes.put("FROM_COLUMN", "VARCHAR2");
        dataTypes.put("TO_COLUMN", "VARCHAR2");
        dataTypes.put("JOIN_TYPE", "VARCHAR2");
        // KEY_NAME is the only NVARCHAR2 key and the rest are VARCHAR2; values are held as Java
        // strings either way.
        dataTypes.put("KEY_NAME", "NVARCHAR2");
    }


    /**
     * Each setter stores its field and mirrors the value into the property store under the key
     * from initPropsList, keeping the getter and getProperty in step.
     */
    public void setView_owner(String view_owner) {
        this.view_owner = view_owner;
        super.setProperty("VIEW_OWNER", view_owner);
    }

    public void setView_name(String view_name) {
        this.view_name = view_name;
        super.setProperty("VIEW_NAME", view_name);
    }

    public void setParent_table_owner(String parent_table_owner) {
        this.parent_table_owner = parent_table_owner;
        super.setProperty("PARENT_TABLE_OWNER", parent_table_owner);
    }

    public void setParent_table_name(String parent_table_name) {
        this.parent_table_name = parent_table_name;
        super.setProperty("PARENT_TABLE_NAME", parent_table_name);
    }

    public void setChild_table_owner(String child_table_owner) {
        this.child_table_owner = child_table_owner;
        super.setProperty("CHILD_TABLE_OWNER", child_table_owner);
    }

    public void setChild_table_name(String child_table_name) {
        this.child_table_name = child_table_name;
        super.setProperty("CHILD_TABLE_NAME", child_table_name);
    }

    public void setFrom_column(String from_column) {
        this.from_column = from_column;
        super.setProperty("FROM_COLUMN", from_column);
    }

    public void setTo_column(String to_column) {
        this.to_column = to_column;
        super.setProperty("TO_COLUMN", to_column);
    }

    public void setJoin_type(String join_type) {
        this.join_type = join_type;
        super.setProperty("JOIN_TYPE", join_type);
    }

    public void setKey_name(String key_name) {
        this.key_name = key_name;
        super.setProperty("KEY_NAME", key_name);
    }

    public String getView_owner() {
        return view_owner;
    }

    public String getView_name() {
        return view_name;
    }

    public String getParent_table_owner() {
        return parent_table_owner;
    }

    public String getParent_table_name() {
        return parent_table_name;
    }

    public String getChild_table_owner() {
        return child_table_owner;
    }

    public String getChild_table_name() {
        return child_table_name;
    }

    public String getFrom_column() {
        return from_column;
    }

    public String getTo_column() {
        return to_column;
    }

    public String getJoin_type() {
        return join_type;
    }

    public String getKey_name() {
        return key_name;
    }

    @Override
    public void	propsToVars() {

        // Covers all ten keys from initPropsList, so after properties are loaded into the store
        // every getter reflects them.
        view_owner = getProperty("VIEW_OWNER");
        view_name = getProperty("VIEW_NAME");
        parent_table_owner = getProperty("PARENT_TABLE_OWNER");
        parent_table_name = getProperty("PARENT_TABLE_NAME");
        child_table_owner = getProperty("CHILD_TABLE_OWNER");
        child_table_name = getProperty("CHILD_TABLE_NAME");
        from_column = getProperty("FROM_COLUMN");
        to_column = getProperty("TO_COLUMN");
        join_type = getProperty("JOIN_TYPE");
        key_name = getProperty("KEY_NAME");
    }

    /**
     * Empty because each setter already updates the property store when the field changes.
     */
    @Override
    public void	varsToProps() {

    }
}
