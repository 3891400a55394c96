package oracle.dbtools.crest.model.design.relational;

import java.util.Iterator;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The tables of a relational model.
 */
public class TableSet extends DesignObjectSet {

    private GlobalIndexSet globalIndexSet;

    public TableSet(RelationalDesign designPart) {
        super(designPart);
        setElementDescriptor(Table.class);
    }

    /**
     * A new table with the given object id (a new one when null) and a generated name.
     */
    public Table createTable(String id) {
        return (Table) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        return new Table(getDesignPart());
    }

    /**
     * The table with that schema and name; the schema may be null or empty for tables without
     * one. Names are compared exactly.
     */
    public Table getBySchemaAndName(String schema, String name) {
        for (Iterator it = iterator(); it.hasNext();) {
            Table table = (Table) it.next();
            // The first match in set order wins. A null name never matches.
            if (table.getName().equals(name) && sameSchema(schema, table.getSchema())) {
                return table;
            }
        }
        return null;
    }

    /**
     * Null and empty schema count as the same, so a table without a schema matches a lookup with
     * either one. A given schema must match exactly.
     */
    static boolean sameSchema(String schema, String tableSchema) {
        if (schema == null || schema.isEmpty()) {
            return tableSchema == null || tableSchema.isEmpty();
        }
        return schema.equals(tableSchema);
    }

    /**
     * The indexes of all tables of this set.
     */
    public GlobalIndexSet getGlobalIndexSet() {
        // Made on first use and kept, so every later call returns the same set.
        if (globalIndexSet == null) {
            globalIndexSet = new GlobalIndexSet(this);
        }
        return globalIndexSet;
    }
}
