/*
 * Keeps the relational model's foreign keys and finds those whose resolved parent is a given table
 * or view.
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The foreign keys of a relational model.
 */
public class FKIndexAssociationSet extends DesignObjectSet {

    public FKIndexAssociationSet(RelationalDesign designPart) {
        super(designPart);
        setElementDescriptor(FKIndexAssociation.class);
    }

    /**
     * The foreign keys that refer to the table or view.
     */
    public List<FKIndexAssociation> getAssociationsWith(FKContainer container) {
        List<FKIndexAssociation> list = new ArrayList<FKIndexAssociation>();
        for (Iterator it = iterator(); it.hasNext();) {
            FKIndexAssociation fk = (FKIndexAssociation) it.next();
            // Compared by identity, and a foreign key whose parent is known only by name has a
            // null remote table, so it matches only when container is null.
            if (fk.getRemoteTable() == container) {
                list.add(fk);
            }
        }
        return list;
    }
}
