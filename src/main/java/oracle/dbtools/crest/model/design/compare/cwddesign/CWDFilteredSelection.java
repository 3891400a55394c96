/*
 * Gives CWD design comparison nodes the same filtered-children view. setFilter rebuilds
 * filterChilds from the children whose own status or descendants match the CWDFilter list, and the
 * overrides choose that list or childs depending on whether a filter is active. setFilter rebuilds
 * only this level's list and does not descend into nested nodes, so each nested node needs its own
 * setFilter call.
 */
package oracle.dbtools.crest.model.design.compare.cwddesign;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;
import oracle.dbtools.crest.model.ModelObject;

public class CWDFilteredSelection extends CompareCWDDesigns {
    private CWDFilter filter;
    private List filterChilds = new ArrayList();
    // A filter list containing this status shows all children unfiltered
    private static Integer NO_FILTER_STATUS = Integer.valueOf(-1);

    public CWDFilteredSelection(String name) {
        super(name);
    }

    public CWDFilteredSelection(ModelIDObject object) {
        super(object);
    }

    public CWDFilteredSelection(String name, CWDFilter filter) {
        super(name);
        this.filter = filter;
    }

    @Override
    public int getNumberOfChildren() {
        // With no filter, or a list containing -1, the full childs list is counted, so isLeaf is
        // true only when nothing would be displayed.
        if (this.filter == null || this.filter.getFilterList().contains(NO_FILTER_STATUS)) {
            return this.childs.size();
        }
        return this.filterChilds.size();
    }

    @Override
    public ModelObject getChild(int index) {
        // This must match getNumberOfChildren: while a filter is active, index 0 is the first kept
        // child; otherwise it is the first child.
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
                // Returns -1 both when the child was filtered out and when nothing passed, so
                // callers cannot tell the two apart.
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

    public void setFilter(CWDFilter filter) {
        // A fresh list is made on each call, so passing null drops every previous match and
        // restores the unfiltered view.
        this.filterChilds = new ArrayList();
        this.filter = filter;
        if (filter != null)
            for (int i = 0; i < this.childs.size(); i++) {
                ModelIdObjectSelection object = this.childs.get(i);
                if (object.isFiltered(filter.getFilterList()) || object.hasFilteredChilds(filter.getFilterList())) {
                    this.filterChilds.add(object);
                }
            }
    }
}
