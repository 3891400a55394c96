package oracle.dbtools.crest.swingui.editor.viewbuilder;

/**
 * The name of a table or view a query uses, with the schema it was qualified by, and whether it
 * names a container (a table or view) or one of its columns.
 */
public class SQLNameHelper {

    private final boolean upperCase;
    private final boolean quoted;
    /**
     * The setters turn null into "", so these are never null and getFullName can call isEmpty.
     */
    private String schema = ""; //$NON-NLS-1$
    private String tableName = ""; //$NON-NLS-1$
    private boolean container = false;

    /**
     * @param upperCase whether names given in the query without quotes stand for their upper case
     *                  form
     * @param quoted    whether the full name is written with quoted parts
     */
    public SQLNameHelper(boolean upperCase, boolean quoted) {
        // getFullName does not change case; this flag is only reported through isUpperCase.
        this.upperCase = upperCase;
        this.quoted = quoted;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema == null ? "" : schema; //$NON-NLS-1$
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName == null ? "" : tableName; //$NON-NLS-1$
    }

    public String getName() {
        return tableName;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    /**
     * SCHEMA.NAME, or the name alone when no schema is given.
     */
    public String getFullName() {
        // With quotes, schema HR and table EMP give "HR"."EMP"; without, HR.EMP. An empty schema
        // gives the name alone.
        String name = quoted ? "\"" + tableName + "\"" : tableName; //$NON-NLS-1$ //$NON-NLS-2$
        if (schema.isEmpty()) {
            return name;
        }
        return (quoted ? "\"" + schema + "\"" : schema) + "." + name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
