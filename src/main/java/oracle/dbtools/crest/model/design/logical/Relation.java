package oracle.dbtools.crest.model.design.logical;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.ConnectionInterface;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A relationship between two entities: cardinality and optionality of each end, whether it
 * identifies the target, and the names of its roles.
 */
public class Relation extends DesignObject implements ConnectionInterface {

    /** Notations of logical diagrams, as DesignPartView.getNotation gives them. */
    public static final int NOTATION_BACHMAN = 0;
    public static final int NOTATION_BARKER = 1;
    public static final int NOTATION_INFORMATION_ENGINEERING = 2;
    private Entity sourceEntity;
    private Entity targetEntity;
    /**
     * Defaults make a new relation one to many, optional at both ends, non-identifying and
     * transferable.
     */
    private Cardinality sourceCardinality = Cardinality.ONE;
    private Cardinality targetCardinality = Cardinality.MANY;
    private boolean optionalSource = true;
    private boolean optionalTarget = true;
    private boolean identifying = false;
    private boolean transferable = true;
    private String nameOnSource = "";
    private String nameOnTarget = "";
    private Arc arc;
    private Role dominantRole = Role.NONE;
    /**
     * Final and returned as is by getRelationshipAttributes, so callers change this list in place.
     */
    private final List<Attribute> relationshipAttributes = new ArrayList<Attribute>();

    public Relation(DesignPart designPart) {
        super(designPart);
    }

    public Entity getSourceEntity() {
        return sourceEntity;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public Cardinality getSourceCardinality() {
        return sourceCardinality;
    }

    public Cardinality getTargetCardinality() {
        return targetCardinality;
    }

    public boolean isOptionalSource() {
        return optionalSource;
    }

    public boolean isOptionalTarget() {
        return optionalTarget;
    }

    public boolean isIdentifying() {
        return identifying;
    }

    public boolean isTransferable() {
        return transferable;
    }

    public String getNameOnSource() {
        return nameOnSource;
    }

    public String getNameOnTarget() {
        return nameOnTarget;
    }

    public Arc getArc() {
        return arc;
    }

    public void setArc(Arc arc) {
        this.arc = arc;
    }

    public Role getDominantRole() {
        return dominantRole;
    }

    /**
     * The number of instances at one end: one or many.
     */
    public enum Cardinality {
        /**
         * toString gives "1" or "*", not the constant name.
         */
        ONE("1"), MANY("*"); //NOT !10n

        private final String text;

        Cardinality(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The end that dominates a one to one relation: the source, the target or none.
     */
    public static class Role {

        /**
         * The constructor is private, so these three are the only instances and can be compared
         * with ==.
         */
        public static final Role NONE = new Role("None"); //NOT !10n
        public static final Role SOURCE = new Role("Source"); //NOT !10n
        public static final Role TARGET = new Role("Target"); //NOT !10n

        private final String name;

        private Role(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * An end of the relation as its FK attributes see it: the entity that gets them and whether
     * the relation is optional there.
     */
    public class Connection {

        private final Entity entity;
        private final boolean optional;

        public Connection(Entity entity, boolean optional) {
            this.entity = entity;
            this.optional = optional;
        }

        public Relation getRelation() {
            // Connection is an inner class, so each instance is tied to the relation that created
            // it.
            return Relation.this;
        }

        public Entity getEntity() {
            return entity;
        }

        public boolean isOptional() {
            return optional;
        }
    }

    /**
     * True when the relation belongs to an arc.
     */
    public boolean inArc() {
        return arc != null;
    }

    @Override
    public DesignObject getSourceObject() {
        return sourceEntity;
    }

    @Override
    public DesignObject getTargetObject() {
        return targetEntity;
    }

    @Override
    public List<DesignObject> getConnectedObjects() {
        List<DesignObject> list = new ArrayList<DesignObject>();
        // Both ends or none: a relation missing either entity reports no connected objects.
        if (sourceEntity != null && targetEntity != null) {
            list.add(sourceEntity);
            list.add(targetEntity);
        }
        return list;
    }

    /**
     * The line end marks of the relation in a notation. Begin is the source end, end the target
     * end. Types: 0 none, 2 arrow, 15 bar with circle, 16 crow's foot, 17 crow's foot with bar, 18
     * two bars, 19 crow's foot with circle.
     */
    public RelationEndsDescription getRelationEndsDescription(int notation) {
        RelationEndsDescription rd = new RelationEndsDescription();
        // The mark types cross ends: the begin mark pairs the source cardinality with target
        // optionality, and the end mark the reverse. The begin and end optional flags keep each
        // end's own value. With the defaults in Information Engineering, begin is 15 and end is
        // 19.
        rd.beginType = endType(notation, sourceCardinality, optionalTarget);
        rd.endType = endType(notation, targetCardinality, optionalSource);
        rd.beginOptional = optionalSource;
        rd.endOptional = optionalTarget;
        rd.beginTransferable = transferable;
        // The target end is always marked transferable. Only the begin end follows the relation's
        // flag.
        rd.endTransferable = true;
        return rd;
    }

    private static int endType(int notation, Cardinality cardinality, boolean optional) {
        boolean many = cardinality == Cardinality.MANY;
        // Barker and any unknown notation fall to the default branch. There, as in Bachman,
        // optionality is ignored and only cardinality picks the mark.
        switch (notation) {
        case NOTATION_INFORMATION_ENGINEERING:
            if (many) {
                return optional ? 19 : 17;
            }
            return optional ? 15 : 18;
        case NOTATION_BACHMAN:
            return many ? 2 : 0;
        default:
            return many ? 16 : 0;
        }
    }

    /**
     * The marks at the two ends of a relation line.
     */
    public static class RelationEndsDescription {
        public int beginType;
        public boolean beginTransferable;
        public boolean beginOptional;
        public int endType;
        public boolean endTransferable;
        public boolean endOptional;
    }

    @Override
    public String getObjectTypeName() {
        return "Relation"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "R"; //NOT !10n
    }

    /**
     * Attributes that belong to the relationship itself (drawn in its label).
     */
    public List<Attribute> getRelationshipAttributes() {
        return relationshipAttributes;
    }
}
