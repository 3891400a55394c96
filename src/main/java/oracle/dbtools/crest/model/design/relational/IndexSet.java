package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * A set of indexes; it describes the elements of the model's index placeholder set.
 */
public class IndexSet extends DesignObjectSet {

    public IndexSet(RelationalDesign designPart) {
        // Elements are described as Index, the same type GlobalIndexSet uses.
        super(designPart);
        setElementDescriptor(Index.class);
    }
}
