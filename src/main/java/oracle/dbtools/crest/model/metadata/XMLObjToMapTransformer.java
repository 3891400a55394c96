/*
 * Builds a map from a model object, guided by its ClassDescription; XMLMapToObjTransformer applies
 * such a map and XMLFromMapToSteramTransformer writes it as XML. transformFromObject calls
 * beforeTransform first, then records the class name, direct properties, proxy properties and
 * collections. propertyValue converts each property by kind. Nested objects and collection items
 * recurse through mapperFor, which finds the transformer registered for their class. The shared
 * flags SKP_CLASS_NAME, SKP_DEFAULTS, includeLoggingProps and includeID decide what is left out.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.util.propertymap.PropertyMap;

/**
 * Turns a model object into a map, driven by its ClassDescription; XMLMapToObjTransformer
 * applies such a map to an object. The map form, shared by the map transformers:
 * <ul>
 * <li>"class": the object's class name;</li>
 * <li>each plain property under its xml name: its saved text;</li>
 * <li>property maps and maps: a map of strings; rectangles: a map of x, y, width, height;</li>
 * <li>nested objects: their own map;</li>
 * <li>each collection under its xml name: a list of item maps, of item ids for references,
 * or of the items' maps for map items.</li>
 * </ul>
 */
public class XMLObjToMapTransformer extends MDTransformer implements MDXMLConstants {

    /**
     * The object's map. When parent is given the map is also put into it under tagName.
     * includeProps and includeCollections, when given, limit the properties and collections of
     * this object (not of nested ones) to those names; names in excludeProps are left out.
     */
    public Map transformFromObject(Object object, String tagName, Map parent, boolean processExternals,
            boolean skipClassName, List includeProps, List includeCollections, List excludeProps) {
        // A LinkedHashMap keeps entries in the order they are added here.
        Map map = new LinkedHashMap();
        ClassDescription cd = getClassDescription();
        invokeMethod(object, cd.beforeTransform);
        // The class name is left out when either the shared SKP_CLASS_NAME flag or the
        // skipClassName argument is set. The writer then falls back to the declared class.
        if (!SKP_CLASS_NAME && !skipClassName) {
            map.put(CLASS_ATTR, object.getClass().getName());
        }
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            // A property is skipped when it has no getter, is filtered by the include or exclude
            // lists, or is a logging, id or external property whose flag is off.
            if (pd.getter == null || skipped(pd.name, pd.xmlName, includeProps, excludeProps)
                    || pd.isLoggingProp && !includeLoggingProps || pd.isID && !includeID
                    || pd.isExternalProperty && !processExternals) {
                continue;
            }
            Object value = propertyValue(object, pd, processExternals, excludeProps);
            // Null values are not put. The key is then absent, so applying the map leaves that
            // property unchanged rather than resetting it.
            if (value != null) {
                map.put(pd.xmlName, value);
            }
        }
        // Proxy values go into the same flat map. A proxy property with the same xml name as a
        // direct one overwrites it, since it is put later.
        for (ClassDescription.ProxyProperties pp : cd.proxyProperties) {
            Object proxy = getObject(object, pp.proxyGetter);
            if (proxy != null) {
                for (ClassDescription.PropertyDescription pd : pp.proxyProperties) {
                    if (pd.getter != null && !skipped(pd.name, pd.xmlName, includeProps, excludeProps)) {
                        Object value = propertyValue(proxy, pd, processExternals, excludeProps);
                        if (value != null) {
                            map.put(pd.xmlName, value);
                        }
                    }
                }
            }
        }
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            if (skipped(cold.name, cold.xmlName, includeCollections, excludeProps)
                    || cold.isExternalCollection && !processExternals) {
                continue;
            }
            // A collection that is not a Collection gets no key. A collection that is one always
            // gets a list, even an empty one.
            Object col = getObjectList(getCollection(object, cold), cold);
            if (!(col instanceof Collection)) {
                continue;
            }
            List items = new ArrayList();
            for (Object item : (Collection) col) {
                if (item == null) {
                    continue;
                }
                // A reference is stored as the item's object id. Otherwise the owner translates it
                // when it implements ID_ObjectPropertyTranslator, and items fitting neither case
                // are dropped.
                if (cold.itemIsRef) {
                    if (item instanceof ModelIDObject) {
                        items.add(((ModelIDObject) item).getObjectID());
                    } else if (object instanceof ID_ObjectPropertyTranslator) {
                        items.add(((ID_ObjectPropertyTranslator) object).translateObjectToID(null, item));
                    }
                } else if (item instanceof Map) {
                    items.add(new LinkedHashMap((Map) item));
                } else {
                    // Other items are mapped by their class's transformer with no include lists,
                    // but excludeProps is passed down. An item without a transformer is dropped.
                    XMLObjToMapTransformer tr = mapperFor(item.getClass());
                    if (tr != null) {
                        items.add(tr.transformFromObject(item, null, null, processExternals, false, null, null,
                                excludeProps));
                    }
                }
            }
            map.put(cold.xmlName, items);
        }
        // The map is put into parent under tagName as given, even when tagName is null.
        if (parent != null) {
            parent.put(tagName, map);
        }
        return map;
    }

    /**
     * Cases are tested in the order rectangle, property map, map, simple value and nested object,
     * the same order the applier uses.
     */
    private Object propertyValue(Object object, ClassDescription.PropertyDescription pd, boolean processExternals,
            List excludeProps) {
        if (pd.isRectangle) {
            Object obj = getObjectForProperty(object, pd);
            if (obj instanceof Rectangle) {
                Rectangle r = (Rectangle) obj;
                Map m = new LinkedHashMap();
                // Each rectangle field is stored as text, so Rectangle(10, 20, 30, 40) gives "10",
                // "20", "30" and "40" under the RECT_ keys.
                m.put(XMLObjToStreamTransformer.RECT_X, String.valueOf(r.x));
                m.put(XMLObjToStreamTransformer.RECT_Y, String.valueOf(r.y));
                m.put(XMLObjToStreamTransformer.RECT_WIDTH, String.valueOf(r.width));
                m.put(XMLObjToStreamTransformer.RECT_HEIGHT, String.valueOf(r.height));
                return m;
            }
            return null;
        }
        if (pd.isPropertyMap) {
            Object obj = getObjectForProperty(object, pd);
            if (obj instanceof PropertyMap) {
                Map m = new LinkedHashMap();
                PropertyMap pm = (PropertyMap) obj;
                for (Iterator it = pm.getPropertyNames(); it.hasNext();) {
                    String key = (String) it.next();
                    // Names and values that are null are skipped, so the copy holds only non-null
                    // string pairs.
                    if (key != null && pm.getProperty(key) != null) {
                        m.put(key, pm.getProperty(key));
                    }
                }
                return m;
            }
            return null;
        }
        if (pd.isMap) {
            Object obj = getObjectForProperty(object, pd);
            return obj instanceof Map ? new LinkedHashMap((Map) obj) : null;
        }
        if (pd.isSimpleClass() || pd.isStringClass() || pd.isReferred() || pd.isListOfRefs) {
            String value = getProperty(object, pd);
            // With SKP_DEFAULTS, a value equal to the default ignoring case is dropped. For
            // example, default "false" and value "FALSE" gives no key, so a later apply leaves the
            // property unchanged.
            if (value != null && SKP_DEFAULTS && value.equalsIgnoreCase(pd.defaultValue)) {
                return null;
            }
            return value;
        }
        // A nested object is mapped by its class's transformer using the property's skipClassName;
        // with no transformer the property is left out.
        Object nested = getObjectForProperty(object, pd);
        if (nested != null) {
            XMLObjToMapTransformer tr = mapperFor(nested.getClass());
            if (tr != null) {
                return tr.transformFromObject(nested, null, null, processExternals, pd.skipClassName, null, null,
                        excludeProps);
            }
        }
        return null;
    }

    /**
     * The object's own class returns this transformer. Otherwise the registered from-object
     * transformer is used if it is of this type, and null otherwise.
     */
    XMLObjToMapTransformer mapperFor(Class cls) {
        if (cls.equals(getObjectClass())) {
            return this;
        }
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(cls);
        return trs != null && trs.getFromObjectTransformer() instanceof XMLObjToMapTransformer
                ? (XMLObjToMapTransformer) trs.getFromObjectTransformer() : null;
    }
}
