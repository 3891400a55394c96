package oracle.dbtools.crest.model.design.relational;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;
import oracle.dbtools.crest.model.design.KeyObject;

/**
 * The indexes and keys of all tables of a table set. The keys belong to their tables; this set is
 * refreshed from them whenever it is read.
 */
public class GlobalIndexSet extends DesignObjectSet {

    private final TableSet tableSet;

    public GlobalIndexSet(TableSet tableSet) {
        super(tableSet.getDesignPart());
        this.tableSet = tableSet;
        setElementDescriptor(Index.class);
    }

    private void refresh() {
        // Rebuilt from the tables on every read, so keys added to or removed from a table show
        // here at once. Anything put into this set directly is dropped on the next read.
        elements.clear();
        for (Iterator it = tableSet.iterator(); it.hasNext();) {
            elements.addAll(((Table) it.next()).getKeySet());
        }
    }

    @Override
    public int size() {
        // Every read below refreshes first, so a size taken before a table changes can differ from
        // the next iteration.
        refresh();
        return super.size();
    }

    @Override
    public Iterator iterator() {
        refresh();
        return super.iterator();
    }

    @Override
    public Object[] toArray() {
        refresh();
        return super.toArray();
    }

    @Override
    public void addAllElementsTo(Collection collection) {
        refresh();
        super.addAllElementsTo(collection);
    }

    /**
     * The key with that name whose table is in the schema, or null.
     */
    public KeyObject getBySchemaAndName(String schema, String name) {
        for (Iterator it = iterator(); it.hasNext();) {
            KeyObject key = (KeyObject) it.next();
            // The key name must match exactly, case included, unlike Table.getIndexByName.
            if (key.getName().equals(name) && TableSet.sameSchema(schema, key.getContainerWithKeyObject().getSchema())) {
                return key;
            }
        }
        return null;
    }

    /**
     * The primary or unique key of the table made of exactly the named columns, in order, or
     * null.
     */
    public KeyObject getByMatchingColumns(String schema, String table, List<String> columns) {
        Table t = tableSet.getBySchemaAndName(schema, table);
        // An unknown table or a null column list gives null rather than an exception.
        if (t == null || columns == null) {
            return null;
        }
        for (KeyObject key : t.getKeys()) {
            // Only primary and unique keys qualify, and only with the same column count, so a key
            // is never matched by a prefix of its columns.
            if (!(key.isPK() || key.isUnique()) || key.getElementsCollection().size() != columns.size()) {
                continue;
            }
            boolean match = true;
            // Positions must match one by one, case included; the loop stops at the first
            // mismatch.
            for (int i = 0; i < columns.size() && match; i++) {
                match = ((ContainedObject) key.getElementsCollection().get(i)).getName().equals(columns.get(i));
            }
            if (match) {
                return key;
            }
        }
        return null;
    }
}
