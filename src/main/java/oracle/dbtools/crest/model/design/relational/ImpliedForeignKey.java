/*
 * Wraps a Join and shows it through foreign-key accessors, reading each value from the join on
 * every call; the name joins both table names, without schema, around the local column.
 */
package oracle.dbtools.crest.model.design.relational;

/**
 * A join shown as a foreign key that the database does not declare.
 */
public class ImpliedForeignKey {

    private final Join join;

    public ImpliedForeignKey(Join join) {
        this.join = join;
    }

    /**
     * table_column_refTable, for example EMP_DEPTNO_DEPT.
     */
    public String getName() {
        return baseName(join.getTableLongName()) + "_" + join.getColumnName() + "_" + baseName(join.getRefTableLongName());
    }

    private static String baseName(String longName) {
        // For "HR.EMP" the last dot is at 2, giving "EMP"; a name with no dot comes back as it
        // stands.
        int pos = longName.lastIndexOf('.');
        return pos < 0 ? longName : longName.substring(pos + 1);
    }

    public String getLocalColumnName() {
        return join.getColumnName();
    }

    public String getReferredColumnName() {
        return join.getRefColumnName();
    }

    public String getReferredTableLongName() {
        return join.getRefTableLongName();
    }

    public String getFormattedDiscoverySource() {
        return join.getFormattedDiscoverySource();
    }
}
