package oracle.dbtools.crest.model.design.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIDObjectSet;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ModelObjectSet;
import oracle.dbtools.crest.model.ModelObjectSetEvent;
import oracle.dbtools.crest.model.ModelObjectSetListener;
import oracle.dbtools.crest.model.SegmentNameManager;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.SchemaObject;

/**
 * Base set for storage objects. It adapts listeners to storage events and keeps a lazily made null
 * instance, segment names and a long-name index.
 */
public abstract  class StorageObjectSet extends ModelIDObjectSet implements StorageSet {

    private StorageDesign storageDesign = null;
    private Map adapterMap = new HashMap();
    private Map longNameMap;
    protected StorageObject nullInstance;
    private SegmentNameManager segManager = new SegmentNameManager();
    private Boolean containsTopLevelStorableObjects = null;

    /**
     * The design itself listens to the set. The previous design is detached first so it stops
     * receiving events from this set.
     */
    public void setStorageDesign(StorageDesign design) {
        if (storageDesign != null) {
            removeSetListener(storageDesign);
        }
        storageDesign = design;
        if (design != null) {
            addSetListener(design);
        }
    }

    public StorageDesign getStorageDesign() {
        return storageDesign;
    }

    public abstract Object[] getProtoTypeArray();

    public void addSetListener(StorageObjectSetListener listener) {
        // Each listener gets exactly one adapter, kept in adapterMap so removal can find it.
        // Adding the same listener twice does nothing, and a null listener throws.
        if (adapterMap.containsKey(listener)) {
            return;
        }
        if (listener == null) {
            throw new RuntimeException("listener == null, check if inner class is registered during construction."); //NOT !10n        
        }
        ListenerAdapter adapted = new ListenerAdapter(listener);
        adapterMap.put(listener, adapted);
        super.addSetListener(adapted);
    }

    public void removeSetListener(StorageObjectSetListener listener) {
        // Listeners that were never added are ignored.
        if (adapterMap.containsKey(listener)) {
            ListenerAdapter adapted = (ListenerAdapter) adapterMap.remove(listener);
            super.removeSetListener(adapted);
        }
    }

    public String getSeparator() {
        return "";
    }

    public boolean isWriteable() {
        return true;
    }

    public String getNullInstanceName() {
        return "[None]"; //NOT !10n
    }

    public String getNullInstanceComment() {
        return  "No value"; //NOT !10n
    }

    public StorageObject getNullInstance() {
        return getNullInstance(getNullInstanceName());
    }

    public void clearNullInstance() {
        nullInstance = null;
    }

    public StorageObject getNullInstance(String name) {
        // Created once and cached. The name argument only takes effect on the first call;
        // clearNullInstance forces a new instance.
        if (nullInstance == null) {
            nullInstance = (StorageObject) createElement(getDefaultNamePrefix()+"_NULLELEMENT"); //NOT !10n     
            nullInstance.setName(name);
            nullInstance.setComment(getNullInstanceComment());
            nullInstance.setIsNullInstance(true);
            // correct the object counter as we are adding a null instance, not a real one.
            this.nameCounterDecrement();
            nullInstance.setOwnerDesignName(Design.getSystemDesignName());
        }
        return nullInstance;
    }

    public boolean hasNullInstance() {
        if (nullInstance == null) {
            return false;
        } else {
            return true;
        }
    }

	/**
	 * default, in case some storage object doesn't override this method in
	 * subclasses
	 */
    public boolean containsSiteStorageObjects() {
        return true;
    }

	/**
	 * can not override, always the inverse of containsSiteStorageObjects
	 */
    public final boolean containsDesignStorageObjects() {
        return !containsSiteStorageObjects();
    }

    public void add(ModelObject object) {
        // getStorageDesign must be non-null here. The object gets its parent and object set and is
        // registered with the design.
        object.setParent(this);
        super.add(object);
        ((StorageObject) object).setObjectSet(this);
        getStorageDesign().registerModelIDObject((StorageObject) object);
    }

    public boolean remove(ModelObject object) {
        boolean result = super.remove(object);
        // Unregistration happens only when the object was actually in the set.
        if (result) {
            getStorageDesign().unregisterModelIDObject((StorageObject) object);
        }
        return result;
    }


    /**
     * Bypasses parent, object set and design registration. justRemove likewise skips
     * unregistration.
     */
    public void justAdd(ModelObject object) {
        super.add(object);
    }


    public boolean justRemove(ModelObject object) {
        return super.remove(object);
    }

    public void sort() {
        Collections.sort(elements, NAME_COMPARATOR);
    }

    static class ListenerAdapter implements ModelObjectSetListener {

        private StorageObjectSetListener listener = null;

        private ListenerAdapter(StorageObjectSetListener listener) {
            this.listener = listener;
        }

        public void changed(ModelObjectSet set, ModelObjectSetEvent event) {
            listener.changed((StorageObjectSet) set, new EventAdapter(event));
        }
    }

    static class EventAdapter extends StorageObjectSetEvent {

        private EventAdapter(ModelObjectSetEvent event) {
            super((StorageObject) event.getAffected(), event.getType());
        }
    }
    

	/**
	 * default true
	 */
    public boolean canCreateElement() {
    	return true;
    }
    
    

    /**
     * Always null in this class.
     */
    public StorageObject getByNameAndDatabase(String name, String databaseName) {
        return null;
    }
     
    /*
	 * If the container is a top level storable set, return the segment name
	 * from the segment manager for the object.
	 */
    public String getSegmentName(ModelIDObject object) {
        if (isContainsTopLevelStorableObjects()) {
            return segManager.getSegmentName(object);
        }
        return ""; //NOT !10n
    }
     
     /*
	 * If the container is a top level storable set, return the segment name
	 * from the segment manager for the ID.
	 */
    public String getSegmentName(String id) {
        if (isContainsTopLevelStorableObjects()) {
            return segManager.getSegmentName(id);
        }
        return ""; //NOT !10n
    }
     
     /*
	 * If the container is a top level storable set, add the segment name
	 * to the segment manager, linked to the given ID.
	 */
    public void addSegmentEntry(String segmentName, String id) {
        addSegmentEntry(segmentName, id, false);
    }

	/*
	 * If the container is a top level storable set, add the segment name
	 * to the segment manager, linked to the given ID. Optionally reset
	 * the segment name if one exists for the given ID.
	 */
    public void addSegmentEntry(String segmentName, String id, boolean clear) {
        if (isContainsTopLevelStorableObjects()) {
            // With clear, the ID's previous entry is removed before the new one is added.
            if (clear) {
                segManager.removeID(id);
            }
            segManager.add(segmentName, id);
        }
    }
     
    /*
	 * return true if this is one of the storable sets of the storage design;
	 * this is used to manage segment names.
	 */
    public boolean isContainsTopLevelStorableObjects() {
        // Computed on the first call and cached. The storage design must be set by then, and
        // nothing here resets the cache if its storable sets change.
        if (containsTopLevelStorableObjects == null) {
            List tmpList = getStorageDesign().getStorableSetsList();
            if (tmpList.contains(this)) {
                containsTopLevelStorableObjects = true;
            } else {
                containsTopLevelStorableObjects = false;
            }
        }
        return containsTopLevelStorableObjects;
    }
    
    
    /*
     * returns an existing User that points to the specified SchemaObject (e.g., table, view) 
     */
    public StorageObject getBySchemaObject(SchemaObject theSchemaObject) {
        if (theSchemaObject != null) {
            for (Iterator iter = iterator(); iter.hasNext();) {
                StorageObject tmpUser = (StorageObject) iter.next();
                // Uses identity comparison; the first matching object wins.
                if (theSchemaObject == tmpUser.getSchemaObject()) {
                    return tmpUser;
                }
            }
        }
        return null;
    }
      
    /*
     * returns an existing User that points to a SchemaObject also identified by
     * name (e.g., table, view).
     */
    public StorageObject getBySchemaObjectName(String theSchemaObjectName) {
      
        // A null or empty name returns null. Matching ignores case, and the first hit wins.
        if (theSchemaObjectName != null && !"".equals(theSchemaObjectName)) { //NOT !10n
            for (Iterator iter = iterator(); iter.hasNext();) {
                StorageObject tmpUser = (StorageObject) iter.next();
                if ((tmpUser.getSchemaObject() != null) 
                        &&  (theSchemaObjectName.equalsIgnoreCase(tmpUser.getSchemaObject().getName())))
                    {
                        return tmpUser;
                    } 
            }
        }
        return null;
    }

	 /**
	  * Override createName() to use the storable counter if the design is in the process 
	  * of loading or importing.
	  */
     protected String createName() {
         // While loading or importing, names are prefix + separator + count, and count is
         // incremented. With the default empty separator, prefix "P" and count 7 give "P7", and
         // count becomes 8.
         if (getStorageDesign().isLoading() || getStorageDesign().isImporting()) {
             StringBuffer sb = new StringBuffer();
             sb.append(getDefaultNamePrefix());
             sb.append(getSeparator());
             sb.append(count++);
             return sb.toString();
         } else {
             return super.createName();
         }
     }
     
     
    // Sorts after adding only when sorting is allowed (not while loading).
    public void doAdd() {
        if (canSort()) {
            sort(); 
        }
        
    }
    
    public boolean canSort() {
    	// No sorting happens without a design or during loading, so a load does not re-sort on
    	// each add.
    	if (getStorageDesign() == null || getStorageDesign().isLoading()) {
    		return false;
    	}
    	return true;
    }
    
    
	public Map getLongNameMap() {
		if (this.longNameMap == null) {
			// Created lazily, with a large initial capacity.
			this.longNameMap = new HashMap(10000);
		}
		return this.longNameMap;
	}

	public void refreshLongNameMap() {
		// The map is rebuilt only here, not on add or remove. Keys are upper-cased long names, so
		// names differing only in case keep the last object. Every element's long name must be
		// non-null.
		Map map = getLongNameMap();
		map.clear();

		for (Iterator iterator = iterator(); iterator.hasNext();) {
			ModelIDObject obj = (ModelIDObject) iterator.next();
			String lname = obj.getLongName();
			map.put(lname.toUpperCase(), obj);
		}
	}

	/*
	 * Looks up an object by its long name, ignoring case.
	 */
	public ModelIDObject getObjectFromLongNameMap(String longName) {
		// longName must be non-null. Returns null when there is no match or before the first
		// refresh.
		return (ModelIDObject) getLongNameMap().get(longName.toUpperCase());
	}
   

 
}
