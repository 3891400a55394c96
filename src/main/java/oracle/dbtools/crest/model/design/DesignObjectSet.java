/*
 * Keeps an ordered list of model objects without duplicates and tells set listeners about each add
 * and each real removal. When a design level object joins or leaves while the set has a design,
 * the design registers or unregisters it, and add gives any object without a design the set's
 * design. createElement builds an element through createNewElement, which returns null here, so
 * only subclasses that override it get elements. It then gives the element an id, a generated name
 * and this set as parent before adding it. Lookups by name, long name and id scan the list in
 * order and return the first match.
 */
package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ModelObjectSet;
import oracle.dbtools.crest.model.SetEvent;
import oracle.dbtools.crest.model.SetListener;

/**
 * An ordered set of design objects of one kind, for example the tables of a relational model.
 * Design level objects added to it are registered in the design under their id.
 */
public class DesignObjectSet extends ModelObject implements ElementSet {

    /**
     * A raw list, so subclasses can hold any model object; insertion order is what iteration and
     * getElement see until sort reorders it.
     */
    protected List elements = new ArrayList();
    /**
     * The next suffix createName tries; it only grows, so names that are taken are skipped and
     * never reused.
     */
    protected int count = 1;
    private final List<SetListener> listeners = new ArrayList<SetListener>();
    private Class elementDescriptor;
    private DesignPart designPart;

    public DesignObjectSet() {
    }

    /**
     * The design comes from the part here; if the part has none, add can give objects no design
     * and registers none.
     */
    public DesignObjectSet(DesignPart designPart) {
        this.designPart = designPart;
        if (designPart != null) {
            setDesign(designPart.getDesign());
        }
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    public int size() {
        return elements.size();
    }

    public ModelObject getElement(int index) {
        return (ModelObject) elements.get(index);
    }

    public Iterator iterator() {
        return elements.iterator();
    }

    public Object[] toArray() {
        return elements.toArray();
    }

    public boolean contains(Object object) {
        return elements.contains(object);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Adds the object once, registers a design level object in the design and tells the
     * listeners.
     */
    public void add(ModelObject object) {
        // Null and objects already held are ignored, and no event fires for them.
        if (object == null || elements.contains(object)) {
            return;
        }
        elements.add(object);
        // A design the object already has is kept; only an object without one gets this set's
        // design.
        if (object.getDesign() == null) {
            object.setDesign(getDesign());
        }
        // Objects held inside other objects report false and stay out of the design's id registry.
        if (object instanceof DesignObject && getDesign() != null
                && ((DesignObject) object).isDesignLevelAccessibleObject()) {
            getDesign().addDesignObject((DesignObject) object);
        }
        fireChanged(object, SetEvent.ADDED);
    }

    public boolean remove(ModelObject object) {
        // Unregistering and the event only follow a real removal; an absent object just gives
        // false.
        boolean removed = elements.remove(object);
        if (removed) {
            if (object instanceof DesignObject && getDesign() != null
                    && ((DesignObject) object).isDesignLevelAccessibleObject()) {
                getDesign().removeDesignObject((DesignObject) object);
            }
            fireChanged(object, SetEvent.REMOVED);
        }
        return removed;
    }

    public void removeAll() {
        // Walks a snapshot because remove changes the list being iterated.
        for (Object object : elements.toArray()) {
            remove((ModelObject) object);
        }
    }

    public void addSetListener(SetListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSetListener(SetListener listener) {
        listeners.remove(listener);
    }

    protected void fireChanged(Object object, int type) {
        SetEvent event = new SetEvent(object, type);
        // A copy of the listeners, so a listener can add or remove listeners while it is being
        // told.
        for (SetListener listener : new ArrayList<SetListener>(listeners)) {
            listener.changed(this, event);
        }
    }

    public Class getElementDescriptor() {
        return elementDescriptor;
    }

    public void setElementDescriptor(Class elementDescriptor) {
        this.elementDescriptor = elementDescriptor;
    }

    /**
     * Makes a new element with the given object id (a new one when null), names it and adds it.
     */
    public ModelObject createElement(String id) {
        ModelObject object = createNewElement();
        if (object == null) {
            return null;
        }
        if (object.getDesign() == null) {
            object.setDesign(getDesign());
        }
        if (object instanceof ModelIDObject) {
            ModelIDObject idObject = (ModelIDObject) object;
            // A given non-empty id wins; otherwise an existing id is kept, and a global id is made
            // only when there is none.
            if (id != null && !id.isEmpty()) {
                idObject.setObjectID(id);
            } else if (idObject.getObjectID() == null) {
                idObject.createGlobalID();
            }
        }
        if (object.getName() == null || object.getName().isEmpty()) {
            object.setName(createName());
        }
        // The parent is set before add, so listeners told by add see the element already attached
        // to this set.
        object.setParent(this);
        add(object);
        return object;
    }

    /**
     * Sets that can make elements override this.
     */
    protected ModelObject createNewElement() {
        return null;
    }

    public String getDefaultNamePrefix() {
        Class cls = getElementDescriptor();
        // With no element class, names start with "Element", giving "Element_1" for the first
        // generated name.
        return cls == null ? "Element" : cls.getSimpleName(); //NOT !10n
    }

    /**
     * prefix_n with the first counter value not yet used as a name.
     */
    protected String createName() {
        // Example: prefix "Table", count 1 and "Table_1" taken: "Table_1" is tried and count
        // becomes 2, then "Table_2" is free and returned, and count is left at 3.
        String name = getDefaultNamePrefix() + "_" + count++;
        while (getByName(name) != null) {
            name = getDefaultNamePrefix() + "_" + count++;
        }
        return name;
    }

    public boolean canSort() {
        // Sorting is refused while the design is loading.
        return getDesign() == null || !getDesign().isLoading();
    }

    public void sort() {
        elements.sort(ModelObjectSet.NAME_COMPARATOR);
    }

    public ModelObject getByName(String name) {
        if (name != null) {
            for (Object object : elements) {
                // An exact, case-sensitive match, unlike getByLongName; createName uses it to find
                // free names.
                if (name.equals(((ModelObject) object).getName())) {
                    return (ModelObject) object;
                }
            }
        }
        return null;
    }

    /**
     * Matches the long name (schema.name for schema objects) ignoring case.
     */
    public ModelObject getByLongName(String longName) {
        if (longName != null) {
            for (Object object : elements) {
                if (longName.equalsIgnoreCase(((ModelObject) object).getLongName())) {
                    return (ModelObject) object;
                }
            }
        }
        return null;
    }

    public DesignObject getObjectByID(String id) {
        if (id != null) {
            for (Object object : elements) {
                if (object instanceof DesignObject && id.equals(((DesignObject) object).getObjectID())) {
                    return (DesignObject) object;
                }
            }
        }
        return null;
    }

    public ModelIDObject getByObjectID(String id) {
        if (id != null) {
            for (Object object : elements) {
                if (object instanceof ModelIDObject && id.equals(((ModelIDObject) object).getObjectID())) {
                    return (ModelIDObject) object;
                }
            }
        }
        return null;
    }

    public void addAllElementsTo(Collection collection) {
        collection.addAll(elements);
    }
}
