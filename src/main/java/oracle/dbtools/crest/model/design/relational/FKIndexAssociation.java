package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.ContainerView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.ConnectionInterface;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.KeyObject;

/**
 * A foreign key: from the columns of a local index of the child table (or view) to a primary or
 * unique key of the parent. When the parent key is not in the model, the referred table, key and
 * columns are kept by name.
 */
public class FKIndexAssociation extends DesignObject implements ConnectionInterface {

    public static final String TYPE_NAME = "FKIndexAssociation"; //NOT !10n

    private FKContainer containerWithKeyObject;
    private KeyObject keyObject;
    private Index localFKIndex;
    /**
     * These ids are kept for when the objects are not held. The getters prefer the live objects.
     */
    private String containerID;
    private String referredTableID;
    /**
     * New foreign keys start with delete rule NO ACTION, optional and transferable.
     */
    private String deleteRule = "NO ACTION";
    private boolean mandatory = false;
    private boolean transferable = true;
    private boolean oneToOne = false;
    private FKArc arc;
    private String referredTableLongName = "";
    private String referredKeyName = "";
    private String referredColumnNames = "";

    public FKIndexAssociation(DesignPart designPart) {
        super(designPart);
    }

    public FKContainer getContainerWithKeyObject() {
        return containerWithKeyObject;
    }

    public void setContainerWithKeyObject(FKContainer container) {
        this.containerWithKeyObject = container;
        // A null container leaves the previous containerID in place.
        if (container != null) {
            containerID = container.getObjectID();
        }
    }

    /**
     * The child table or view.
     */
    public FKContainer getTable() {
        return containerWithKeyObject;
    }

    /**
     * The referenced primary or unique key, or null when the parent is not resolved.
     */
    public KeyObject getRemoteIndex() {
        return keyObject;
    }

    public void setKeyObject(KeyObject keyObject) {
        this.keyObject = keyObject;
        // The stored id changes only when the key has a container, so a null key keeps the old id.
        if (keyObject != null && keyObject.getContainerWithKeyObject() != null) {
            referredTableID = keyObject.getContainerWithKeyObject().getObjectID();
        }
    }

    /**
     * The parent table or view, or null when not resolved.
     */
    public FKContainer getRemoteTable() {
        if (keyObject != null && keyObject.getContainerWithKeyObject() instanceof FKContainer) {
            return (FKContainer) keyObject.getContainerWithKeyObject();
        }
        return null;
    }

    /**
     * The local index holding the foreign key columns, made on first use.
     */
    public Index getLocalFKIndex() {
        // The index is made once. Its name is copied only at creation, so later renames of the
        // foreign key do not reach it here.
        if (localFKIndex == null) {
            localFKIndex = new Index(getDesignPart());
            localFKIndex.setDesign(getDesign());
            localFKIndex.setIndexState(Index.FOREIGN_KEY);
            localFKIndex.setFKAssociation(this);
            localFKIndex.setName(getName());
        }
        return localFKIndex;
    }

    /**
     * Adds the local index to the child and the foreign key to the relational model.
     */
    public void addToTable() {
        if (containerWithKeyObject != null) {
            containerWithKeyObject.addKey(getLocalFKIndex());
        }
        if (getDesignPart() instanceof RelationalDesign) {
            ((RelationalDesign) getDesignPart()).getFKIndexAssociationSet().add(this);
        }
    }

    /**
     * The local columns, in key order.
     */
    public FKElement[] getColumns() {
        List<FKElement> list = new ArrayList<FKElement>();
        for (Iterator it = getLocalFKIndex().getElementsCollection().iterator(); it.hasNext();) {
            // Every element of the local index must be an FKElement, or this cast throws.
            list.add((FKElement) it.next());
        }
        return list.toArray(new FKElement[list.size()]);
    }

    /**
     * Makes the given columns the local columns, paired in order with the referenced key's
     * columns.
     */
    public void swapFKColumnsWith(FKElement[] columns) {
        Index local = getLocalFKIndex();
        // Old columns are unlinked first, so none keeps an association to this key.
        for (Iterator it = local.getElementsCollection().iterator(); it.hasNext();) {
            Object col = it.next();
            if (col instanceof Column) {
                ((Column) col).removeFKAssociation(this);
            }
        }
        local.getElementsCollection().clear();
        for (int i = 0; i < columns.length; i++) {
            local.add((ContainedObject) columns[i]);
            // Columns pair by position: the i-th local column refers to the i-th key column. Extra
            // local columns, or any column while the key is unresolved, get no association.
            if (columns[i] instanceof Column && keyObject != null && i < keyObject.getElementsCollection().size()) {
                ((Column) columns[i]).addFKAssociation((FKElement) keyObject.getElement(i), this);
            }
        }
        // Mandatory is recomputed from the new columns.
        resetMandatoryUsingColumns();
    }

    /**
     * The foreign key is mandatory when none of its columns is nullable.
     */
    public void resetMandatoryUsingColumns() {
        // With no columns the key is not mandatory. One nullable column makes it optional.
        boolean mand = !getLocalFKIndex().getElementsCollection().isEmpty();
        for (Iterator it = getLocalFKIndex().getElementsCollection().iterator(); it.hasNext();) {
            if (((FKElement) it.next()).getNullsAllowed()) {
                mand = false;
            }
        }
        setMandatory(mand);
    }

    /**
     * True when a join from the same table to the referenced table over the same columns is the
     * same relation as this foreign key.
     */
    public boolean coversJoin(Join join) {
        FKContainer remote = getRemoteTable();
        // The referenced table is compared by long name, ignoring case.
        String refName = remote != null ? remote.getLongName() : getReferredTableLongName();
        if (refName == null || !refName.equalsIgnoreCase(join.getRefTableLongName())) {
            return false;
        }
        FKElement[] cols = getColumns();
        // Only a single-column foreign key can cover a join.
        return cols.length == 1 && cols[0].getName().equalsIgnoreCase(join.getColumnName());
    }

    public String getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(String deleteRule) {
        this.deleteRule = deleteRule;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isTransferable() {
        return transferable;
    }

    public boolean isOneToOne() {
        return oneToOne;
    }

    public FKArc getArc() {
        return arc;
    }

    public void setArc(FKArc arc) {
        this.arc = arc;
    }

    /**
     * The long name of the referenced table: of the remote table once resolved, else as given.
     */
    public String getReferredTableLongName() {
        // A resolved remote table wins over the stored name.
        return getRemoteTable() != null ? getRemoteTable().getLongName() : referredTableLongName;
    }

    public void setReferredTableLongName(String referredTableLongName) {
        this.referredTableLongName = referredTableLongName;
    }

    public String getReferredKeyName() {
        return referredKeyName;
    }

    public void setReferredKeyName(String referredKeyName) {
        this.referredKeyName = referredKeyName;
    }

    /**
     * The referenced columns, separated by commas: of the remote key once resolved, else as given.
     */
    public String getReferredColumnNames() {
        if (getRemoteIndex() == null) {
            return referredColumnNames;
        }
        StringBuilder sb = new StringBuilder();
        // Names follow the order of the remote key's columns.
        for (ContainedObject column : getRemoteIndex().getColumns()) {
            sb.append(sb.length() > 0 ? "," : "").append(column.getName());
        }
        return sb.toString();
    }

    /**
     * The local columns, separated by commas.
     */
    public String getColumnNames() {
        StringBuilder sb = new StringBuilder();
        for (FKElement column : getColumns()) {
            sb.append(sb.length() > 0 ? "," : "").append(column.getName());
        }
        return sb.toString();
    }

    /**
     * Makes the columns of the table with those names (separated by commas) the local columns.
     */
    public void setColumnNames(String names) {
        Index local = getLocalFKIndex();
        // The current local columns are removed first, so the new names replace them rather than
        // extend them.
        for (FKElement column : getColumns()) {
            local.remove(column);
        }
        if (names != null && containerWithKeyObject != null) {
            // For example, "A, B" gives columns A and B. Names not found in the table are skipped.
            // Null names or no container leave the index empty.
            for (String name : names.split(",")) {
                ContainedObject column = containerWithKeyObject.getElementByName(name.trim());
                if (column != null) {
                    local.add(column);
                }
            }
        }
    }

    public void setReferredColumnNames(String referredColumnNames) {
        this.referredColumnNames = referredColumnNames;
    }

    public String getContainerID() {
        // The live container's id wins over the stored one.
        return containerWithKeyObject != null ? containerWithKeyObject.getObjectID() : containerID;
    }

    public void setContainerID(String containerID) {
        this.containerID = containerID;
    }

    public String getReferredTableID() {
        FKContainer remote = getRemoteTable();
        return remote != null ? remote.getObjectID() : referredTableID;
    }

    public void setReferredTableID(String referredTableID) {
        this.referredTableID = referredTableID;
    }

    /**
     * The child, where a diagram line starts.
     */
    @Override
    public DesignObject getSourceObject() {
        return containerWithKeyObject;
    }

    /**
     * The parent, where a diagram line ends.
     */
    @Override
    public DesignObject getTargetObject() {
        return getRemoteTable();
    }

    @Override
    public List<DesignObject> getConnectedObjects() {
        List<DesignObject> list = new ArrayList<DesignObject>();
        if (getSourceObject() != null) {
            list.add(getSourceObject());
        }
        if (getTargetObject() != null) {
            list.add(getTargetObject());
        }
        return list;
    }

    /**
     * Removes the local index, unlinks the columns and takes the foreign key out of the model.
     */
    @Override
    public void remove() {
        // The key is removed from the child before the columns are unlinked and before
        // super.remove.
        if (containerWithKeyObject != null && localFKIndex != null) {
            containerWithKeyObject.removeKey(localFKIndex);
        }
        if (localFKIndex != null) {
            for (Iterator it = localFKIndex.getElementsCollection().iterator(); it.hasNext();) {
                Object col = it.next();
                if (col instanceof Column) {
                    ((Column) col).removeFKAssociation(this);
                }
            }
        }
        if (arc != null) {
            // This keeps the arc's list consistent with the back-link set by FKArc.addFkey.
            arc.getFkeys().remove(this);
        }
        super.remove();
    }

    @Override
    public boolean hasProxyToDelete() {
        return true;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "FK"; //NOT !10n
    }

    // boxes the foreign key's line is to join when its view is made (set while building a diagram)
    private ContainerView sourceTVTable;
    private ContainerView targetTVTable;

    public ContainerView getSourceTVTable() {
        return sourceTVTable;
    }

    public void setSourceTVTable(ContainerView sourceTVTable) {
        this.sourceTVTable = sourceTVTable;
    }

    public ContainerView getTargetTVTable() {
        return targetTVTable;
    }

    public void setTargetTVTable(ContainerView targetTVTable) {
        this.targetTVTable = targetTVTable;
    }

    /**
     * The line of this foreign key on the diagram, made when the diagram shows both tables.
     */
    public TopView getViewFor(DesignPartView dpv) {
        // A null diagram view gives null.
        return dpv == null ? null : dpv.createTopViewFor(this);
    }
}
