package oracle.dbtools.crest.imports.metadata;

import java.util.List;

import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.TableProxy;

/**
 * One database object selected for import: its schema, name and type (TABLE, VIEW, INDEX,
 * SCHEDULER_JOB, ...), or a whole schema when only a name is given. The handlers note what they
 * learn about the object in its public fields and link it to the model objects made for it.
 */
public class DBObject {

    private boolean selected;
    private String name;
    private String type;
    private String schema;

    private String typeName;
    private String typeOwner;

    private Table table;
    private TableProxy tableProxy;

    // details noted by the handlers while importing
    public boolean externalTable = false;
    public boolean partitioned = false;
    public boolean hasLOBs = false;
    public boolean isIOT = false;
    public boolean isTemporary = false;
    public String buildMode;
    /**
     * Starts as an empty string, not null. Dependencies sets it to Fact or Dimension, or leaves it
     * empty for a table that no step classified.
     */
    public String dwhType = ""; //$NON-NLS-1$
    /**
     * Stays null until a caller assigns a list. Dependencies assigns one only when the table has
     * at least one join.
     */
    public List<Join> joins;

    // index details
    public String table_owner;
    public String table_name;
    public String index_type;
    public String uniqueness;
    public boolean join_index = false;

    // database link details
    public String userName;
    public String host;

    // trigger details
    public String whenClause;
    public String baseObjectType;
    public String triggerType;
    public String event;
    public String triggerStatus;

    /**
     * A schema: every object of the schema is meant.
     */
    public DBObject(boolean selected, String schema) {
        this.selected = selected;
        this.name = schema;
        this.schema = schema;
        // A schema object also uses the schema as its name, so new DBObject(true, "HR") gives the
        // long name HR.HR.
        this.type = "SCHEMA"; //$NON-NLS-1$
    }

    /**
     * The type is kept exactly as given. Dependencies compares it with TABLE ignoring case, so any
     * casing matches there.
     */
    public DBObject(boolean selected, String name, String type, String schema) {
        this.selected = selected;
        this.name = name;
        this.type = type;
        this.schema = schema;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * schema.name, or the name alone without a schema.
     */
    public String getLongName() {
        return schema == null || schema.isEmpty() ? name : schema + "." + name; //$NON-NLS-1$
    }

    /**
     * The object type a table of objects is made of, and its owner.
     */
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setTypeOwner(String typeOwner) {
        this.typeOwner = typeOwner;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public TableProxy getTableProxy() {
        return tableProxy;
    }

    public void setTableProxy(TableProxy tableProxy) {
        this.tableProxy = tableProxy;
    }

    @Override
    public String toString() {
        // Objects print as their long name, for example S.T, or just T when there is no schema.
        return getLongName();
    }
}
