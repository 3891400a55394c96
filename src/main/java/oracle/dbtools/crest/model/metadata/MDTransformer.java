package oracle.dbtools.crest.model.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;

import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.IDReplacer;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyTranslator;

/**
 * Base of the transformers that save a model object to a document and load it back. A
 * transformer serves one object class: MDTransformationManager creates it and calls init with
 * the class's ClassDescription. The helpers here read and write the described properties and
 * collections through the accessors the description resolved.
 */
public abstract class MDTransformer {

    /**
     * When set, property values equal to their declared default are not written.
     */
    public static boolean SKP_DEFAULTS = false;
    /**
     * When set, the class attribute is not written.
     */
    public static boolean SKP_CLASS_NAME = false;
    /**
     * Cleared while objects are compared, so that ids do not make equal objects differ.
     */
    public static boolean includeID = true;
    /**
     * Cleared while objects are compared, so that creation and change records are left out.
     */
    public static boolean includeLoggingProps = true;

    /**
     * Set only inside the synchronized transformerFactory(), so two threads making the first call
     * still share one factory.
     */
    private static TransformerFactory transformerFactory;

    private Class objectClass;
    private ClassDescription classDescription;
    private MetaDataManager metaDataManager;
    private MDTransformationManager transformationManager;

    public void init(Class objectClass, ClassDescription cd, MetaDataManager mdManager,
            MDTransformationManager trManager) {
        this.objectClass = objectClass;
        this.classDescription = cd;
        this.metaDataManager = mdManager;
        this.transformationManager = trManager;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public MetaDataManager getMetaDataManager() {
        return metaDataManager;
    }

    public MDTransformationManager getTransformationManager() {
        return transformationManager;
    }

    /**
     * The object (or each object of a list) as a document string; null when the transformer
     * does not write strings.
     */
    public String transformFromObjectToString(Object object, List excludeProps) {
        return null;
    }

    /**
     * One shared factory, created on first use.
     */
    public static synchronized TransformerFactory transformerFactory() {
        if (transformerFactory == null) {
            transformerFactory = TransformerFactory.newInstance();
        }
        return transformerFactory;
    }

    // ---- reflection helpers ------------------------------------------------------------------

    private static Object call(Object target, Method method, Object... args) {
        // A missing object or accessor is not treated as an error. Every helper built on call then
        // returns null or does nothing, so descriptions with unresolved methods can still be
        // processed.
        if (target == null || method == null) {
            return null;
        }
        try {
            // args is always an array built from the varargs, and callers pass their value as a
            // plain Object or List. So a list or an array argument reaches the method as one
            // parameter, not spread over several.
            return method.invoke(target, args);
        } catch (Exception e) {
            // Any failure, including an exception thrown by the invoked method itself, is logged
            // and returned as null. A caller cannot tell a failed call from a method that returned
            // null.
            Logger.error(e);
            return null;
        }
    }

    /**
     * Calls a no-argument hook (such as beforeTransform); does nothing when the method is null.
     */
    public Object invokeMethod(Object object, Method method) {
        return call(object, method);
    }

    /**
     * The value returned by a no-argument getter.
     */
    public Object getObject(Object object, Method getter) {
        return call(object, getter);
    }

    /**
     * The current value of a property, through its getter; null without a getter.
     */
    public static Object getObjectForProperty(Object object, ClassDescription.PropertyDescription pd) {
        return call(object, pd.getter);
    }

    public void setObjectForProperty(Object object, ClassDescription.PropertyDescription pd, Object value) {
        call(object, pd.setter, value);
    }

    /**
     * Creates a nested object through the owner's factory method (createProperty, createPMap).
     */
    public Object createObject(Object object, Method method) {
        return call(object, method);
    }

    /**
     * Creates a collection item through the container's createItem method.
     */
    public Object createItem(Object container, Method method) {
        return call(container, method);
    }

    public void addItem(Object container, Method method, Object item) {
        call(container, method, item);
    }

    /**
     * Hands the complete list of loaded items to the container.
     */
    public void applyList(Object container, Method method, List list) {
        call(container, method, list);
    }

    public Object getItemByID(Object container, Method method, String id) {
        return call(container, method, id);
    }

    /**
     * The item of the list with that object id, or null.
     */
    Object getItemByID(List oldItems, String id, ClassDescription.CollectionDescription cold) {
        // Only ModelIDObject items are matched, by object id. When ids repeat, the first item in
        // list order is returned.
        if (oldItems == null || id == null) {
            return null;
        }
        for (Object obj : oldItems) {
            if (obj instanceof ModelIDObject && id.equals(((ModelIDObject) obj).getObjectID())) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Resolves a property saved by name (for example a tablespace or user) to its object;
     * null here, subclasses that know the storage design create or find the object.
     */
    public Object getOrCreateObjectByName(Object object, String value, ClassDescription.PropertyDescription pd) {
        return null;
    }

    /**
     * The value as it is written for a name property; subclasses add quotes for quoted names.
     */
    public String getQuotedNameProperty(Object object, ClassDescription.PropertyDescription pd, String value) {
        return value;
    }

    // ---- collections --------------------------------------------------------------------------

    /**
     * The collection object as returned by its getter (a Collection, a model set, an iterator,
     * an array or a map).
     */
    public Object getCollection(Object object, ClassDescription.CollectionDescription cold) {
        return call(object, cold.getter);
    }

    /**
     * The collection object as a Collection: model sets, iterators and arrays are copied into a
     * list, maps give their values; null when there is no collection.
     */
    public Object getObjectList(Object sourceCol, ClassDescription.CollectionDescription cold) {
        if (sourceCol == null) {
            return null;
        }
        if (sourceCol instanceof Collection) {
            return sourceCol;
        }
        if (sourceCol instanceof Map) {
            return ((Map) sourceCol).values();
        }
        // Anything else is copied item by item; an iterator returned by the getter is used up by
        // this copy.
        List list = new ArrayList();
        Iterator it = toIterator(sourceCol);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    private static Iterator toIterator(Object col) {
        if (col instanceof Collection) {
            return ((Collection) col).iterator();
        }
        if (col instanceof ElementSet) {
            return ((ElementSet) col).iterator();
        }
        if (col instanceof Iterator) {
            return (Iterator) col;
        }
        if (col instanceof Object[]) {
            return Arrays.asList((Object[]) col).iterator();
        }
        if (col instanceof Map) {
            return ((Map) col).values().iterator();
        }
        return Collections.emptyIterator();
    }

    /**
     * Iterates over the items of a collection of the object; empty when it has none.
     */
    public static Iterator getObjectsIterator(Object object, ClassDescription.CollectionDescription cold) {
        Object col = call(object, cold.getter);
        if (col == null) {
            return Collections.emptyIterator();
        }
        if (col instanceof Collection) {
            // a copy, so callers may change the collection while iterating
            return new ArrayList((Collection) col).iterator();
        }
        // Only Collections are copied. An ElementSet or a map is iterated directly, and an
        // iterator returned by the getter is handed out as it is.
        return toIterator(col);
    }

    /**
     * A copy of the items the collection holds now.
     */
    public List getListWithElements(Object container, ClassDescription.CollectionDescription cold) {
        List list = new ArrayList();
        Iterator it = getObjectsIterator(container, cold);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * Whether the items of the collection are model objects loaded one by one; map items and
     * diagram items are not.
     */
    public boolean canProcessCollectionItem(ClassDescription.CollectionDescription cold) {
        return !cold.isMapItem && !cold.isTVConnectorItem && !cold.isTVDiagramItem && !cold.isObjectViewItem;
    }

    /**
     * After loading: removes the old items that were not loaded again, and when the collection
     * is a plain list whose order matters, puts its items in the loaded order.
     */
    public void orderAndClearList(Object container, ClassDescription.CollectionDescription cold, List oldItems,
            List newItems) {
        Object col = getCollection(container, cold);
        // oldItems and newItems must not be null. Membership uses equals, so an old item equal to
        // a loaded one is kept.
        for (Object old : oldItems) {
            if (newItems.contains(old)) {
                continue;
            }
            // The owner's remove method is preferred. Removing straight from the collection is
            // only the fallback when the getter returns a Collection; otherwise the old item
            // stays.
            if (cold.removeItem != null) {
                call(container, cold.removeItem, old);
            } else if (col instanceof Collection) {
                ((Collection) col).remove(old);
            }
        }
        // Example: list [a, b, c, d] and loaded [c, x, a] give [c, a, b, d]. Loaded items still
        // present come first in loaded order, and the rest keep their order. x is absent from the
        // list and is skipped, and a duplicate in either list is placed once.
        if (col instanceof List && cold.isOrderImportant) {
            List list = (List) col;
            List ordered = new ArrayList();
            for (Object item : newItems) {
                if (list.contains(item) && !ordered.contains(item)) {
                    ordered.add(item);
                }
            }
            for (Object item : list) {
                if (!ordered.contains(item)) {
                    ordered.add(item);
                }
            }
            // The list is cleared and refilled only when the order changed, so an already ordered
            // list is not touched.
            if (!ordered.equals(list)) {
                list.clear();
                list.addAll(ordered);
            }
        }
    }

    // ---- properties as text --------------------------------------------------------------------

    public String getProperty(Object object, ClassDescription.PropertyDescription pd) {
        return getProperty(object, pd, false);
    }

    /**
     * The property value as saved text, null when there is none. Simple values go through the
     * property's translator, referred objects become their id (or their name when nameAsID is
     * set), and coded values become their code.
     */
    public String getProperty(Object object, ClassDescription.PropertyDescription pd, boolean nameAsID) {
        if (pd.getter == null) {
            return null;
        }
        Object value = call(object, pd.getter);
        if (value == null) {
            return null;
        }
        String text;
        PropertyTranslator tr = pd.propertyTranslator;
        if (tr != null) {
            text = tr.translateToString(value);
        } else if (value instanceof ModelIDObject) {
            ModelIDObject mo = (ModelIDObject) value;
            // With nameAsID the name is written. Reading it back then relies on
            // getOrCreateObjectByName, the last step of resolveReference.
            text = nameAsID ? mo.getName() : mo.getObjectID();
        } else if (pd.isReferred() && object instanceof ID_ObjectPropertyTranslator) {
            text = ((ID_ObjectPropertyTranslator) object).translateObjectToID(pd.name, value);
        } else {
            text = String.valueOf(value);
        }
        // The coded map is keyed by code. The first entry whose value equals the text replaces the
        // text with its code; text matching no value is written as it is.
        if (text != null && !pd.getCoddedEnumMap().isEmpty()) {
            for (Map.Entry<String, String> e : pd.getCoddedEnumMap().entrySet()) {
                if (text.equals(e.getValue())) {
                    text = e.getKey();
                    break;
                }
            }
        }
        // Quoting runs last, after coding, and only for stringClass properties.
        if (text != null && pd.stringClass) {
            text = getQuotedNameProperty(object, pd, text);
        }
        return text;
    }

    /**
     * Sets a property from its saved text: the reverse of getProperty.
     */
    public void setProperty(Object object, String value, ClassDescription.PropertyDescription pd) {
        if (pd.setter == null) {
            return;
        }
        // This reverses the coding in getProperty. A known code becomes its value, and text that
        // is not a code is used as it is.
        if (value != null && !pd.getCoddedEnumMap().isEmpty()) {
            String decoded = pd.getCoddedEnumMap().get(value);
            if (decoded != null) {
                value = decoded;
            }
        }
        // MetaDataManager stores only setters with exactly one parameter, so index 0 always
        // exists.
        Class type = pd.setter.getParameterTypes()[0];
        Object arg;
        if (pd.propertyTranslator != null) {
            // For translated types an empty string means no value. String properties are the
            // exception: there it is a real empty string.
            if (value == null || (value.isEmpty() && !pd.stringClass)) {
                if (type.isPrimitive()) {
                    return; // nothing to set, keep the current value
                }
                arg = null;
            } else {
                try {
                    arg = pd.propertyTranslator.translateFromString(value);
                } catch (RuntimeException e) {
                    // Text the translator cannot parse is logged, and the property keeps its
                    // current value; the rest of the load goes on.
                    Logger.error(e);
                    return;
                }
            }
        } else if (type == String.class) {
            // Without a translator, a String setter gets the text untouched, an empty string
            // included.
            arg = value;
        } else if (value == null || value.isEmpty()) {
            if (type.isPrimitive()) {
                return;
            }
            arg = null;
        } else {
            // Any other type is treated as a reference. A result of the wrong type is dropped,
            // since invoke would reject it anyway.
            arg = resolveReference(object, value, pd);
            if (arg == null || !type.isInstance(arg)) {
                return;
            }
        }
        call(object, pd.setter, arg);
    }

    /**
     * Finds the object a referred property names: through the owner's translator, by id in the
     * owner's design, or by name.
     */
    private Object resolveReference(Object object, String value, ClassDescription.PropertyDescription pd) {
        Object res = null;
        // The first non-null result wins: the owner's own translator, then the design's id lookup,
        // then the lookup by name.
        if (object instanceof ID_ObjectPropertyTranslator) {
            res = ((ID_ObjectPropertyTranslator) object).translateIdToObject(pd.name, value);
        }
        if (res == null && object instanceof ModelIDObject) {
            Design design = ((ModelIDObject) object).getDesign();
            if (design != null) {
                res = design.getDesignObject(value);
            }
        }
        if (res == null) {
            res = getOrCreateObjectByName(object, value, pd);
        }
        return res;
    }

    /**
     * Gives a property that is absent from the document its default: the declared default for
     * simple values; a nested object is removed through its remove method.
     */
    public void setDefaultProperty(Object object, ClassDescription.PropertyDescription pd) {
        if (pd.isSimpleClass() || pd.isStringClass()) {
            String def = pd.defaultValue;
            // An empty default means none. String properties are the exception: there it sets the
            // empty string.
            if (def == null || (def.isEmpty() && !pd.isStringClass())) {
                return;
            }
            setProperty(object, def, pd);
        } else if (pd.removeProperty != null) {
            call(object, pd.removeProperty);
        }
    }

    // ---- shared by the readers ----------------------------------------------------------------

    /**
     * The object a loaded collection item stands for: found by id (through the collection's
     * getItemByID method, the storage design, the design or the old items) or, failing that,
     * created through the container (a proxy item is only translated, never created). A
     * created item gets the id.
     */
    protected Object resolveItem(Object container, String id, String itemClass,
            ClassDescription.CollectionDescription cold, List oldItems) {
        Object object = null;
        // An empty id is handled like a missing one, so the item keeps whatever id it already has.
        if (id != null && !id.isEmpty()) {
            // Lookup order: the collection's own getItemByID, else the storage design for storage
            // containers, then the old items.
            if (cold.getItemByID != null) {
                object = getItemByID(container, cold.getItemByID, id);
            } else if (container instanceof StorageObject) {
                object = ((StorageObject) container).getStorageDesign().getStorageObject(id);
            } else if (container instanceof StorageDesign) {
                object = ((StorageDesign) container).getStorageObject(id);
            }
            if (object == null) {
                object = getItemByID(oldItems, id, cold);
            }
        } else {
            id = null;
        }
        if (object == null) {
            // A proxy item is never created; a failed translation returns null.
            if (cold.isProxyitem) {
                if (container instanceof ID_ObjectPropertyTranslator) {
                    object = ((ID_ObjectPropertyTranslator) container).translateIdToObject(itemClass, id);
                }
                return object;
            }
            // Translation is tried only when the collection has no getItemByID of its own.
            if (cold.getItemByID == null && id != null && container instanceof ID_ObjectPropertyTranslator) {
                object = ((ID_ObjectPropertyTranslator) container).translateIdToObject(cold.itemXmlName, id);
            }
            if (object == null) {
                object = createItem(container, cold.createItem);
            }
        }
        // The document's id is put on the found or created object. setObjectID is skipped when the
        // id already matches.
        if (object instanceof ModelIDObject && id != null && !id.equals(((ModelIDObject) object).getObjectID())) {
            ((ModelIDObject) object).setObjectID(id);
        }
        return object;
    }

    /**
     * The object a referenced id stands for, for collections of references.
     */
    protected Object resolveReferenceItem(Object container, String id, ClassDescription.CollectionDescription cold) {
        Object object = getItemByID(container, cold.getItemByID, id);
        if (object == null && container instanceof ID_ObjectPropertyTranslator) {
            object = ((ID_ObjectPropertyTranslator) container).translateIdToObject(cold.xmlName, id);
        }
        if (object == null && container instanceof ModelIDObject && ((ModelIDObject) container).getDesign() != null) {
            object = ((ModelIDObject) container).getDesign().getDesignObject(id);
        }
        return object;
    }

    /**
     * Prepares loaded text for setProperty: ids are passed through the owner's id replacement,
     * and a quoted name loses its quotes and marks the object as having a quoted name.
     */
    protected String prepareLoadedValue(Object object, String value, ClassDescription.PropertyDescription pd) {
        if (value == null) {
            return null;
        }
        // Ids are replaced before the quote test, so that test sees the replaced text.
        if (pd.isID || pd.isListOfRefs) {
            if (object instanceof ModelIDObject) {
                value = ((ModelIDObject) object).replaceIDsInValue(value);
            } else if (object instanceof IDReplacer) {
                value = ((IDReplacer) object).replaceIDsInValue(value);
            }
        }
        // A value must have at least two characters: two quote characters become empty, while a
        // single quote character is kept. Only name records the quotes; sourceObjName and
        // sourceObjSchema just lose them.
        if (object instanceof ModelObject && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") //$NON-NLS-1$ //$NON-NLS-2$
                && ("name".equals(pd.name) || "sourceObjName".equals(pd.name) || "sourceObjSchema".equals(pd.name))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            value = value.substring(1, value.length() - 1);
            if ("name".equals(pd.name)) { //$NON-NLS-1$
                ((ModelObject) object).setNameHasQuotes(true);
            }
        }
        return value;
    }

    /**
     * Whether the property is left out by the include and exclude lists (matched on the
     * property name and on its xml name).
     */
    protected static boolean skipped(String name, String xmlName, Collection include, Collection exclude) {
        // Exclude wins over include, so a name in both lists is skipped. A null include list keeps
        // everything not excluded.
        if (exclude != null && (exclude.contains(name) || exclude.contains(xmlName))) {
            return true;
        }
        return include != null && !include.contains(name) && !include.contains(xmlName);
    }
}
