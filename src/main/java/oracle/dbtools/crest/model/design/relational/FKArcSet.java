/*
 * Holds the foreign key arcs of a relational model; createArc casts what the inherited
 * createElement gives for the id.
 */
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The arcs of a relational model.
 */
public class FKArcSet extends DesignObjectSet {

    public FKArcSet(RelationalDesign designPart) {
        super(designPart);
        setElementDescriptor(FKArc.class);
    }

    public FKArc createArc(String id) {
        return (FKArc) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        // Each new arc is bound to this set's design part.
        return new FKArc(getDesignPart());
    }
}
