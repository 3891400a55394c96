package oracle.dbtools.crest.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.Design;

/**
 * An ordered set of model objects that tells its listeners about added and removed elements.
 * New elements are made by createNewElement and get a generated name.
 */
public class ModelObjectSet extends ModelObject implements ElementSet {

    /**
     * Orders objects by name, ignoring case.
     */
    public static final Comparator NAME_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // Null elements sort as "".
            String n1 = o1 == null ? "" : String.valueOf(((ModelObject) o1).getName());
            String n2 = o2 == null ? "" : String.valueOf(((ModelObject) o2).getName());
            // Names that differ only in case compare equal, and the sort keeps their order.
            return n1.compareToIgnoreCase(n2);
        }
    };

    protected List elements = new ArrayList();
    /**
     * The next number for generated names. It starts at 1 and only grows in createName.
     */
    protected int count = 1;
    private final List<ModelObjectSetListener> listeners = new ArrayList<ModelObjectSetListener>();
    private Class elementDescriptor;
    private boolean loadFromRepository = false;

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

    /**
     * Adds the object once and tells the listeners.
     */
    public void add(ModelObject object) {
        // Membership is tested with equals. A duplicate is ignored and fires no event.
        if (object != null && !elements.contains(object)) {
            elements.add(object);
            // An object already bound to a design keeps it.
            if (object.getDesign() == null) {
                object.setDesign(getDesign());
            }
            // Listeners are told before doAdd runs.
            fireChanged(object, ModelObjectSetEvent.ADDED);
            doAdd();
        }
    }

    /**
     * Hook run after an element was added.
     */
    public void doAdd() {
    }

    public boolean remove(ModelObject object) {
        // Removing an object that is not held fires nothing.
        boolean removed = elements.remove(object);
        if (removed) {
            fireChanged(object, ModelObjectSetEvent.REMOVED);
        }
        return removed;
    }

    /**
     * Removes every element, telling the listeners about each.
     */
    public void removeAll() {
        // Iterates over a copy because remove changes elements during the loop.
        Object[] all = elements.toArray();
        for (Object object : all) {
            remove((ModelObject) object);
        }
    }

    public void addSetListener(ModelObjectSetListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSetListener(ModelObjectSetListener listener) {
        listeners.remove(listener);
    }

    protected void fireChanged(ModelObject object, int type) {
        ModelObjectSetEvent event = new ModelObjectSetEvent(object, type);
        // A copy lets a listener add or remove listeners while the event is delivered.
        for (ModelObjectSetListener listener : new ArrayList<ModelObjectSetListener>(listeners)) {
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
        // Design, id and name are set before add, so listeners see a complete element.
        object.setDesign(getDesign());
        if (object instanceof ModelIDObject) {
            ModelIDObject idObject = (ModelIDObject) object;
            // An empty id is treated like null.
            if (id != null && !id.isEmpty()) {
                idObject.setObjectID(id);
            } else {
                idObject.createGlobalID();
            }
        }
        object.setName(createName());
        object.setParent(this);
        add(object);
        return object;
    }

    /**
     * Makes an element of the element descriptor class through its constructor taking the design
     * or its no-argument constructor. Sets of other elements override this.
     */
    protected ModelObject createNewElement() {
        Class cls = getElementDescriptor();
        if (cls == null) {
            return null;
        }
        try {
            try {
                // The constructor taking a Design is tried first, and the no-argument one only
                // when it does not exist.
                return (ModelObject) cls.getConstructor(Design.class).newInstance(getDesign());
            } catch (NoSuchMethodException e) {
                return (ModelObject) cls.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can not create element of " + cls.getName(), e); //NOT !10n
        }
    }

    /**
     * The prefix of generated names: the simple name of the element class.
     */
    public String getDefaultNamePrefix() {
        Class cls = getElementDescriptor();
        return cls == null ? "Element" : cls.getSimpleName(); //NOT !10n
    }

    /**
     * prefix_n with the first counter value not yet used as a name.
     */
    protected String createName() {
        // For example, with count 1 and Table_1 and Table_2 taken, this returns Table_3 and leaves
        // count at 4.
        String name = getDefaultNamePrefix() + "_" + count++;
        while (getByName(name) != null) {
            name = getDefaultNamePrefix() + "_" + count++;
        }
        return name;
    }

    public void nameCounterDecrement() {
        // Never goes below 1.
        if (count > 1) {
            count--;
        }
    }

    public boolean canSort() {
        return true;
    }

    public void sort() {
        elements.sort(NAME_COMPARATOR);
    }

    public ModelObject getByName(String name) {
        if (name != null) {
            for (Object object : elements) {
                // Exact, case-sensitive match, unlike NAME_COMPARATOR.
                if (name.equals(((ModelObject) object).getName())) {
                    return (ModelObject) object;
                }
            }
        }
        return null;
    }

    public void addAllElementsTo(Collection collection) {
        collection.addAll(elements);
    }

    public boolean isLoadFromRepository() {
        return loadFromRepository;
    }
}
