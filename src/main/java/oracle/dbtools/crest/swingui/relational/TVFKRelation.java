package oracle.dbtools.crest.swingui.relational;

import java.awt.geom.Point2D;
import java.util.List;

import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TVConnector;

/**
 * The line of a foreign key, from the box of the table that has the key to the box of the
 * table it refers to.
 */
public class TVFKRelation extends TVConnector {

    public TVFKRelation(DesignPartView dpv, FKIndexAssociation fk, ContainerView source, ContainerView target) {
        // DPVRelational passes the box of the table holding the key as source and the referenced
        // table's box as target.
        super(dpv, fk, source, target);
    }

    /**
     * The points the line is drawn through, from start to end; callers may add to it. While it
     * has fewer than two points the line runs straight between the boxes.
     */
    public List<Point2D> getEdgePoints() {
        return edgePoints();
    }
}
