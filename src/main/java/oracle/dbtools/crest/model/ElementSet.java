package oracle.dbtools.crest.model;

import java.util.Iterator;

/**
 * An ordered collection of model objects that can be kept sorted by name.
 */
public interface ElementSet {

    int size();

    /**
     * Returns elements in set order.
     */
    Iterator iterator();

    Object[] toArray();

    /**
     * False while the elements must keep their order, for example during loading.
     */
    boolean canSort();

    /**
     * Reorders in place. Meant for when canSort returns true.
     */
    void sort();
}
