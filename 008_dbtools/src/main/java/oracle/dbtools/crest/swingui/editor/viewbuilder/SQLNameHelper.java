package oracle.dbtools.crest.swingui.editor.viewbuilder;

/**
 * The name of a table or view a view's query uses, with the schema it was qualified by.
 */
public class SQLNameHelper {

    private final String schema;
    private final String name;

    public SQLNameHelper(String schema, String name) {
        this.schema = schema == null ? "" : schema; //$NON-NLS-1$
        this.name = name == null ? "" : name; //$NON-NLS-1$
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * SCHEMA.NAME, or the name alone when no schema is given.
     */
    public String getFullName() {
        return schema.isEmpty() ? name : schema + "." + name; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
