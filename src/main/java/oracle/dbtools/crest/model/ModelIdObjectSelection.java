package oracle.dbtools.crest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a selection tree over model objects (as used by compare and engineering): the
 * object it stands for (or just a name, for folder nodes), whether it is selected, its compare
 * status and its child nodes. Selecting a node selects its children.
 */
public class ModelIdObjectSelection extends ModelObject {

    /** The object is the same on both sides. */
    public static final int STATUS_EQUAL = 0;
    /** The object differs between the sides. */
    public static final int STATUS_MODIFIED = 1;
    /** The object is only on the source side. */
    public static final int STATUS_NEW = 2;
    /** The object is only on the target side. */
    public static final int STATUS_DELETED = 3;

    protected ModelIDObject object;
    /**
     * Children are kept in the order they were added.
     */
    protected List<ModelIdObjectSelection> childs = new ArrayList<ModelIdObjectSelection>();
    /**
     * New nodes start selected.
     */
    protected boolean selected = true;
    protected int status = STATUS_EQUAL;

    public ModelIdObjectSelection(ModelIDObject object) {
        this.object = object;
        if (object != null) {
            setName(object.getName());
        }
    }

    public ModelIdObjectSelection(String name) {
        setName(name);
    }

    public ModelIDObject getObject() {
        return object;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Selects or clears the node and the children it shows.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        propagateSelection();
    }

    protected void propagateSelection() {
        for (ModelIdObjectSelection child : childs) {
            // setSelected on each child recurses, so the whole subtree takes the same value.
            child.setSelected(selected);
        }
    }

    public void addChild(ModelIdObjectSelection child) {
        childs.add(child);
        // The child keeps its own selection, so a cleared parent can hold a selected child.
        child.setParent(this);
    }

    public List<ModelIdObjectSelection> getChilds() {
        return childs;
    }

    /**
     * Whether the node's status is one of the statuses (Integers) of the filter.
     */
    public boolean isFiltered(List filter) {
        // The filter must hold Integers. A null filter matches nothing.
        return filter != null && filter.contains(Integer.valueOf(status));
    }

    /**
     * Whether some node below this one passes the filter.
     */
    public boolean hasFilteredChilds(List filter) {
        // Depth first, stopping at the first match anywhere below.
        for (ModelIdObjectSelection child : childs) {
            if (child.isFiltered(filter) || child.hasFilteredChilds(filter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNumberOfChildren() {
        return childs.size();
    }

    @Override
    public ModelObject getChild(int index) {
        return childs.get(index);
    }

    @Override
    public boolean isLeaf() {
        return childs.isEmpty();
    }
}
