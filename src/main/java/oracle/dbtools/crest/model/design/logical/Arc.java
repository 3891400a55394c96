/*
 * Groups relations of one entity into an arc. addRelation ignores null and relations already
 * present. For each new relation it points the relation back at this arc, so the list and each
 * relation's arc stay in step.
 */
package oracle.dbtools.crest.model.design.logical;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * An arc over relations of one entity: exactly one of them applies.
 */
public class Arc extends DesignObject {

    private final List<Relation> relations = new ArrayList<Relation>();
    private Entity entity;

    public Arc(DesignPart designPart) {
        super(designPart);
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Returns the live list; adding through it does not set the relation's arc the way addRelation
     * does.
     */
    public List<Relation> getRelations() {
        return relations;
    }

    public void addRelation(Relation relation) {
        // contains uses the relation's equals, so a relation added twice is listed once and setArc
        // runs only on the first add.
        if (relation != null && !relations.contains(relation)) {
            relations.add(relation);
            relation.setArc(this);
        }
    }

    @Override
    public String getObjectTypeName() {
        return "Arc"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "ARC"; //NOT !10n
    }
}
