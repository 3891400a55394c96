/*
 * Wraps a column with its storage properties and gives the column's datatype for the database of
 * the owning storage design.
 */
package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.relational.Column;

/**
 * The storage properties of a column.
 */
public class ColumnProxy extends RelationalObjectProxy {

    public ColumnProxy(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public Column getColumn() {
        // Null when the wrapped object is not a Column, including when no object is set.
        return getObject() instanceof Column ? (Column) getObject() : null;
    }

    /**
     * The column's type on the storage design's database.
     */
    public Datatype getDataType() {
        // Only objects with a domain are asked for a type, and anything else yields null.
        if (getObject() instanceof ContainedObjectWithDomain) {
            RDBMSType type = getStorageDesign().getRDBMSType();
            // When the storage design has no database type, null is passed as the type name.
            return ((ContainedObjectWithDomain) getObject()).getDataType(type == null ? null : type.getName());
        }
        return null;
    }

    @Override
    public String getObjectTypeName() {
        return "ColumnProxy"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CP"; //NOT !10n
    }
}
