package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A key of a table, view or entity: a primary or unique key, an index or the local part of a
 * foreign key. Its elements are the columns it is made of, which belong to the container.
 */
public abstract class KeyObject extends ContainerObject {

    private ContainerWithKeyObject containerWithKeyObject;
    private String indexExpression = "";

    public KeyObject(DesignPart designPart) {
        super(designPart);
    }

    public ContainerWithKeyObject getContainerWithKeyObject() {
        return containerWithKeyObject;
    }

    public void setContainerWithKeyObject(ContainerWithKeyObject containerWithKeyObject) {
        this.containerWithKeyObject = containerWithKeyObject;
    }

    /**
     * This returns the same field as getContainerWithKeyObject.
     */
    public ContainerWithKeyObject getContainerObject() {
        return containerWithKeyObject;
    }

    public abstract boolean isPK();

    public abstract boolean isUnique();

    public abstract boolean isFK();

    public String getIndexExpression() {
        return indexExpression;
    }

    public void setIndexExpression(String indexExpression) {
        this.indexExpression = indexExpression;
    }


    public boolean hasIndexExpression() {
        // Null and "" both mean no expression. The field starts as "".
        return indexExpression != null && !indexExpression.isEmpty();
    }

    /**
     * The foreign key whose local part this key is; null for other keys.
     */
    public FKIndexAssociation getFKAssociation() {
        return null;
    }

    /**
     * The columns, in key order.
     */
    public ContainedObject[] getColumns() {
        // Columns are in the order they were added, and each appears once.
        return toTypedArray(elements);
    }

    public ContainedObject getElement(int index) {
        return elements.get(index);
    }

    /**
     * Adds a column of the container to the key. The column keeps its container.
     */
    public void add(ContainedObject column) {
        // A null column and a column already in the key are ignored, so the first position of a
        // column is kept.
        if (column != null && !elements.contains(column)) {
            elements.add(column);
        }
    }

    /**
     * Returns whether the column was in the key.
     */
    public boolean remove(ContainedObject column) {
        return elements.remove(column);
    }

    @Override
    public void addElement(ContainedObject element) {
        add(element);
    }

    /**
     * The column names, formatted for the storage design and separated by commas.
     */
    public String getColumnsAsString(StorageDesign sd) {
        StringBuilder sb = new StringBuilder();
        for (ContainedObject column : elements) {
            // Commas have no space, so columns A and B give "A,B", and a key without columns gives
            // "".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(sd != null ? column.getFormatedName(sd) : column.getName());
        }
        return sb.toString();
    }

    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public DesignPart getDesignPart() {
        // A key without a design part of its own uses the design part of its container.
        if (super.getDesignPart() == null && containerWithKeyObject != null) {
            return containerWithKeyObject.getDesignPart();
        }
        return super.getDesignPart();
    }

    @Override
    public String getLongName() {
        // The schema prefix is added only when the container has a schema object.
        if (containerWithKeyObject != null && containerWithKeyObject.getSchemaObject() != null) {
            return containerWithKeyObject.getSchema() + "." + getName();
        }
        return getName();
    }

    @Override
    public String createGlobalID() {
        // A key of a container with an id gets an id local to that container, set on the key
        // before it is returned, not a design-wide id.
        if (containerWithKeyObject != null && containerWithKeyObject.getObjectID() != null) {
            setObjectID(containerWithKeyObject.createLocalID());
            return getObjectID();
        }
        return super.createGlobalID();
    }

    @Override
    public void remove() {
        // The key leaves its container before listeners are told it was removed.
        if (containerWithKeyObject != null) {
            containerWithKeyObject.removeKey(this);
        }
        fireChange(ObjectChangeEvent.REMOVED);
    }

    @Override
    public String getStorageName() {
        // A key has the storage name of its container, and null without one.
        return containerWithKeyObject == null ? null : containerWithKeyObject.getStorageName();
    }
}
