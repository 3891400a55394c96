package oracle.dbtools.crest.swingui.relational;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;

/**
 * A subview of a relational design: a diagram of some of its tables and views.
 */
public class DPVRelationalSubView extends DPVRelational {

    /**
     * Behaves as DPVRelational; only the type differs.
     */
    public DPVRelationalSubView(RelationalDesign design) {
        super(design);
    }
}
