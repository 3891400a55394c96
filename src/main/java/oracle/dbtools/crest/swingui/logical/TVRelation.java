package oracle.dbtools.crest.swingui.logical;

import java.util.Collection;

import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TVConnector;

/**
 * The line of a relation between two entities of a logical diagram.
 */
public class TVRelation extends TVConnector {

    public TVRelation(DesignPartView dpv, Relation relation, ContainerView source, ContainerView target) {
        super(dpv, relation, source, target);
    }

    /**
     * The attributes of the relation itself, shown in its middle label.
     */
    public Collection getRelationshipAttributes() {
        // Throws ClassCastException if the model is not a Relation.
        return ((Relation) getModel()).getRelationshipAttributes();
    }
}
