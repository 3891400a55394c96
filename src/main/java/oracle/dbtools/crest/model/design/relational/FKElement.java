package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A column of a table or view, as a foreign key sees it: its id, name, data type, nullability
 * and key membership come from ContainedObjectWithDomain.
 */
public abstract class FKElement extends ContainedObjectWithDomain {

    public FKElement(DesignPart designPart) {
        // Column extends this, so foreign key code handles columns through one type.
        super(designPart);
    }
}
