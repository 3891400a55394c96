/*
 * Fills an existing object from its XML element, from a parsed Document or from a file parsed here
 * with external entities and external DTDs turned off. read drives the whole pass: plain
 * properties in description order, proxy properties, the object's own property map, then
 * collections, with selected items created up front and deferred properties read just before or
 * after the collection they are tied to, and finally the afterInit hooks. Nested objects and
 * collection items are handed to the reader registered for their runtime class in the same
 * transformation manager, carrying the same processExternals flag and exclusion list down the
 * tree. Runtime errors while reading are logged, not thrown, so a failure can leave the object
 * partly filled.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyMap;

/**
 * Reads a model object back from the XML written by XMLObjToStreamTransformer, driven by the
 * object's ClassDescription: attributes and child elements set the properties (absent ones get
 * their defaults), nested elements fill nested objects, and collection elements bring the
 * container's items in line with the document, reusing items with the same id.
 */
public class XMLToObjectTransformer extends MDTransformer implements MDXMLConstants {

    public void transformToObject(Object object, Document doc, List excludeProps) {
        // A null object, document or root element makes this a no-op.
        if (object == null || doc == null || doc.getDocumentElement() == null) {
            return;
        }
        transformToObject(object, doc.getDocumentElement(), false, excludeProps);
    }

    public void transformToObject(Object object, File file, List excludeProps) throws IOException {
        // External properties and collections are not read through this overload.
        transformToObject(object, file, false, excludeProps);
    }

    public void transformToObject(Object object, File file, boolean processExternals, List excludeProps)
            throws IOException {
        // Parse errors reach the caller as IOException; errors while filling the object are only
        // logged.
        transformToObject(object, parse(file).getDocumentElement(), processExternals, excludeProps);
    }

    static Document parse(File file) throws IOException {
        // A missing file fails with the path as message before any parser is created.
        if (!file.exists()) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings keep parsing to the file's own content: external general and
            // parameter entities, external DTDs and XInclude are not resolved, and entity
            // references are not expanded.
            dbf.setExpandEntityReferences(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            dbf.setXIncludeAware(false);
            return dbf.newDocumentBuilder().parse(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(file.getPath() + ": " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Reads the element into the object. Names in excludeProps (property or collection names)
     * are left as they are.
     */
    public void transformToObject(Object object, Element element, boolean processExternals, List excludeProps) {
        try {
            // Only RuntimeException is caught; whatever was set before the failure stays set.
            read(object, element, processExternals, excludeProps);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    void read(Object object, Element element, boolean processExternals, Collection exclude) {
        ClassDescription cd = getClassDescription();
        Map<String, List<Element>> children = children(element);

        // Properties tied to a collection, or flagged to come after collections, are held back
        // here and read once the collections are in place.
        List<ClassDescription.PropertyDescription> deferred = new ArrayList<ClassDescription.PropertyDescription>();
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            if (excluded(pd, processExternals, exclude)) {
                continue;
            }
            if (pd.isAfterCollectionProcessing || notEmpty(pd.beforeCollection) || notEmpty(pd.afterCollection)) {
                deferred.add(pd);
                continue;
            }
            readProperty(object, pd, element, children, processExternals, exclude);
        }
        // Proxy properties are read from this same element but set on the object the proxy getter
        // returns; a null proxy skips them, and they are never deferred.
        for (ClassDescription.ProxyProperties pp : cd.proxyProperties) {
            Object proxy = getObject(object, pp.proxyGetter);
            if (proxy != null) {
                for (ClassDescription.PropertyDescription pd : pp.proxyProperties) {
                    if (!excluded(pd, processExternals, exclude)) {
                        readProperty(proxy, pd, element, children, processExternals, exclude);
                    }
                }
            }
        }
        if (cd.isPropertyMap && object instanceof PropertyMap) {
            Element pmEl = first(children, PROPERTY_MAP_TAG, null);
            if (pmEl != null) {
                PropertyMap pm = (PropertyMap) object;
                // The object's own property map is replaced rather than merged; with no such
                // element, its current properties are kept.
                pm.clearProperties();
                fillEntries(pmEl, null, pm, null);
            }
        }

        List<ClassDescription.CollectionDescription> collections = new ArrayList<ClassDescription.CollectionDescription>();
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            // Collections can be excluded by either their name or their XML name, as properties
            // can.
            if (exclude != null && (exclude.contains(cold.name) || exclude.contains(cold.xmlName))) {
                continue;
            }
            if (cold.isExternalCollection && !processExternals) {
                continue;
            }
            collections.add(cold);
        }
        // items other collections refer to are created before any collection is read
        for (ClassDescription.CollectionDescription cold : collections) {
            // By operator precedence this reads createAllItemsFirst, or an external collection in
            // a class flagged isCreateAllExtItemsFirst.
            if (cold.createAllItemsFirst || cold.isExternalCollection && cd.isCreateAllExtItemsFirst) {
                createItemsFirst(object, cold, children);
            }
        }
        for (ClassDescription.CollectionDescription cold : collections) {
            // A deferred property is read only when its collection is in this list, so one tied to
            // an excluded or skipped collection is not read at all.
            for (ClassDescription.PropertyDescription pd : deferred) {
                if (cold.name != null && cold.name.equals(pd.beforeCollection)) {
                    readProperty(object, pd, element, children, processExternals, exclude);
                }
            }
            readCollection(object, cold, children, processExternals, exclude);
            for (ClassDescription.PropertyDescription pd : deferred) {
                if (cold.name != null && cold.name.equals(pd.afterCollection)) {
                    readProperty(object, pd, element, children, processExternals, exclude);
                }
            }
        }
        for (ClassDescription.PropertyDescription pd : deferred) {
            // Properties flagged to come after collections but tied to none are read once every
            // collection is done.
            if (pd.isAfterCollectionProcessing && !notEmpty(pd.beforeCollection) && !notEmpty(pd.afterCollection)) {
                readProperty(object, pd, element, children, processExternals, exclude);
            }
        }

        // afterInit runs after everything has been read; afterInitExt runs only on passes that
        // include externals.
        invokeMethod(object, cd.afterInit);
        if (processExternals) {
            invokeMethod(object, cd.afterInitExt);
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private boolean excluded(ClassDescription.PropertyDescription pd, boolean processExternals, Collection exclude) {
        // A property without an XML name is never read, and an external one is read only when
        // processExternals is set.
        if (pd.xmlName == null || pd.xmlName.isEmpty()) {
            return true;
        }
        if (pd.isExternalProperty && !processExternals) {
            return true;
        }
        return exclude != null && (exclude.contains(pd.name) || exclude.contains(pd.xmlName));
    }

    /**
     * Direct child elements by tag name, in document order.
     */
    static Map<String, List<Element>> children(Element element) {
        // Only direct element children are kept; text and comments are dropped, and each tag's
        // list keeps document order.
        Map<String, List<Element>> map = new HashMap<String, List<Element>>();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                map.computeIfAbsent(e.getTagName(), k -> new ArrayList<Element>()).add(e);
            }
        }
        return map;
    }

    static List<Element> childElements(Element element) {
        List<Element> list = new ArrayList<Element>();
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

    static Element first(Map<String, List<Element>> children, String name, String oldName) {
        // The old name is tried when the current name is null or has no elements, e.g. a child
        // named only by oldName is still found.
        List<Element> list = name == null ? null : children.get(name);
        if ((list == null || list.isEmpty()) && oldName != null) {
            list = children.get(oldName);
        }
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static String attribute(Element element, String name, String oldName) {
        // A present but empty attribute returns "" and so is set as a value, while an absent one
        // returns null and leads to the default.
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        if (oldName != null && element.hasAttribute(oldName)) {
            return element.getAttribute(oldName);
        }
        return null;
    }

    private static int intAttr(Element e, String name) {
        try {
            // An absent or non-numeric attribute reads as 0, e.g. "" fails to parse and gives 0,
            // while " 12 " gives 12.
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    void readProperty(Object object, ClassDescription.PropertyDescription pd, Element element,
            Map<String, List<Element>> children, boolean processExternals, Collection exclude) {
        // A missing rectangle element leaves the property as it was; no default is applied.
        if (pd.isRectangle) {
            Element child = first(children, pd.xmlName, pd.oldXmlName);
            if (child != null && pd.setter != null) {
                setObjectForProperty(object, pd, new Rectangle(intAttr(child, XMLObjToStreamTransformer.RECT_X),
                        intAttr(child, XMLObjToStreamTransformer.RECT_Y),
                        intAttr(child, XMLObjToStreamTransformer.RECT_WIDTH),
                        intAttr(child, XMLObjToStreamTransformer.RECT_HEIGHT)));
            }
        } else if (pd.isPropertyMap) {
            Element child = first(children, pd.xmlName, pd.oldXmlName);
            Object obj = getObjectForProperty(object, pd);
            boolean created = false;
            // An existing map is cleared even when the element is absent; a new map is made
            // through createPMap only when the element exists, and only a new one is passed to the
            // setter.
            if (obj == null && child != null) {
                obj = createObject(object, pd.createPMap);
                created = true;
            }
            if (obj instanceof PropertyMap) {
                PropertyMap pm = (PropertyMap) obj;
                if (!created) {
                    pm.clearProperties();
                }
                if (child != null) {
                    fillEntries(child, pd, pm, null);
                }
                if (created && pd.setter != null) {
                    setObjectForProperty(object, pd, obj);
                }
            }
        } else if (pd.isMap) {
            Element child = first(children, pd.xmlName, pd.oldXmlName);
            Object obj = getObjectForProperty(object, pd);
            // Entries are added to an existing map without clearing it; no map is created when the
            // getter returns null.
            if (child != null && obj instanceof Map) {
                fillEntries(child, pd, null, (Map) obj);
            }
        } else if (pd.isSimpleClass() || pd.isStringClass() || pd.isReferred() || pd.isListOfRefs) {
            String value;
            // Text is not trimmed; an absent attribute or element sets the default, and a present
            // value goes through prepareLoadedValue before it is set.
            if (XMLObjToStreamTransformer.isXmlAttribute(pd)) {
                value = attribute(element, pd.xmlName, pd.oldXmlName);
            } else {
                Element child = first(children, pd.xmlName, pd.oldXmlName);
                value = child == null ? null : child.getTextContent();
            }
            if (value == null) {
                setDefaultProperty(object, pd);
            } else {
                setProperty(object, prepareLoadedValue(object, value, pd), pd);
            }
        } else {
            Element child = first(children, pd.xmlName, pd.oldXmlName);
            if (child == null) {
                setDefaultProperty(object, pd);
                return;
            }
            // An existing nested object is filled in place; only when there is none is the
            // createProperty factory tried, then a reflective instance, the latter only when a
            // setter exists.
            Object nested = getObjectForProperty(object, pd);
            if (nested == null && pd.createProperty != null) {
                nested = createObject(object, pd.createProperty);
            }
            if (nested == null && pd.setter != null) {
                nested = newInstance(child.getAttribute(CLASS_ATTR), pd.className);
            }
            if (nested != null) {
                // The reader follows the nested object's runtime class; without one the object is
                // still passed to the setter, unread.
                XMLToObjectTransformer tr = readerFor(nested.getClass());
                if (tr != null) {
                    tr.read(nested, child, processExternals, exclude);
                }
                if (pd.setter != null) {
                    setObjectForProperty(object, pd, nested);
                }
            }
        }
    }

    /**
     * A new object of the class the element names (or the declared class), through its public
     * no-argument constructor; null when there is none.
     */
    private static Object newInstance(String className, String declared) {
        // A class attribute must name a class assignable to the declared one, e.g. attribute B
        // with declared A builds B only if A.isAssignableFrom(B); a named class with no declared
        // class gives null.
        String name = className != null && !className.isEmpty() ? className : declared;
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            ClassLoader loader = XMLToObjectTransformer.class.getClassLoader();
            // The class is loaded without being initialised, through this class's loader; any
            // reflective or linkage failure gives null.
            Class<?> cls = Class.forName(name, false, loader);
            if (!name.equals(declared)) {
                if (declared == null || declared.isEmpty()
                        || !Class.forName(declared, false, loader).isAssignableFrom(cls)) {
                    return null;
                }
            }
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static void fillEntries(Element parent, ClassDescription.PropertyDescription pd, PropertyMap pm, Map map) {
        // Entries go into pm when it is given, otherwise into map, so map must not be null when pm
        // is null.
        String keyAttr = pd != null && pd.pmKeyName != null ? pd.pmKeyName : NAME_ATTR;
        String valueAttr = pd != null && pd.pmValueName != null ? pd.pmValueName : VALUE_ATTR;
        for (Element item : childElements(parent)) {
            String key = item.getAttribute(keyAttr);
            // Children without a key are skipped; an absent value attribute stores an empty
            // string.
            if (key.isEmpty()) {
                continue;
            }
            String value = item.getAttribute(valueAttr);
            if (pm != null) {
                pm.setProperty(key, value);
            } else {
                map.put(key, value);
            }
        }
    }

    private void createItemsFirst(Object container, ClassDescription.CollectionDescription cold,
            Map<String, List<Element>> children) {
        Element colEl = first(children, collectionTag(cold), null);
        // Reference collections and those that cannot be processed item by item are skipped; item
        // properties are not read here but later by readCollection.
        if (colEl == null || cold.itemIsRef || !canProcessCollectionItem(cold)) {
            return;
        }
        List oldItems = getListWithElements(container, cold);
        for (Element item : childElements(colEl)) {
            Object object = resolveItem(container, item.getAttribute(ID_ATTR), item.getAttribute(CLASS_ATTR), cold,
                    oldItems);
            if (object != null) {
                addIfMissing(container, cold, object);
                // Each created item is appended to oldItems, the list resolveItem consults for the
                // elements after it.
                oldItems.add(object);
            }
        }
    }

    private static String collectionTag(ClassDescription.CollectionDescription cold) {
        // Falls back to the collection name when there is no XML name.
        return cold.xmlName == null || cold.xmlName.isEmpty() ? cold.name : cold.xmlName;
    }

    private void addIfMissing(Object container, ClassDescription.CollectionDescription cold, Object item) {
        // An item already in the collection is not added again; otherwise the described addItem
        // method is used, else a native list takes it directly, else nothing is added.
        Object col = getObjectList(getCollection(container, cold), cold);
        if (col instanceof Collection && ((Collection) col).contains(item)) {
            return;
        }
        if (cold.addItem != null) {
            addItem(container, cold.addItem, item);
        } else if (cold.nativeList && col instanceof Collection) {
            ((Collection) col).add(item);
        }
    }

    void readCollection(Object container, ClassDescription.CollectionDescription cold,
            Map<String, List<Element>> children, boolean processExternals, Collection exclude) {
        if (!canProcessCollectionItem(cold)) {
            // Only map-item collections with applyList are read here, each item becoming a map of
            // default name and value attributes; with no collection element, applyList gets an
            // empty list.
            if (cold.isMapItem && cold.applyList != null) {
                List list = new ArrayList();
                Element colEl = first(children, collectionTag(cold), null);
                if (colEl != null) {
                    for (Element item : childElements(colEl)) {
                        Map map = new LinkedHashMap();
                        fillEntries(item, null, null, map);
                        list.add(map);
                    }
                }
                applyList(container, cold.applyList, list);
            }
            return;
        }
        List oldItems = getListWithElements(container, cold);
        List newItems = new ArrayList();
        if (cold.itemIsRef && cold.listOfRefs) {
            Element refs = first(children, cold.refsXMLName != null ? cold.refsXMLName : collectionTag(cold), null);
            if (refs != null) {
                // Ids are separated by single spaces; empty tokens are dropped in addReference.
                for (String id : refs.getTextContent().trim().split(" ")) { //$NON-NLS-1$
                    addReference(container, cold, id, newItems);
                }
            }
        } else {
            Element colEl = first(children, collectionTag(cold), null);
            if (colEl != null) {
                for (Element item : childElements(colEl)) {
                    if (cold.itemIsRef) {
                        addReference(container, cold, item.getTextContent().trim(), newItems);
                        continue;
                    }
                    // Each item is resolved by its id and class against the current items, read
                    // with the reader for its runtime class, put into the container if missing,
                    // and collected in document order.
                    Object object = resolveItem(container, item.getAttribute(ID_ATTR), item.getAttribute(CLASS_ATTR),
                            cold, oldItems);
                    if (object == null) {
                        continue;
                    }
                    XMLToObjectTransformer tr = readerFor(object.getClass());
                    if (tr != null) {
                        tr.read(object, item, processExternals, exclude);
                    }
                    addIfMissing(container, cold, object);
                    newItems.add(object);
                }
            }
        }
        // With applyList the whole new list is handed over; otherwise orderAndClearList receives
        // the old and new lists to bring the container in line with the document.
        if (cold.applyList != null) {
            applyList(container, cold.applyList, newItems);
        } else {
            orderAndClearList(container, cold, oldItems, newItems);
        }
    }

    private void addReference(Object container, ClassDescription.CollectionDescription cold, String id, List newItems) {
        // Empty ids are skipped, and an id that resolves to nothing is dropped without notice.
        if (id == null || id.isEmpty()) {
            return;
        }
        Object object = resolveReferenceItem(container, id, cold);
        if (object != null) {
            addIfMissing(container, cold, object);
            newItems.add(object);
        }
    }

    /**
     * The XML reader for objects of the class, from the same transformation manager.
     */
    XMLToObjectTransformer readerFor(Class cls) {
        // The reader's own class returns this without a lookup; every other class, subclasses
        // included, is looked up in the manager.
        if (cls.equals(getObjectClass())) {
            return this;
        }
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(cls);
        if (trs != null && trs.getToObjectTransformer() instanceof XMLToObjectTransformer) {
            return (XMLToObjectTransformer) trs.getToObjectTransformer();
        }
        return null;
    }
}
