package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;

/**
 * The storage properties of a table or view.
 */
public class TableProxy extends RelationalObjectProxy {

    private StorageObjectCollection triggers;

    public TableProxy(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public RDBMSType getRDBMSType() {
        // Requires a storage design; there is no null check here.
        return getStorageDesign().getRDBMSType();
    }

    /**
     * The proxy of the table's column with that name, or null.
     */
    public ColumnProxy getColumnProxyByName(String name) {
        DesignObject obj = getObject();
        // Only container objects have columns to look up, so other objects give null.
        if (obj instanceof ContainerObject) {
            ContainedObject column = ((ContainerObject) obj).getElementByName(name);
            if (column != null) {
                // Assumes the column proxy set holds ColumnProxy objects; anything else fails the
                // cast.
                return (ColumnProxy) getStorageDesign().getColumnProxySet().getProxy(column);
            }
        }
        return null;
    }

    /**
     * The proxy of the table's column with that id, or null.
     */
    public ColumnProxy getColumnProxy(String columnId) {
        return (ColumnProxy) getStorageDesign().getColumnProxySet().getProxy(columnId);
    }

    /**
     * The object (a user) the table's schema is implemented by; null when not known.
     */
    public Object getSchemaImplementingObject() {
        return null;
    }

    /**
     * The triggers defined on the table.
     */
    public StorageObjectCollection getTriggers() {
        if (triggers == null) {
            // Made once, on first use. With the base getTriggerSet the collection has no design
            // set, so it can't make triggers.
            triggers = new StorageObjectCollection(getTriggerSet());
            // This proxy is the parent the set method links new triggers to.
            triggers.setParent(this);
        }
        return triggers;
    }

    /**
     * The storage design set the table's triggers belong to.
     */
    protected StorageObjectSet getTriggerSet() {
        return null;
    }

    @Override
    public String getObjectTypeName() {
        return "TableProxy"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TP"; //NOT !10n
    }
}
