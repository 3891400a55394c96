/*
 * Builds and lists the views of a logical design's diagram. createView picks a view by the type of
 * the model object: ContainerView for entities, TVEntityView for entity views, TVNote for notes,
 * and TVRelation for relations once both ends have boxes here. The getters filter the diagram's
 * topViews by view and model type, and getEntities builds on getTVEntities.
 */
package oracle.dbtools.crest.swingui.logical;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TVNote;
import oracle.dbtools.crest.swingui.TopView;

/**
 * A diagram of a logical design: boxes for entities and entity views, lines for relations, and
 * notes.
 */
public class DPVLogical extends DesignPartView {

    public DPVLogical(LogicalDesign design) {
        super(design);
    }

    @Override
    protected TopView createView(DesignObject object) {
        if (object instanceof Entity) {
            return new ContainerView(this, (Entity) object);
        }
        if (object instanceof EntityView) {
            return new TVEntityView(this, (EntityView) object);
        }
        if (object instanceof Note) {
            return new TVNote(this, (Note) object);
        }
        if (object instanceof Relation) {
            Relation rel = (Relation) object;
            // A relation is drawn only between boxes already on this diagram; when either end has
            // none, or its first view is not a ContainerView, the method falls through and returns
            // null.
            TopView s = getFirstViewFor(rel.getSourceEntity());
            TopView t = getFirstViewFor(rel.getTargetEntity());
            if (s instanceof ContainerView && t instanceof ContainerView) {
                return new TVRelation(this, rel, (ContainerView) s, (ContainerView) t);
            }
        }
        return null;
    }

    /**
     * The boxes of entities.
     */
    public List<TopView> getTVEntities() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            // TVEntityView is also a ContainerView, so the model test is what keeps boxes whose
            // model is not an Entity out of this list.
            if (tv instanceof ContainerView && tv.getModel() instanceof Entity) {
                list.add(tv);
            }
        }
        return list;
    }

    /**
     * The boxes of entity views.
     */
    public List<TopView> getTVViews() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            if (tv instanceof TVEntityView) {
                list.add(tv);
            }
        }
        return list;
    }

    /**
     * The entities shown.
     */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<Entity>();
        for (TopView tv : getTVEntities()) {
            // The cast holds because getTVEntities keeps only views whose model is an Entity.
            list.add((Entity) tv.getModel());
        }
        return list;
    }

    /**
     * Arranges the boxes of a diagram made without positions.
     */
    public void rearrangeNewDiagram() {
        rearrange(this);
    }
}
