package oracle.dbtools.crest.swingui.relational;

import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * The box of a view (a stored query) on a relational diagram.
 */
public class TVView extends ContainerView {

    /**
     * Adds nothing to ContainerView. DPVRelational.getTVViews finds view boxes by this type.
     */
    public TVView(DesignPartView dpv, TableView view) {
        super(dpv, view);
    }
}
