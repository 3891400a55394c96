/*
 * Builds, at construction, a two-sided compare tree of two relational designs. The tables of both
 * designs are keyed into insertion-ordered maps and paired by key. For each pair, addPair makes a
 * source node and its correspondent, runs a comparator picked by object kind and sets the status.
 * For two matched tables, compareChildren and pairs repeat this inside the Columns, Indexes and
 * Foreign Keys folders. A differing child marks its folder, its table and, in build, this root as
 * MODIFIED.
 */
package oracle.dbtools.crest.model.design.compare;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.compare.storage.oracle.ColumnComparatorOracle;

/**
 * Compares two relational designs: the source (the state wanted) with the target (the state
 * there is). Tables are matched by schema and name (or by object id), and within them columns,
 * indexes and keys, and foreign keys by name. The tree is: this root, a node per table, and
 * under each table the folders "Columns", "Indexes" and "Foreign Keys" with a node per object.
 * Each source-side node has a correspondent node for the target object.
 */
public class CompareModelToModel extends CompareObjectSelection {

    public static final String COLUMNS = "Columns"; //$NON-NLS-1$
    public static final String INDEXES = "Indexes"; //$NON-NLS-1$
    public static final String FOREIGN_KEYS = "Foreign Keys"; //$NON-NLS-1$

    private final RelationalDesign source;
    private final RelationalDesign target;
    private final boolean matchByObjectID;
    private final boolean caseSensitiveNames;
    private final List<String> objectTypes;
    private final boolean compareStorage;
    private final Connection connection;
    private final boolean dbaUser;

    /**
     * @param matchByObjectID match objects by object id rather than by name
     * @param caseSensitiveNames compare names with case
     * @param objectTypes the kinds of object compared ("Table", "Index", "ForeignKey"); null for all
     * @param compareStorage also compare storage (physical) properties
     * @param connection the database the target was read from, for the DDL generators (may be null)
     * @param dbaUser whether the target was read through the DBA dictionary views
     */
    public CompareModelToModel(RelationalDesign source, RelationalDesign target, boolean matchByObjectID,
            boolean caseSensitiveNames, List<String> objectTypes, boolean compareStorage, Connection connection,
            boolean dbaUser) {
        super("Compare " + source.getName() + " - " + target.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        this.source = source;
        this.target = target;
        this.matchByObjectID = matchByObjectID;
        this.caseSensitiveNames = caseSensitiveNames;
        this.objectTypes = objectTypes;
        this.compareStorage = compareStorage;
        this.connection = connection;
        this.dbaUser = dbaUser;
        // build runs last because it reads the fields assigned above.
        build();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * A null list compares every kind; otherwise a kind must match one of the listed strings
     * exactly.
     */
    private boolean compares(String type) {
        return objectTypes == null || objectTypes.contains(type);
    }

    /**
     * With matchByObjectID the object id alone is the key; the prefix and the case option are
     * ignored.
     */
    private String key(ModelIDObject o, String prefix) {
        if (matchByObjectID) {
            return o.getObjectID();
        }
        // Otherwise schema "hr" and table "Emp" give "HR.EMP" unless names are case sensitive; a
        // null prefix gives just "EMP".
        String n = (prefix == null ? "" : prefix + ".") + o.getName(); //$NON-NLS-1$ //$NON-NLS-2$
        return caseSensitiveNames ? n : n.toUpperCase();
    }

    /**
     * Two objects with the same key leave only the later one in the map, at the earlier one's
     * position, so the earlier one gets no node.
     */
    private <O extends ModelIDObject> Map<String, O> index(Iterable<O> objects, boolean withSchema) {
        Map<String, O> map = new LinkedHashMap<String, O>();
        for (O o : objects) {
            // Only tables take their schema as prefix, and only when withSchema is set.
            map.put(key(o, withSchema && o instanceof Table ? ((Table) o).getSchema() : null), o);
        }
        return map;
    }

    private static List<Table> tables(RelationalDesign rd) {
        List<Table> list = new ArrayList<Table>();
        for (Iterator it = rd.getTableSet().iterator(); it.hasNext();) {
            list.add((Table) it.next());
        }
        return list;
    }

    private void build() {
        // When tables are excluded nothing is built, since every other node hangs under a table,
        // and the root status is left unset here.
        if (!compares("Table")) { //$NON-NLS-1$
            return;
        }
        Map<String, Table> left = index(tables(source), true);
        Map<String, Table> right = index(tables(target), true);
        // Source tables, in source order, pair with the same-keyed target table, or with null
        // (NEW) when there is none; target-only tables follow alone (DELETED).
        for (Map.Entry<String, Table> e : left.entrySet()) {
            addPair(this, e.getValue(), right.get(e.getKey()));
        }
        for (Map.Entry<String, Table> e : right.entrySet()) {
            if (!left.containsKey(e.getKey())) {
                addPair(this, null, e.getValue());
            }
        }
        // The root is EQUAL only when every table node is EQUAL.
        status = STATUS_EQUAL;
        for (ModelIdObjectSelection child : childs) {
            if (child.getStatus() != STATUS_EQUAL) {
                status = STATUS_MODIFIED;
            }
        }
    }

    /**
     * Adds the node of a source object (or of a target object that has no source) with its
     * correspondent, comparing the two.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private CompareObjectSelection addPair(ModelIdObjectSelection parent, ModelIDObject l, ModelIDObject r) {
        // The node holds the source object when there is one and its correspondent holds the
        // target object; a one-sided pair puts the same object in both.
        CompareObjectSelection node = new CompareObjectSelection(l != null ? l : r);
        CompareObjectSelection other = new CompareObjectSelection(r != null ? r : l);
        node.setCorrespondentNode(other);
        other.setCorrespondentNode(node);
        parent.addChild(node);
        // The target-side node is attached only below a parent that has a correspondent, so this
        // root's table nodes get none here, while folders and their children are mirrored.
        if (parent instanceof CompareObjectSelection && ((CompareObjectSelection) parent).getCorrespondentNode() != null) {
            ((CompareObjectSelection) parent).getCorrespondentNode().addChild(other);
        }
        // Both nodes share this comparator, chosen by the kind of whichever object exists.
        PropertiesComparator pc = comparatorFor(l != null ? l : r);
        pc.setCaseSensitiveNames(caseSensitiveNames);
        // With both sides there is a full compare, using both columns' storage proxies when
        // compareStorage is set and the comparator is the Oracle column one. With only the source,
        // every property is listed against empty values. With only the target, no compare runs and
        // the lists stay empty.
        if (l != null && r != null) {
            if (pc instanceof ColumnComparatorOracle && compareStorage) {
                ((ColumnComparatorOracle) pc).compare((Column) l, (Column) r, proxy(node), proxy(other));
            } else {
                pc.compare(l, r);
            }
        } else if (l != null) {
            pc.compareWithNothing(l);
        }
        node.setPropertiesComparator(pc);
        other.setPropertiesComparator(pc);
        // No source gives DELETED and no target gives NEW; otherwise the status is MODIFIED if any
        // property differs, else EQUAL.
        int st = l == null ? STATUS_DELETED : r == null ? STATUS_NEW : pc.hasDifferences() ? STATUS_MODIFIED : STATUS_EQUAL;
        // A differing column, index or foreign key turns an otherwise EQUAL table into MODIFIED.
        if (l instanceof Table && r instanceof Table) {
            if (compareChildren(node, (Table) l, (Table) r)) {
                st = STATUS_MODIFIED;
            }
        }
        node.setStatus(st);
        other.setStatus(st);
        return node;
    }

    /**
     * Proxies that are not column proxies come back as null.
     */
    private static ColumnProxyOracle proxy(CompareObjectSelection node) {
        Object p = node.getProxy();
        return p instanceof ColumnProxyOracle ? (ColumnProxyOracle) p : null;
    }

    /**
     * Anything that is not a table or a column, such as an index or a foreign key association,
     * gets KeyComparator.
     */
    private PropertiesComparator comparatorFor(ModelIDObject o) {
        if (o instanceof Table) {
            return new TableComparator();
        }
        if (o instanceof Column) {
            return new ColumnComparatorOracle();
        }
        return new KeyComparator();
    }

    /**
     * Adds the column, index and foreign key nodes of two matching tables; true when any of
     * them differs.
     */
    private boolean compareChildren(CompareObjectSelection tableNode, Table l, Table r) {
        // Columns are paired for every matched table, whatever objectTypes holds; indexes and
        // foreign keys are paired only when their kinds are compared.
        boolean changed = false;
        CompareObjectSelection cols = folder(tableNode, COLUMNS);
        // The |= never skips a pairs call, so every folder is filled even after a change has been
        // found.
        changed |= pairs(cols, elements(l.getElements()), elements(r.getElements()));
        if (compares("Index")) { //$NON-NLS-1$
            CompareObjectSelection idx = folder(tableNode, INDEXES);
            changed |= pairs(idx, keys(l.getKeys()), keys(r.getKeys()));
        }
        if (compares("ForeignKey")) { //$NON-NLS-1$
            CompareObjectSelection fks = folder(tableNode, FOREIGN_KEYS);
            changed |= pairs(fks, new ArrayList<ModelIDObject>(l.getFKAssociationsList()),
                    new ArrayList<ModelIDObject>(r.getFKAssociationsList()));
        }
        return changed;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static CompareObjectSelection folder(CompareObjectSelection tableNode, String name) {
        CompareObjectSelection f = new CompareObjectSelection(name);
        CompareObjectSelection cf = new CompareObjectSelection(name);
        f.setCorrespondentNode(cf);
        cf.setCorrespondentNode(f);
        tableNode.addChild(f);
        if (tableNode.getCorrespondentNode() != null) {
            tableNode.getCorrespondentNode().addChild(cf);
        }
        return f;
    }

    /**
     * Example: source columns ID and NAME against target ID and CODE, with ID alike, give NAME as
     * NEW, CODE as DELETED and a MODIFIED folder; any non-EQUAL pair and every target-only object
     * sets changed.
     */
    private boolean pairs(CompareObjectSelection folder, List<ModelIDObject> left, List<ModelIDObject> right) {
        Map<String, ModelIDObject> lm = index(left, false);
        Map<String, ModelIDObject> rm = index(right, false);
        boolean changed = false;
        for (Map.Entry<String, ModelIDObject> e : lm.entrySet()) {
            changed |= addPair(folder, e.getValue(), rm.get(e.getKey())).getStatus() != STATUS_EQUAL;
        }
        for (Map.Entry<String, ModelIDObject> e : rm.entrySet()) {
            if (!lm.containsKey(e.getKey())) {
                addPair(folder, null, e.getValue());
                changed = true;
            }
        }
        folder.setStatus(changed ? STATUS_MODIFIED : STATUS_EQUAL);
        return changed;
    }

    private static List<ModelIDObject> elements(ContainedObject[] elements) {
        List<ModelIDObject> list = new ArrayList<ModelIDObject>();
        for (ContainedObject c : elements) {
            list.add(c);
        }
        return list;
    }

    private static List<ModelIDObject> keys(KeyObject[] keys) {
        List<ModelIDObject> list = new ArrayList<ModelIDObject>();
        for (KeyObject k : keys) {
            // Indexes whose state is "Foreign Key", in any case, stay out of the Indexes folder;
            // foreign keys are compared from the association list in their own folder.
            if (!(k instanceof Index) || !"Foreign Key".equalsIgnoreCase(((Index) k).getIndexState())) { //$NON-NLS-1$
                list.add(k);
            }
        }
        return list;
    }

    /**
     * Compares indexes, keys and foreign keys: name, kind and columns (and the referenced table
     * of a foreign key).
     */
    static class KeyComparator extends PropertiesComparator {

        static final String STATE = "State"; //$NON-NLS-1$
        static final String COLUMNS_PROP = "Columns"; //$NON-NLS-1$
        static final String REFERENCED = "Referenced Table"; //$NON-NLS-1$

        @Override
        public void compare(ModelIDObject left, ModelIDObject right) {
            // Beyond the name, properties are compared only when both sides are indexes or both
            // are foreign key associations.
            super.compare(left, right);
            if (left instanceof Index && right instanceof Index) {
                add(STATE, ((Index) left).getIndexState(), ((Index) right).getIndexState());
                add(COLUMNS_PROP, names(((Index) left).getElements()), names(((Index) right).getElements()));
            } else if (left instanceof FKIndexAssociation && right instanceof FKIndexAssociation) {
                FKIndexAssociation l = (FKIndexAssociation) left;
                FKIndexAssociation r = (FKIndexAssociation) right;
                add(COLUMNS_PROP, names(l.getColumns()), names(r.getColumns()));
                // A missing referenced table is recorded as null, which add treats like an empty
                // string.
                add(REFERENCED, l.getTargetObject() == null ? null : l.getTargetObject().getName(),
                        r.getTargetObject() == null ? null : r.getTargetObject().getName());
            }
        }

        /**
         * Joins the names with ", " in array order: ID and NAME give "ID, NAME", so the same
         * columns in another order count as a difference.
         */
        private static String names(Object[] elements) {
            StringBuilder sb = new StringBuilder();
            for (Object o : elements) {
                String n = o instanceof ModelIDObject ? ((ModelIDObject) o).getName() : String.valueOf(o);
                sb.append(sb.length() > 0 ? ", " : "").append(n); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return sb.toString();
        }
    }
}
