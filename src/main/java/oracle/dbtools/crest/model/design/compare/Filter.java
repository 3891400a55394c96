package oracle.dbtools.crest.model.design.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * The statuses (ModelIdObjectSelection.STATUS_*, as Integers) a compare tree shows; -1 shows
 * every node.
 */
public class Filter {

    private final List<Integer> filterList = new ArrayList<Integer>();

    public void addFilter(Integer status) {
        // Null is ignored and duplicates are kept out, so each status appears once.
        if (status != null && !filterList.contains(status)) {
            filterList.add(status);
        }
    }

    public List<Integer> getFilterList() {
        // The live list is returned, so changes made through it change the filter.
        return filterList;
    }
}
