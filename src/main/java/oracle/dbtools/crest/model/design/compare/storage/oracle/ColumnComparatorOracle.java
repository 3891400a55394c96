package oracle.dbtools.crest.model.design.compare.storage.oracle;

import oracle.dbtools.crest.model.design.compare.ColumnComparator;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;

/**
 * Compares two columns and, as physical properties, the state of their NOT NULL constraints on
 * an Oracle database.
 */
public class ColumnComparatorOracle extends ColumnComparator {

    /**
     * These strings are the property keys used in the compare, so changing one changes the key.
     */
    public static final String NOT_NULL_CONSTRAINT_NAME = "Not Null Constraint Name (physical)"; //$NON-NLS-1$
    public static final String NOT_NULL_ENABLE = "Not Null Enable"; //$NON-NLS-1$
    public static final String NOT_NULL_VALIDATE = "Not Null Validate"; //$NON-NLS-1$
    public static final String NOT_NULL_DEFERRABLE = "Not Null Deferrable"; //$NON-NLS-1$
    public static final String NOT_NULL_INITIALLY = "Not Null Initially"; //$NON-NLS-1$

    /**
     * Compares the columns and the storage properties of their proxies (either may be null).
     */
    public void compare(Column left, Column right, ColumnProxyOracle leftProxy, ColumnProxyOracle rightProxy) {
        compare(left, right);
        // The physical properties are compared only when both columns and both proxies exist. A
        // column on one side only gets the column compare alone.
        if (left != null && right != null && leftProxy != null && rightProxy != null) {
            // The constraint name comes from the columns, and the other four values come from the
            // proxies.
            addPhysical(NOT_NULL_CONSTRAINT_NAME, left.getNotNullConstraintName(), right.getNotNullConstraintName());
            addPhysical(NOT_NULL_ENABLE, leftProxy.getNncEnable(), rightProxy.getNncEnable());
            addPhysical(NOT_NULL_VALIDATE, leftProxy.getNncValidate(), rightProxy.getNncValidate());
            addPhysical(NOT_NULL_DEFERRABLE, leftProxy.getNncDeferrable(), rightProxy.getNncDeferrable());
            addPhysical(NOT_NULL_INITIALLY, leftProxy.getNncInitially(), rightProxy.getNncInitially());
        }
    }
}
