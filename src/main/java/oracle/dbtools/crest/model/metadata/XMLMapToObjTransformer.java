/*
 * Applies a map in the form XMLObjToMapTransformer produces onto an existing object, guided by its
 * ClassDescription. transformFromMap sets direct properties, then proxy properties, then
 * collections, and calls afterInit last. applyProperty picks the handling by property kind and
 * recurses into nested maps through applierFor. applyCollection resolves each item, either from a
 * reference id or from the id and class among the existing items. It then fills the item, adds it
 * when it is not present yet, and hands the new list to applyList or orderAndClearList. A key
 * absent from the map leaves that part of the object as it is.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.util.propertymap.PropertyMap;

/**
 * Applies a map in the form XMLObjToMapTransformer gives to a model object: the properties and
 * collections the map holds are set; those it does not hold are left as they are.
 */
public class XMLMapToObjTransformer extends MDTransformer implements MDXMLConstants {

    /**
     * includeProps and includeCollections, when given, limit what is applied to this object to
     * those names.
     */
    public void transformFromMap(Object object, Map map, boolean processExternals, List includeProps,
            List includeCollections) {
        // With a null object or map nothing happens, and afterInit is not called either.
        if (object == null || map == null) {
            return;
        }
        ClassDescription cd = getClassDescription();
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            // A property is applied only when its key is present in the map, even with a null
            // value, which resets it to its default. External properties need processExternals.
            if (skipped(pd.name, pd.xmlName, includeProps, null) || !map.containsKey(pd.xmlName)
                    || pd.isExternalProperty && !processExternals) {
                continue;
            }
            applyProperty(object, pd, map.get(pd.xmlName), processExternals);
        }
        // Proxy properties are applied to the object the proxy getter returns, and skipped when it
        // returns null. Only the include list and the presence of the key are checked here.
        for (ClassDescription.ProxyProperties pp : cd.proxyProperties) {
            Object proxy = getObject(object, pp.proxyGetter);
            if (proxy != null) {
                for (ClassDescription.PropertyDescription pd : pp.proxyProperties) {
                    if (!skipped(pd.name, pd.xmlName, includeProps, null) && map.containsKey(pd.xmlName)) {
                        applyProperty(proxy, pd, map.get(pd.xmlName), processExternals);
                    }
                }
            }
        }
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            // A collection changes only when its key holds a List; a missing key or a value of
            // another type leaves it untouched.
            if (skipped(cold.name, cold.xmlName, includeCollections, null) || !(map.get(cold.xmlName) instanceof List)
                    || cold.isExternalCollection && !processExternals) {
                continue;
            }
            applyCollection(object, cold, (List) map.get(cold.xmlName), processExternals);
        }
        // afterInit runs after every property and collection has been applied, so it sees the
        // final state.
        invokeMethod(object, cd.afterInit);
    }

    /**
     * A missing or non-numeric value gives 0: String.valueOf(null) is "null", which fails to
     * parse. For example, {x="5"} gives x 5 and y 0.
     */
    private static int intOf(Map m, String key) {
        try {
            return Integer.parseInt(String.valueOf(m.get(key)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void applyProperty(Object object, ClassDescription.PropertyDescription pd, Object value,
            boolean processExternals) {
        if (pd.isRectangle) {
            // Rectangles are set only from a map value and only when there is a setter; anything
            // else leaves the property unchanged.
            if (value instanceof Map && pd.setter != null) {
                Map m = (Map) value;
                setObjectForProperty(object, pd, new Rectangle(intOf(m, XMLObjToStreamTransformer.RECT_X),
                        intOf(m, XMLObjToStreamTransformer.RECT_Y), intOf(m, XMLObjToStreamTransformer.RECT_WIDTH),
                        intOf(m, XMLObjToStreamTransformer.RECT_HEIGHT)));
            }
        } else if (pd.isPropertyMap) {
            Object obj = getObjectForProperty(object, pd);
            boolean created = false;
            // A missing property map is created through createPMap and set back only if it was
            // created here. An existing map is filled in place.
            if (obj == null) {
                obj = createObject(object, pd.createPMap);
                created = true;
            }
            if (obj instanceof PropertyMap && value instanceof Map) {
                PropertyMap pm = (PropertyMap) obj;
                // Clearing first makes the object's property map equal to the given map; keys
                // absent from the value are removed. Entries with a null key or value are skipped,
                // and values are stored as strings.
                pm.clearProperties();
                for (Object o : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    if (e.getKey() != null && e.getValue() != null) {
                        pm.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
                if (created && pd.setter != null) {
                    setObjectForProperty(object, pd, obj);
                }
            }
        } else if (pd.isMap) {
            Object obj = getObjectForProperty(object, pd);
            // A plain map is replaced in place. It must already exist through the getter, since no
            // map is created here.
            if (obj instanceof Map && value instanceof Map) {
                ((Map) obj).clear();
                ((Map) obj).putAll((Map) value);
            }
        } else if (pd.isSimpleClass() || pd.isStringClass() || pd.isReferred() || pd.isListOfRefs) {
            // A null value resets the property to its default; otherwise the text is converted by
            // prepareLoadedValue before it is set.
            if (value == null) {
                setDefaultProperty(object, pd);
            } else {
                setProperty(object, prepareLoadedValue(object, String.valueOf(value), pd), pd);
            }
        } else if (value instanceof Map) {
            // A nested object is reused or created through createProperty and filled with no
            // include lists. It is then passed to the setter again even when it already existed.
            Object nested = getObjectForProperty(object, pd);
            if (nested == null && pd.createProperty != null) {
                nested = createObject(object, pd.createProperty);
            }
            if (nested != null) {
                XMLMapToObjTransformer tr = applierFor(nested.getClass());
                if (tr != null) {
                    tr.transformFromMap(nested, (Map) value, processExternals, null, null);
                }
                if (pd.setter != null) {
                    setObjectForProperty(object, pd, nested);
                }
            }
        } else if (value == null) {
            setDefaultProperty(object, pd);
        }
    }

    /**
     * If the items cannot be processed one by one, only a map-item collection with applyList is
     * changed, and it gets a copy of the raw list.
     */
    private void applyCollection(Object container, ClassDescription.CollectionDescription cold, List items,
            boolean processExternals) {
        if (!canProcessCollectionItem(cold)) {
            if (cold.isMapItem && cold.applyList != null) {
                applyList(container, cold.applyList, new ArrayList(items));
            }
            return;
        }
        // The old items are read before any change, so resolveItem can match existing items and
        // orderAndClearList can compare the old and new lists.
        List oldItems = getListWithElements(container, cold);
        List newItems = new ArrayList();
        for (Object item : items) {
            Object object;
            // A reference item is resolved from its id text; a null item stays null and is dropped
            // below.
            if (cold.itemIsRef) {
                object = item == null ? null : resolveReferenceItem(container, String.valueOf(item), cold);
            } else if (item instanceof Map) {
                Map m = (Map) item;
                Object id = m.get(ID_ATTR);
                Object cls = m.get(CLASS_ATTR);
                object = resolveItem(container, id == null ? null : String.valueOf(id),
                        cls == null ? null : String.valueOf(cls), cold, oldItems);
                // The resolved object, whether existing or new, is filled from the item's map by
                // its own class's applier.
                if (object != null) {
                    XMLMapToObjTransformer tr = applierFor(object.getClass());
                    if (tr != null) {
                        tr.transformFromMap(object, m, processExternals, null, null);
                    }
                }
            } else {
                object = null;
            }
            if (object != null) {
                // The contains check keeps an item from being added twice. Adding prefers the
                // addItem method, then a native list. The object goes into newItems either way.
                Object col = getObjectList(getCollection(container, cold), cold);
                if (!(col instanceof Collection && ((Collection) col).contains(object))) {
                    if (cold.addItem != null) {
                        addItem(container, cold.addItem, object);
                    } else if (cold.nativeList && col instanceof Collection) {
                        ((Collection) col).add(object);
                    }
                }
                newItems.add(object);
            }
        }
        // applyList receives the complete new list; otherwise orderAndClearList reconciles the
        // collection with the old and new items.
        if (cold.applyList != null) {
            applyList(container, cold.applyList, newItems);
        } else {
            orderAndClearList(container, cold, oldItems, newItems);
        }
    }

    /**
     * The object's own class returns this transformer without a lookup. A class without a
     * registered XMLMapToObjTransformer gives null, and its nested maps are then ignored.
     */
    XMLMapToObjTransformer applierFor(Class cls) {
        if (cls.equals(getObjectClass())) {
            return this;
        }
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(cls);
        return trs != null && trs.getToObjectTransformer() instanceof XMLMapToObjTransformer
                ? (XMLMapToObjTransformer) trs.getToObjectTransformer() : null;
    }
}
