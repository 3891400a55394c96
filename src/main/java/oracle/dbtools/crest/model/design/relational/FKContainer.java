package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.KeyObject;

/**
 * A table or view of a relational model: it can have foreign keys, arcs over them, and joins
 * found between it and other tables (implied foreign keys).
 */
public abstract class FKContainer extends ContainerWithKeyObject {

    private final List<FKArc> arcs = new ArrayList<FKArc>();
    private final List<Join> impliedFKeys = new ArrayList<Join>();
    private List<String> usedTablesAndViewsList = new ArrayList<String>();
    private String userDefinedSQL;

    public FKContainer(DesignPart designPart) {
        super(designPart);
    }

    public RelationalDesign getRelationalModel() {
        return (RelationalDesign) getDesignPart();
    }

    public void addArc(FKArc arc) {
        if (arc != null && !arcs.contains(arc)) {
            arcs.add(arc);
            // This sets the back-link, so the arc reports this object as its table.
            arc.setTable(this);
        }
    }

    public List<FKArc> getArcs() {
        return arcs;
    }

    /**
     * The foreign keys of this table or view, that is those whose child it is.
     */
    public List<FKIndexAssociation> getFKAssociationsList() {
        // Each call scans every foreign key of the model. With no model the list is empty.
        List<FKIndexAssociation> list = new ArrayList<FKIndexAssociation>();
        if (getRelationalModel() != null) {
            for (Iterator it = getRelationalModel().getFKIndexAssociationSet().iterator(); it.hasNext();) {
                FKIndexAssociation fk = (FKIndexAssociation) it.next();
                // This compares identity: the foreign key's child must be this very object.
                if (fk.getContainerWithKeyObject() == this) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    /**
     * The live list of joins found from this object to others.
     */
    public List<Join> getImpliedFKeys() {
        // Callers add to and remove from this list directly.
        return impliedFKeys;
    }

    /**
     * The joins as implied foreign keys.
     */
    public List<ImpliedForeignKey> getImpliedForeignKeyList() {
        List<ImpliedForeignKey> list = new ArrayList<ImpliedForeignKey>();
        for (Join join : impliedFKeys) {
            // New wrappers are made on every call.
            list.add(new ImpliedForeignKey(join));
        }
        return list;
    }

    /**
     * Drops the joins that a foreign key of this object already covers: same referenced table and
     * same columns on both sides.
     */
    public void removeFK_DuplicatingJoins() {
        List<FKIndexAssociation> fks = getFKAssociationsList();
        // Removing through the iterator lets joins be dropped while looping. The break stops after
        // the first covering key.
        for (Iterator<Join> it = impliedFKeys.iterator(); it.hasNext();) {
            Join join = it.next();
            for (FKIndexAssociation fk : fks) {
                if (fk.coversJoin(join)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * The primary or unique key made of exactly the named columns, in any order; names match
     * ignoring case and surrounding quotes. Null when there is none.
     */
    public KeyObject getPk_UK_forColumns(String[] columns) {
        // Names are collected into a set, so ["A", "a"] collapses to one name and matches a
        // single-column key A.
        Set<String> names = new HashSet<String>();
        for (String c : columns) {
            names.add(unquote(c).toUpperCase());
        }
        for (KeyObject key : getKeys()) {
            // Keys other than primary or unique are skipped, as are keys whose column count
            // differs.
            if (!(key.isPK() || key.isUnique()) || key.getElementsCollection().size() != names.size()) {
                continue;
            }
            Set<String> keyNames = new HashSet<String>();
            for (Iterator it = key.getElementsCollection().iterator(); it.hasNext();) {
                // Key column names are uppercased but not unquoted.
                keyNames.add(((ContainedObject) it.next()).getName().toUpperCase());
            }
            if (keyNames.equals(names)) {
                return key;
            }
        }
        return null;
    }

    static String unquote(String name) {
        String n = name.trim();
        // Only one enclosing pair of double quotes is removed.
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) {
            return n.substring(1, n.length() - 1);
        }
        return n;
    }

    public String getUserDefinedSQL() {
        return userDefinedSQL;
    }

    public void setUserDefinedSQL(String userDefinedSQL) {
        this.userDefinedSQL = userDefinedSQL;
    }

    /**
     * Names of the tables and views the object's query uses.
     */
    public List<String> getUsedTablesAndViewsList() {
        return usedTablesAndViewsList;
    }
}
