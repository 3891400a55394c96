/*
 * Maps each kind of model object that reports and searches handle to its display name. The map is
 * built once in a static initializer and then wrapped read-only. Lookups compare exact class
 * objects, so a subclass of Table, for example, finds no name unless it is put here itself.
 */
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.design.relational.FKArc;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;

/**
 * Names reports and searches give the kinds of model objects.
 */
public final class ReportConstants {

    /**
     * The display name of each kind of object, by its class.
     */
    public static final Map<Class, String> classToNameMap;

    static {
        // Names are filled into a plain HashMap first and published only after the wrap below, so
        // no caller ever sees a half-filled or writable map.
        Map<Class, String> map = new HashMap<Class, String>();
        map.put(Table.class, "Table"); //$NON-NLS-1$
        map.put(Column.class, "Column"); //$NON-NLS-1$
        map.put(ColumnView.class, "View Column"); //$NON-NLS-1$
        map.put(TableView.class, "View"); //$NON-NLS-1$
        map.put(FKIndexAssociation.class, "Foreign Key"); //$NON-NLS-1$
        map.put(Index.class, "Index"); //$NON-NLS-1$
        map.put(SchemaObject.class, "Schema"); //$NON-NLS-1$
        map.put(FKArc.class, "Arc"); //$NON-NLS-1$
        map.put(Domain.class, "Domain"); //$NON-NLS-1$
        map.put(StructuredType.class, "Structured Type"); //$NON-NLS-1$
        map.put(CollectionType.class, "Collection Type"); //$NON-NLS-1$
        map.put(DistinctType.class, "Distinct Type"); //$NON-NLS-1$
        // After this wrap, any put or remove by a caller throws UnsupportedOperationException, so
        // a new kind must be added in this block, above this line.
        classToNameMap = Collections.unmodifiableMap(map);
    }

    /**
     * The private constructor stops anyone from creating instances, since the class only holds the
     * static map.
     */
    private ReportConstants() {
    }
}
