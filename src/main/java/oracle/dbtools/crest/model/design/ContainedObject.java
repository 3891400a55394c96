package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ObjectChangeEvent;

/**
 * An object held by a container, such as a column of a table or an attribute of an entity. Its
 * id is local: the container's id, '#', and an id of its own.
 */
public abstract class ContainedObject extends DesignObject {

    private ContainerObject container;
    private boolean deprecated = false;

    public ContainedObject(DesignPart designPart) {
        super(designPart);
    }

    public ContainerObject getContainer() {
        return container;
    }

    public void setContainer(ContainerObject container) {
        this.container = container;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * A value is required: the object is not nullable.
     */
    public abstract boolean isMandatory();

    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public DesignPart getDesignPart() {
        // With no design part of its own, the object takes its container's.
        if (super.getDesignPart() == null && container != null) {
            return container.getDesignPart();
        }
        return super.getDesignPart();
    }

    /**
     * container.name
     */
    @Override
    public String getLongName() {
        if (container != null) {
            // A column C in a container whose long name is T gives "T.C".
            return container.getLongName() + "." + getName();
        }
        return getName();
    }

    /**
     * The position in the container, from 0; -1 when it has none.
     */
    public int getPosition() {
        return container == null ? -1 : container.getIndexOf(this);
    }

    @Override
    public String createGlobalID() {
        // A local id needs a container that has an id; otherwise the object gets a global id.
        if (container != null && container.getObjectID() != null) {
            setObjectID(container.createLocalID());
            return getObjectID();
        }
        return super.createGlobalID();
    }

    @Override
    public void remove() {
        // The object leaves the container before REMOVED fires, so the container no longer holds
        // it when listeners are told.
        if (container != null) {
            container.removeElement(this);
        }
        fireChange(ObjectChangeEvent.REMOVED);
    }

    @Override
    public String getStorageName() {
        // The object has no storage name of its own, only its container's; it is null without a
        // container.
        return container == null ? null : container.getStorageName();
    }
}
