/*
 * Lets a compare-tree selection node hide children with a filter of status values. setFilter
 * builds a second list holding only the children that pass, and the overrides for count, lookup,
 * index and selection propagation read either that list or the full childs list. A filter is
 * active when it is non-null and its list lacks -1; otherwise every child shows. Only setFilter
 * fills the filtered list, so a filter given to the constructor hides all children until setFilter
 * is called.
 */
package oracle.dbtools.crest.model.design.compare;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;
import oracle.dbtools.crest.model.ModelObject;

public class FilteredSelection extends CompareObjectSelection {
    private Filter filter;
    /**
     * Holds the children that passed the last setFilter call, in childs order; while a filter is
     * active, indexes from getChild and getIndexForChild refer to this list.
     */
    private List filterChilds = new ArrayList();
    // A filter list containing this status shows all children unfiltered
    private static Integer NO_FILTER_STATUS = Integer.valueOf(-1);

    public FilteredSelection(ModelIDObject object) {
        super(object);
    }

    public FilteredSelection(String name) {
        super(name);
    }

    public FilteredSelection(String name, Filter filter) {
        super(name);
        this.filter = filter;
    }

    @Override
    public int getNumberOfChildren() {
        if (this.filter == null || this.filter.getFilterList().contains(NO_FILTER_STATUS)) {
            return this.childs.size();
        }
        return this.filterChilds.size();
    }

    @Override
    public ModelObject getChild(int index) {
        // The filtered list is also used when childs is empty, so an empty node returns null
        // instead of throwing. For example, with 2 of 5 children kept, getChild(1) returns the
        // second kept child.
        if ((this.filter != null && !this.filter.getFilterList().contains(NO_FILTER_STATUS)) || this.childs.size() <= 0) {
            if (this.filterChilds.size() > 0) {
                return (ModelObject)this.filterChilds.get(index);
            }
            return null;
        }
        return this.childs.get(index);
    }

    @Override
    public Object getChildPlain(int index) {
        return getChild(index);
    }

    @Override
    public int getIndexForChild(ModelObject child) {
        if ((this.filter != null && !this.filter.getFilterList().contains(NO_FILTER_STATUS)) || this.childs.size() <= 0) {
            if (this.filterChilds.size() > 0) {
                return this.filterChilds.indexOf(child);
            }
            return -1;
        }
        return this.childs.indexOf(child);
    }

    @Override
    public int getIndexForChild(Object child) {
        if ((this.filter != null && !this.filter.getFilterList().contains(NO_FILTER_STATUS)) || this.childs.size() <= 0) {
            if (this.filterChilds.size() > 0) {
                return this.filterChilds.indexOf(child);
            }
            return -1;
        }
        return this.childs.indexOf(child);
    }

    @Override
    public boolean isLeaf() {
        return (getNumberOfChildren() == 0);
    }

    public void setFilter(Filter filter) {
        // The list is replaced rather than cleared, so a null filter leaves the node showing all
        // children with no stale entries.
        this.filterChilds = new ArrayList();
        this.filter = filter;
        if (filter != null)
            for (int i = 0; i < this.childs.size(); i++) {
                ModelIdObjectSelection object = this.childs.get(i);
                // A child stays visible if it matches itself or has a matching descendant, so
                // parents of matches remain reachable in the tree.
                if (object.isFiltered(filter.getFilterList()) || object.hasFilteredChilds(filter.getFilterList())) {
                    this.filterChilds.add(object);
                }
                // Nested selections rebuild their own lists with the same filter, including
                // name-only grouping nodes.
                if (object instanceof FilteredSelection) {
                    ((FilteredSelection)object).setFilter(filter);
                }
            }
    }

    @Override
    protected void propagateSelection() {
        Iterator it = null;
        // Only visible children receive the selection. Children hidden by the filter keep their
        // previous selected state, and an active filter with no matches changes nothing.
        if (this.filter == null || this.filter.getFilterList().contains(NO_FILTER_STATUS)) {
            it = this.childs.iterator();
        } else if (this.filterChilds.size() > 0) {
            it = this.filterChilds.iterator();
        }
        if (it != null) {
            while (it.hasNext()) {
                ModelIdObjectSelection selob = (ModelIdObjectSelection)it.next();
                selob.setSelected(this.selected);
            }
        }
    }
}
