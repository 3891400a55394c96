package oracle.dbtools.crest.model.design.compare;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g.ComparerDDLGeneratorOraclev10g;
import oracle.dbtools.crest.model.design.compare.ddl.oracle.v10g.ComparerDropDDLGeneratorOraclev10g;
import oracle.dbtools.crest.model.design.engineering.EngPropertyHolder;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.ProxySet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectSet;

/**
 * A node of a compare tree: an object of the source side, the node of the matching target
 * object (its correspondent), the properties that differ and the status (new, deleted,
 * modified, equal). The selected new and modified nodes are what DDL is generated for, the
 * selected deleted ones what is dropped.
 */
public class CompareObjectSelection<T extends ModelIDObject> extends ModelIdObjectSelection {

    /**
     * The node of the matching target object. getTargetTableName falls back to this node itself
     * when it is null.
     */
    private CompareObjectSelection<T> correspondentNode;
    private PropertiesComparator propertiesComparator;
    /**
     * The two lists are filled in the same walk and cleared together. Both are null until the
     * first getListOfDDLObjects call, which is why ddlDropObjects calls it first.
     */
    private List<CompareObjectSelection> ddlObjects;
    private List<CompareObjectSelection> dropObjects;

    public CompareObjectSelection(T object) {
        super(object);
    }

    public CompareObjectSelection(String name) {
        super(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getObject() {
        // The cast is unchecked, so an object of another type fails only where the caller uses it
        // as T.
        return (T) object;
    }

    /**
     * The parent node (null at the root).
     */
    @Override
    public CompareObjectSelection getParent() {
        Object p = super.getParent();
        // A parent of another selection class counts as no parent. This is what ends the walk in
        // getTableNode.
        return p instanceof CompareObjectSelection ? (CompareObjectSelection) p : null;
    }

    public CompareObjectSelection<T> getCorrespondentNode() {
        return correspondentNode;
    }

    public void setCorrespondentNode(CompareObjectSelection<T> correspondentNode) {
        this.correspondentNode = correspondentNode;
    }

    public PropertiesComparator getPropertiesComparator() {
        return propertiesComparator;
    }

    public void setPropertiesComparator(PropertiesComparator propertiesComparator) {
        this.propertiesComparator = propertiesComparator;
    }

    /**
     * Whether the object is only on the source side, so it is to be created.
     */
    public boolean canBeCreate() {
        return status == STATUS_NEW;
    }

    public boolean isModified() {
        return status == STATUS_MODIFIED;
    }

    /**
     * The nearest node above (or this node) whose object is a table, view or other container.
     */
    public CompareObjectSelection getTableNode() {
        CompareObjectSelection node = this;
        // Stops at the first container. Returns null when no ancestor up to the root holds a
        // ContainerObject.
        while (node != null && !(node.getObject() instanceof ContainerObject)) {
            node = node.getParent();
        }
        return node;
    }

    /**
     * The value chosen for a differing property: the source value when the property is
     * selected, the target value otherwise; null when the property does not differ.
     */
    public Object getChoosedPropertyValue(String name) {
        if (propertiesComparator == null) {
            return null;
        }
        EngPropertyHolder ph = propertiesComparator.getProperty(name);
        if (ph == null) {
            return null;
        }
        // A selected holder means the source (left) side was chosen.
        return ph.isSelected() ? ph.getLeftValue() : ph.getRightValue();
    }

    /**
     * The storage properties (proxy) of the object in its design's storage design, or null.
     */
    public Object getProxy() {
        // Null unless the object is a design object in a relational design that has a storage
        // design.
        if (!(object instanceof DesignObject)) {
            return null;
        }
        DesignPart part = ((DesignObject) object).getDesignPart();
        if (!(part instanceof RelationalDesign)) {
            return null;
        }
        StorageDesign sd = ((RelationalDesign) part).getStorageDesign();
        if (sd == null) {
            return null;
        }
        // Column proxies are searched before table proxies, and the first non-null proxy wins. A
        // set that is not a ProxySet is skipped.
        for (StorageObjectSet set : new StorageObjectSet[] {sd.getColumnProxySet(), sd.getTableProxySet()}) {
            if (set instanceof ProxySet) {
                Object proxy = ((ProxySet) set).getProxy((DesignObject) object);
                if (proxy != null) {
                    return proxy;
                }
            }
        }
        return null;
    }

    // ---- what DDL is generated for -------------------------------------------------------------

    /**
     * The selected nodes whose objects are new or modified, parents before children; computed
     * once until removeDDLObjects.
     */
    public List getListOfDDLObjects() {
        // The cached lists are returned even if selections in the tree changed since, until
        // removeDDLObjects clears them.
        if (ddlObjects == null) {
            ddlObjects = new ArrayList<CompareObjectSelection>();
            dropObjects = new ArrayList<CompareObjectSelection>();
            collect(this);
        }
        return ddlObjects;
    }

    /**
     * Depth-first, so a parent is listed before its children. The node passed in is never listed
     * itself, only its descendants.
     */
    private void collect(ModelIdObjectSelection node) {
        for (ModelIdObjectSelection child : node.getChilds()) {
            // Unselected nodes and nodes without an object are not listed, but their children can
            // still be.
            if (child instanceof CompareObjectSelection && child.isSelected() && child.getObject() != null) {
                if (child.getStatus() == STATUS_NEW || child.getStatus() == STATUS_MODIFIED) {
                    ddlObjects.add((CompareObjectSelection) child);
                } else if (child.getStatus() == STATUS_DELETED) {
                    dropObjects.add((CompareObjectSelection) child);
                }
            }
            // Children of a new or deleted node are not visited, so such a subtree yields only its
            // top node. Equal and modified nodes are descended into.
            if (child.getStatus() != STATUS_NEW && child.getStatus() != STATUS_DELETED) {
                collect(child);
            }
        }
    }

    /**
     * The selected nodes whose objects are only on the target side, to be dropped.
     */
    public Iterator ddlDropObjects() {
        // Fills both lists if they are still null.
        getListOfDDLObjects();
        return dropObjects.iterator();
    }

    /**
     * The generator of the DDL of the new and changed objects (getListOfDDLObjects).
     */
    public DDLGenerator getDDLGenerator() {
        // Each call returns a new generator.
        return new ComparerDDLGeneratorOraclev10g();
    }

    /**
     * The generator of the DDL that drops the objects of ddlDropObjects.
     */
    public DDLGenerator getDDLDropGenerator() {
        return new ComparerDropDDLGeneratorOraclev10g();
    }

    /**
     * Forgets the lists of DDL objects, so they are computed again.
     */
    public void removeDDLObjects() {
        ddlObjects = null;
        dropObjects = null;
    }
}
