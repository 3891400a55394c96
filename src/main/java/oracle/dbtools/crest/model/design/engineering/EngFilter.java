/*
 * Holds a list of integer statuses that an object's status is tested against. pass returns true
 * when any stored value equals getStatus(), so an empty list passes nothing. getFilterList returns
 * the live list, so callers that add to it change later pass results.
 */
package oracle.dbtools.crest.model.design.engineering;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.ModelIdObjectSelection;

public class EngFilter {
    public static Integer STATE_NEW_FILTER = Integer.valueOf(2);
    public static Integer STATE_DELETED_FILTER = Integer.valueOf(3);
    public static Integer STATE_MODIFIED_FILTER = Integer.valueOf(1);
    public static Integer NO_FILTER = Integer.valueOf(-1);

    private List filteredList = new ArrayList();

    public void addFilter(Integer filter) {
        this.filteredList.add(filter);
    }

    public List getFilterList() {
        return this.filteredList;
    }

    public boolean pass(ModelIdObjectSelection object) {
        Iterator it = this.filteredList.iterator();
        while (it.hasNext()) {
            Integer filter = (Integer)it.next();
            // The first match ends the scan, so duplicate entries do no harm.
            if (filter.intValue() == object.getStatus())
                return true;
        }
        return false;
    }

    public void clearFilters() {
        this.filteredList.clear();
    }
}
