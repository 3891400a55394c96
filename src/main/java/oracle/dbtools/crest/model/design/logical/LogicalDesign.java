/*
 * Holds the logical model's object sets and maps stored object types onto them. Each set is
 * created on first access and named there. Every set except the attribute set is also given this
 * design as parent. createObject sends an object type to the matching set and names the new
 * object. Storage lives under the design's path as a logical folder and a logical.xml file, and
 * only entities, views, relations and arcs are listed as storable. Attributes belong to their
 * entities: AttributeSet rebuilds itself from them whenever it is iterated or sized.
 */
package oracle.dbtools.crest.model.design.logical;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.search.SearchSet;

/**
 * The logical model of a design: entities with their attributes, views of entities, relations and
 * arcs, with its diagrams.
 */
public class LogicalDesign extends DesignPart {

    public static final String OBJECT_TYPE_NAME = "LogicalModel"; //NOT !10n

    private EntitySet entitySet;
    private EntityViewSet entityViewSet;
    private RelationSet relationSet;
    private ArcSet arcSet;
    private AttributeSet attributeSet;
    private NoteSet noteSet;

    public EntitySet getEntitySet() {
        // Created on the first call and reused afterwards, so every caller of this design gets the
        // same set; the other getters below follow the same pattern.
        if (entitySet == null) {
            entitySet = new EntitySet(this);
            entitySet.setName("Entities"); //NOT !10n
            entitySet.setParent(this);
        }
        return entitySet;
    }

    public EntityViewSet getEntityViewSet() {
        if (entityViewSet == null) {
            entityViewSet = new EntityViewSet(this);
            entityViewSet.setName("Views"); //NOT !10n
            entityViewSet.setParent(this);
        }
        return entityViewSet;
    }

    public RelationSet getRelationSet() {
        if (relationSet == null) {
            relationSet = new RelationSet(this);
            relationSet.setName("Relations"); //NOT !10n
            relationSet.setParent(this);
        }
        return relationSet;
    }

    public ArcSet getArcSet() {
        if (arcSet == null) {
            arcSet = new ArcSet(this);
            arcSet.setName("Arcs"); //NOT !10n
            arcSet.setParent(this);
        }
        return arcSet;
    }

    public AttributeSet getAttributeSet() {
        // This set is named but not given a parent, and its contents come from the entities rather
        // than from stored objects.
        if (attributeSet == null) {
            attributeSet = new AttributeSet(this);
            attributeSet.setName("Attributes"); //NOT !10n
        }
        return attributeSet;
    }

    public NoteSet getNoteSet() {
        if (noteSet == null) {
            noteSet = new NoteSet(this);
            noteSet.setName("Notes"); //NOT !10n
            noteSet.setParent(this);
        }
        return noteSet;
    }

    @Override
    public StorableObject createObject(String objectType, String objectID, String name) {
        DesignObject object = null;
        // The match ignores case, so entity and ENTITY both create an entity. Any type other than
        // the four listed gives null, and no set is touched.
        if ("Entity".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getEntitySet().createElement(objectID);
        } else if ("EntityView".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getEntityViewSet().createElement(objectID);
        } else if ("Relation".equalsIgnoreCase(objectType)) { //NOT !10n
            object = (DesignObject) getRelationSet().createElement(objectID);
        } else if ("Arc".equalsIgnoreCase(objectType)) { //NOT !10n
            object = getArcSet().createArc(objectID);
        }
        // A null or empty name leaves the new object's name as it was created; a null object is
        // returned as null.
        if (object != null && name != null && !name.isEmpty()) {
            object.setName(name);
        }
        return object;
    }

    @Override
    public Map getFolderToTypeMap() {
        // Built once into the inherited f2tMap field. It maps the four storage folder names to
        // object types, and LinkedHashMap keeps them in the order put.
        if (f2tMap == null) {
            f2tMap = new LinkedHashMap();
            f2tMap.put("entity", "Entity"); //NOT !10n
            f2tMap.put("entityview", "EntityView"); //NOT !10n
            f2tMap.put("relation", "Relation"); //NOT !10n
            f2tMap.put("arc", "Arc"); //NOT !10n
        }
        return f2tMap;
    }

    @Override
    public List getStorableSets() {
        // A new list on each call, in the order entities, views, relations, arcs; the attribute
        // and note sets are not in it.
        List list = new ArrayList();
        list.add(getEntitySet());
        list.add(getEntityViewSet());
        list.add(getRelationSet());
        list.add(getArcSet());
        return list;
    }

    @Override
    public Collection getAllTopLevelObjects() {
        return getStorableDesignObjects();
    }

    @Override
    public Note createNote() {
        // The note set is created on demand first, and createNote receives null.
        return getNoteSet().createNote(null);
    }

    @Override
    public DesignPartView getMainView() {
        // Built once; the view gets a fresh ID from this part's ID generator and this model's
        // name.
        if (mainView == null) {
            mainView = new DPVLogical(this);
            mainView.setDPVId(getIDGenerator().createNewID());
            mainView.setName(getName());
        }
        return mainView;
    }

    @Override
    protected DesignPartView createDesignPartSubView(String name) {
        DPVLogical dpv = new DPVLogical(this);
        dpv.setDPVId(getIDGenerator().createNewID());
        // The name is derived by getNameVersion from the requested name and the existing subviews.
        dpv.setName(DesignPart.getNameVersion(subViews, name));
        // The placeholder is what goes into subViews, with subViews as its parent, while the view
        // itself is returned to the caller.
        DesignPartViewPlaceHolder ph = new DesignPartViewPlaceHolder(this, dpv);
        ph.setParent(subViews);
        subViews.add(ph);
        return dpv;
    }

    @Override
    public List getSearchableSets() {
        List<SearchSet> sets = new ArrayList<SearchSet>();
        // Searchable sets are entities, attributes, relations and views, in that order. Attributes
        // come through the rebuilt attribute set, and arcs and notes are not searched.
        sets.add(new SearchSet("Entity", Entity.class, this, getEntitySet())); //NOT !10n
        sets.add(new SearchSet("Attribute", Attribute.class, this, getAttributeSet())); //NOT !10n
        sets.add(new SearchSet("Relation", Relation.class, this, getRelationSet())); //NOT !10n
        sets.add(new SearchSet("EntityView", EntityView.class, this, getEntityViewSet())); //NOT !10n
        return sets;
    }

    /**
     * designPath/logical
     */
    @Override
    public String getStoragePath() {
        // Both storage methods return null when there is no design or the design has no storage
        // path.
        String path = getDesign() == null ? null : getDesign().getStoragePath();
        // For a design path /d/m the result is /d/m/logical, using the platform's file separator.
        return path == null ? null : new File(path, "logical").getPath(); //NOT !10n
    }

    @Override
    public String getStorageName() {
        String path = getDesign() == null ? null : getDesign().getStoragePath();
        // Same base path as getStoragePath, but the file logical.xml beside the logical folder.
        return path == null ? null : new File(path, "logical.xml").getPath(); //NOT !10n
    }

    /**
     * Overridden with an empty body, so this model passes no change events on through fireChange.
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
        return "LM"; //NOT !10n
    }

    /**
     * The entities of the logical model.
     */
    public static class EntitySet extends DesignObjectSet {

        public EntitySet(LogicalDesign designPart) {
            super(designPart);
            setElementDescriptor(Entity.class);
        }

        @Override
        protected ModelObject createNewElement() {
            return new Entity(getDesignPart());
        }
    }

    /**
     * The views of the logical model.
     */
    public static class EntityViewSet extends DesignObjectSet {

        public EntityViewSet(LogicalDesign designPart) {
            super(designPart);
            setElementDescriptor(EntityView.class);
        }

        @Override
        protected ModelObject createNewElement() {
            return new EntityView(getDesignPart());
        }
    }

    /**
     * The relations of the logical model.
     */
    public static class RelationSet extends DesignObjectSet {

        public RelationSet(LogicalDesign designPart) {
            super(designPart);
            setElementDescriptor(Relation.class);
        }

        @Override
        protected ModelObject createNewElement() {
            return new Relation(getDesignPart());
        }

        /**
         * The relations that have the entity at either end.
         */
        public List<Relation> getRelationsTo(Entity entity) {
            List<Relation> list = new ArrayList<Relation>();
            // Comparison is by identity, and both ends are tested in one condition, so a relation
            // from an entity to itself appears once.
            for (Iterator it = iterator(); it.hasNext();) {
                Relation rel = (Relation) it.next();
                if (rel.getSourceEntity() == entity || rel.getTargetEntity() == entity) {
                    list.add(rel);
                }
            }
            return list;
        }
    }

    /**
     * The arcs of the logical model.
     */
    public static class ArcSet extends DesignObjectSet {

        public ArcSet(LogicalDesign designPart) {
            super(designPart);
            setElementDescriptor(Arc.class);
        }

        /**
         * Casts the result of the inherited createElement to Arc so createObject can use it
         * directly.
         */
        public Arc createArc(String id) {
            return (Arc) createElement(id);
        }

        @Override
        protected ModelObject createNewElement() {
            return new Arc(getDesignPart());
        }
    }

    /**
     * The attributes of all entities; they belong to their entities, so the set is refreshed from
     * them whenever it is read.
     */
    public static class AttributeSet extends DesignObjectSet {

        /**
         * Kept so refresh can reach the entity set; the set's own elements are only a copy rebuilt
         * from it.
         */
        private final LogicalDesign logicalDesign;

        public AttributeSet(LogicalDesign designPart) {
            super(designPart);
            this.logicalDesign = designPart;
            setElementDescriptor(Attribute.class);
        }

        private void refresh() {
            // Clearing first drops attributes that were removed, and the attributes of removed
            // entities. The rebuilt order is entity order, then each entity's attribute order.
            elements.clear();
            for (Iterator it = logicalDesign.getEntitySet().iterator(); it.hasNext();) {
                elements.addAll(((Entity) it.next()).getElementsCollection());
            }
        }

        @Override
        public Iterator iterator() {
            // Every iteration rebuilds the list first, so it reflects the entities at the moment
            // iteration starts.
            refresh();
            return super.iterator();
        }

        @Override
        public int size() {
            // size also rebuilds, so it counts the entities' current attributes rather than a
            // cached number.
            refresh();
            return super.size();
        }

        /**
         * The attributes whose delegate (the attribute they refer to) is the given one.
         */
        public List getDependentOnDelegate(Attribute attribute) {
            List list = new ArrayList();
            // Goes through iterator, so it searches the freshly rebuilt list; matching is by
            // identity with the given attribute.
            for (Iterator it = iterator(); it.hasNext();) {
                Attribute attr = (Attribute) it.next();
                if (attr.getDelegate() == attribute) {
                    list.add(attr);
                }
            }
            return list;
        }
    }
}
