/*
 * Holds the relational models of a design and makes new ones, each with this set as its parent.
 * Names are Relational_ plus a counter that skips names already taken.
 */
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The relational models of a design.
 */
public class RelationalDesignSet extends DesignObjectSet {

    public RelationalDesignSet(Design design) {
        setDesign(design);
        setElementDescriptor(RelationalDesign.class);
    }

    @Override
    protected ModelObject createNewElement() {
        RelationalDesign rd = new RelationalDesign(getDesign());
        rd.setParent(this);
        return rd;
    }

    @Override
    public String getDefaultNamePrefix() {
        return "Relational_"; //NOT !10n
    }

    @Override
    protected String createName() {
        // The counter advances on every try. If count is 1 and Relational_1 exists, the loop moves
        // to Relational_2 and count ends at 3.
        String name = getDefaultNamePrefix() + count++;
        while (getByName(name) != null) {
            name = getDefaultNamePrefix() + count++;
        }
        return name;
    }
}
