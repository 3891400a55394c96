/*
 * Holds a design's user defined types in three sets (structured, collection and distinct) plus a
 * note set, each made on first request with this part as parent. Loading maps a stored type name
 * or folder name to the matching set, and TypeSet.createNewElement builds instances by the set's
 * element class. Storage is a datatypes folder and a datatypes.xml file under the design's storage
 * path. Search, storable sets and top-level objects cover the same three sets, change events are
 * dropped and no views are made.
 */
package oracle.dbtools.crest.model.design.datatypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.StorableObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.NoteSet;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.search.SearchSet;

/**
 * The user defined types of a design: structured, collection and distinct types. It has no
 * diagrams.
 */
public class DataTypesDesign extends DesignPart {

    public static final String OBJECT_TYPE_NAME = "DataTypesModel"; //NOT !10n

    private TypeSet structuredTypeSet;
    private TypeSet collectionTypeSet;
    private TypeSet distinctTypeSet;
    private NoteSet noteSet;

    public TypeSet getStructuredTypeSet() {
        // Made lazily so every caller gets the same set; its name and parent are set once, at
        // creation.
        if (structuredTypeSet == null) {
            structuredTypeSet = new TypeSet(this, StructuredType.class);
            structuredTypeSet.setName("Structured Types"); //NOT !10n
            structuredTypeSet.setParent(this);
        }
        return structuredTypeSet;
    }

    public TypeSet getCollectionTypeSet() {
        if (collectionTypeSet == null) {
            collectionTypeSet = new TypeSet(this, CollectionType.class);
            collectionTypeSet.setName("Collection Types"); //NOT !10n
            collectionTypeSet.setParent(this);
        }
        return collectionTypeSet;
    }

    public TypeSet getDistinctTypeSet() {
        if (distinctTypeSet == null) {
            distinctTypeSet = new TypeSet(this, DistinctType.class);
            distinctTypeSet.setName("Distinct Types"); //NOT !10n
            distinctTypeSet.setParent(this);
        }
        return distinctTypeSet;
    }

    public NoteSet getNoteSet() {
        if (noteSet == null) {
            noteSet = new NoteSet(this);
            noteSet.setParent(this);
        }
        return noteSet;
    }

    @Override
    public StorableObject createObject(String objectType, String objectID, String name) {
        DesignObject object = null;
        // Type names match ignoring case; an unknown type returns null, and a null or empty name
        // leaves the new element's name as created.
        if ("StructuredType".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getStructuredTypeSet().createElement(objectID);
        } else if ("CollectionType".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getCollectionTypeSet().createElement(objectID);
        } else if ("DistinctType".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getDistinctTypeSet().createElement(objectID);
        }
        if (object != null && name != null && !name.isEmpty()) {
            object.setName(name);
        }
        return object;
    }

    @Override
    public Map getFolderToTypeMap() {
        // The inherited map is filled once, and the LinkedHashMap keeps the order structured,
        // collection, distinct.
        if (f2tMap == null) {
            f2tMap = new LinkedHashMap();
            f2tMap.put("structuredtype", "StructuredType"); //NOT !10n
            f2tMap.put("collectiontype", "CollectionType"); //NOT !10n
            f2tMap.put("distincttype", "DistinctType"); //NOT !10n
        }
        return f2tMap;
    }

    @Override
    public List getStorableSets() {
        // A new list on each call, always in the order structured, collection, distinct.
        List list = new ArrayList();
        list.add(getStructuredTypeSet());
        list.add(getCollectionTypeSet());
        list.add(getDistinctTypeSet());
        return list;
    }

    @Override
    public Collection getAllTopLevelObjects() {
        return getStorableDesignObjects();
    }

    @Override
    public Note createNote() {
        return getNoteSet().createNote(null);
    }

    /**
     * Data types have no diagram.
     */
    @Override
    public DesignPartView getMainView() {
        return null;
    }

    @Override
    protected DesignPartView createDesignPartSubView(String name) {
        return null;
    }

    @Override
    public List getSearchableSets() {
        List<SearchSet> sets = new ArrayList<SearchSet>();
        // The search set names are the same type names that createObject accepts.
        sets.add(new SearchSet("StructuredType", StructuredType.class, this, getStructuredTypeSet())); //NOT !10n
        sets.add(new SearchSet("CollectionType", CollectionType.class, this, getCollectionTypeSet())); //NOT !10n
        sets.add(new SearchSet("DistinctType", DistinctType.class, this, getDistinctTypeSet())); //NOT !10n
        return sets;
    }

    /**
     * designPath/datatypes
     */
    @Override
    public String getStoragePath() {
        // Null when there is no design or it has no storage path; for example, /work/d1 gives
        // /work/d1/datatypes on Unix.
        String path = getDesign() == null ? null : getDesign().getStoragePath();
        return path == null ? null : new File(path, "datatypes").getPath(); //NOT !10n
    }

    @Override
    public String getStorageName() {
        String path = getDesign() == null ? null : getDesign().getStoragePath();
        return path == null ? null : new File(path, "datatypes.xml").getPath(); //NOT !10n
    }

    /**
     * Left empty, so this part raises no change events of its own.
     */
    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    @Override
    public String getObjectTypeName() {
        return OBJECT_TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "DTM"; //NOT !10n
    }

    /**
     * The types of one kind.
     */
    public static class TypeSet extends DesignObjectSet {

        public TypeSet(DataTypesDesign designPart, Class typeClass) {
            super(designPart);
            setElementDescriptor(typeClass);
        }

        @Override
        protected ModelObject createNewElement() {
            // Picks the class by identity; any class other than StructuredType or CollectionType
            // yields a DistinctType.
            Class cls = getElementDescriptor();
            if (cls == StructuredType.class) {
                return new StructuredType(getDesignPart());
            } else if (cls == CollectionType.class) {
                return new CollectionType(getDesignPart());
            }
            return new DistinctType(getDesignPart());
        }
    }
}
