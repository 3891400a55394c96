/*
 * Builds and lists the views of a relational design's diagram. createView maps tables to
 * ContainerView, views to TVView, notes to TVNote, foreign keys to TVFKRelation and type
 * substitutions to a plain TVConnector. It finds the boxes at the two ends of each line with end.
 * The list getters filter topViews by view and model type, and getTVTablesAndTVViews and getTables
 * build on them.
 */
package oracle.dbtools.crest.swingui.relational;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TVConnector;
import oracle.dbtools.crest.swingui.TVNote;
import oracle.dbtools.crest.swingui.TopView;

/**
 * A diagram of a relational design: boxes for tables and views, lines for foreign keys and
 * type substitutions, and notes.
 */
public class DPVRelational extends DesignPartView {

    public DPVRelational(RelationalDesign design) {
        super(design);
    }

    public RelationalDesign getRelationalDesign() {
        return (RelationalDesign) getDesignPart();
    }

    public TopView createTopViewFor(FKContainer container) {
        // Both overloads widen the argument to DesignObject so the general createTopViewFor
        // handles it.
        return createTopViewFor((DesignObject) container);
    }

    public TopView createTopViewFor(Note note) {
        return createTopViewFor((DesignObject) note);
    }

    @Override
    protected TopView createView(DesignObject object) {
        if (object instanceof Table) {
            return new ContainerView(this, (Table) object);
        }
        if (object instanceof TableView) {
            return new TVView(this, (TableView) object);
        }
        if (object instanceof Note) {
            return new TVNote(this, (Note) object);
        }
        if (object instanceof FKIndexAssociation) {
            FKIndexAssociation fk = (FKIndexAssociation) object;
            // Each end prefers the box the foreign key already names and falls back to the first
            // box of its object; with either end missing, no line is built and null is returned.
            ContainerView s = end(fk.getSourceTVTable(), fk.getSourceObject());
            ContainerView t = end(fk.getTargetTVTable(), fk.getTargetObject());
            return s != null && t != null ? new TVFKRelation(this, fk, s, t) : null;
        }
        if (object instanceof TypeSubstitution) {
            TypeSubstitution ts = (TypeSubstitution) object;
            // The line runs from the child container as source to its parent as target.
            ContainerView s = end(ts.getChildCV(), ts.getChildContainerObject());
            ContainerView t = end(ts.getParentCV(), ts.getParentContainerObject());
            return s != null && t != null ? new TVConnector(this, ts, s, t) : null;
        }
        return null;
    }

    /**
     * The box an end of a line is attached to: the one given when it is on this diagram, else
     * the box of the object.
     */
    private ContainerView end(ContainerView given, DesignObject object) {
        // A given box from another diagram is passed over, so a line is attached only to boxes of
        // this diagram.
        if (given != null && given.getDesignPartView() == this) {
            return given;
        }
        TopView tv = getFirstViewFor(object);
        // Null when the object has no box here or its first view is not a ContainerView.
        return tv instanceof ContainerView ? (ContainerView) tv : null;
    }

    /**
     * The boxes of tables.
     */
    public List<TopView> getTVTables() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            // The model test keeps out any ContainerView whose model is not a Table.
            if (tv instanceof ContainerView && tv.getModel() instanceof Table) {
                list.add(tv);
            }
        }
        return list;
    }

    /**
     * The boxes of views.
     */
    public List<TopView> getTVViews() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            if (tv instanceof TVView) {
                list.add(tv);
            }
        }
        return list;
    }

    public List<TopView> getTVTablesAndTVViews() {
        // getTVTables returns a new list on each call, so appending views to it changes nothing
        // else; tables come first, then views.
        List<TopView> list = getTVTables();
        list.addAll(getTVViews());
        return list;
    }

    /**
     * The tables shown.
     */
    public List<Table> getTables() {
        List<Table> list = new ArrayList<Table>();
        for (TopView tv : getTVTables()) {
            // The cast holds because getTVTables keeps only views whose model is a Table.
            list.add((Table) tv.getModel());
        }
        return list;
    }

    /**
     * Arranges the boxes of a diagram made without positions: connected tables next to each
     * other, in rows.
     */
    public void rearrangeNewDiagram() {
        rearrange(this);
    }
}
