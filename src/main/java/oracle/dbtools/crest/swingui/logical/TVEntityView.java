package oracle.dbtools.crest.swingui.logical;

import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * The box of an entity view on a logical diagram.
 */
public class TVEntityView extends ContainerView {

    /**
     * Adds nothing to ContainerView. DPVLogical.getTVViews tells entity views from entities by
     * this type.
     */
    public TVEntityView(DesignPartView dpv, EntityView view) {
        super(dpv, view);
    }
}
