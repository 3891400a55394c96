/*
 * Keeps the description of one model class as ordered lists of property and collection
 * descriptions plus hook methods, and answers lookups on them. Lookups by name scan a list and
 * return the first match, so list order decides which duplicate wins. The searchable lists are
 * derived lazily from the property lists and cached. Removing a read-write property, calling
 * resetElementsAndCollectionsFlag or cloning clears that cache, and it is rebuilt on the next
 * request. Cloning copies every container but keeps the same description objects, and the nested
 * classes are plain holders with public fields.
 */
package oracle.dbtools.crest.model.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.swingui.search.PropertyObject;
import oracle.dbtools.crest.util.propertymap.PropertyTranslator;

/**
 * How objects of one model class are saved and loaded: its properties (read-write and read-only)
 * with their accessors, its collections with the methods that fill them, and hooks run around a
 * transformation. MetaDataManager builds it from the class's metadata document; a class whose
 * document names a parent class starts from a clone of the parent's description.
 */
public class ClassDescription implements Cloneable {

    private String className;
    private String parentClassName;
    private String xmlName;
    /**
     * getPropertiesList hands out this list itself, so changes made through it take effect here.
     * The searchable caches do not see those changes until resetElementsAndCollectionsFlag is
     * called.
     */
    private List<PropertyDescription> propertiesList = new ArrayList<PropertyDescription>();
    private List<PropertyDescription> roPropertiesList = new ArrayList<PropertyDescription>();
    private List<CollectionDescription> collectionsList = new ArrayList<CollectionDescription>();
    /**
     * These read-only properties take part in search; they follow the read-write ones in the
     * searchable list.
     */
    private List<PropertyDescription> searchableROPropertiesList = new ArrayList<PropertyDescription>();
    private List<String> contexts = new ArrayList<String>();
    /**
     * clone copies this raw map into a new HashMap, but the keys and values stay shared with the
     * original.
     */
    private Map contextMap = new HashMap();
    /**
     * This cache is built by getSearchablePropertyDescriptionsList; null means it has not been
     * built yet.
     */
    private List<PropertyDescription> searchablePropertyDescriptions;
    /**
     * This cache of search objects is built from searchablePropertyDescriptions and is cleared
     * together with it.
     */
    private List<PropertyObject> searchablePropertyObjects;

    /**
     * Dependencies between properties (MetaDataManager.ObjectDependence) that decide their order.
     */
    public List propertiesDependency = new ArrayList();
    public List<ProxyProperties> proxyProperties = new ArrayList<ProxyProperties>();
    public Class objectClass;
    public boolean isPropertyMap = false;
    public boolean isCreateAllExtItemsFirst = false;
    /**
     * Each hook appears twice, as a Method and as a name string. This class sets neither and only
     * carries them, and clone shares the same Method objects.
     */
    public Method afterInit;
    public String afterInitName;
    public Method afterInitExt;
    public String afterInitExtName;
    public Method beforeTransform;
    public String beforeTransformName;
    public Method beforeTransformExt;
    public String beforeTransformExtName;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setParentClassName(String parentClassName) {
        this.parentClassName = parentClassName;
    }

    /**
     * The element name used in saved files; the simple class name when not set.
     */
    public String getXmlName() {
        // An empty xmlName counts as unset. For className a.b.Table the fallback is Table. For a
        // name without a dot, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // name is returned.
        if (xmlName == null || xmlName.isEmpty()) {
            return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
        }
        return xmlName;
    }

    public void setXmlName(String xmlName) {
        this.xmlName = xmlName;
    }

    public List<PropertyDescription> getPropertiesList() {
        return propertiesList;
    }

    public List<PropertyDescription> getROPropertiesList() {
        return roPropertiesList;
    }

    public List<CollectionDescription> getCollectionsList() {
        return collectionsList;
    }

    public List<PropertyDescription> getSearchableROPropertiesList() {
        return searchableROPropertiesList;
    }

    /**
     * Contexts (such as export formats) for which the collections have an order of their own.
     */
    public List<String> getContexts() {
        return contexts;
    }

    public Map getContextMap() {
        return contextMap;
    }

    public PropertyDescription getPropertyDescriptionByName(String name) {
        return find(propertiesList, name);
    }

    public PropertyDescription getROPropertyDescriptionByName(String name) {
        return find(roPropertiesList, name);
    }

    /**
     * A read-write property, or else a read-only one, with that name.
     */
    public PropertyDescription getPropertyDescriptionByNameInclRO(String name) {
        // The read-write entry wins: if both lists hold the name, the read-only entry is never
        // returned.
        PropertyDescription pd = getPropertyDescriptionByName(name);
        return pd != null ? pd : getROPropertyDescriptionByName(name);
    }

    private static PropertyDescription find(List<PropertyDescription> list, String name) {
        // A null name finds nothing rather than failing. Among entries with the same name, the
        // first one in the list is returned.
        if (name != null) {
            for (PropertyDescription pd : list) {
                if (name.equals(pd.name)) {
                    return pd;
                }
            }
        }
        return null;
    }

    public CollectionDescription getCollectionDescriptionByName(String name) {
        // This follows the same rule as find: a null name gives null, and the first match wins.
        if (name != null) {
            for (CollectionDescription cold : collectionsList) {
                if (name.equals(cold.name)) {
                    return cold;
                }
            }
        }
        return null;
    }

    public void removePropertyDescription(PropertyDescription pd) {
        // The searchable caches are dropped because the removed property may be in them; they are
        // rebuilt on the next request.
        propertiesList.remove(pd);
        searchablePropertyDescriptions = null;
        searchablePropertyObjects = null;
    }

    public void removeROPropertyDescription(PropertyDescription pd) {
        roPropertiesList.remove(pd);
        // The property is taken out of both read-only lists, so the searchable read-only list does
        // not keep it.
        searchableROPropertiesList.remove(pd);
    }

    public void removeCollectionDescription(CollectionDescription cold) {
        collectionsList.remove(cold);
    }

    /**
     * The read-write properties marked searchable, followed by the searchable read-only ones.
     */
    public List<PropertyDescription> getSearchablePropertyDescriptionsList() {
        // The list is built once. Later additions to the property lists show up only after a
        // removal, a reset or a clone clears the cache. Example: read-write a (searchable) and b
        // (not), plus searchable read-only c, gives [a, c].
        if (searchablePropertyDescriptions == null) {
            searchablePropertyDescriptions = new ArrayList<PropertyDescription>();
            for (PropertyDescription pd : propertiesList) {
                if (pd.isSearch()) {
                    searchablePropertyDescriptions.add(pd);
                }
            }
            searchablePropertyDescriptions.addAll(searchableROPropertiesList);
        }
        return searchablePropertyDescriptions;
    }

    public PropertyDescription getSearchablePropertyDescriptionByName(String name) {
        // This searches the cached list, so the list is built first when needed.
        return find(getSearchablePropertyDescriptionsList(), name);
    }

    /**
     * The searchable properties as search property objects.
     */
    public List<PropertyObject> getSearchablePropertyObjectsList() {
        if (searchablePropertyObjects == null) {
            searchablePropertyObjects = new ArrayList<PropertyObject>();
            // Going through the description list keeps the same order and cache state. Each object
            // is created with an empty string and fixed flags.
            for (PropertyDescription pd : getSearchablePropertyDescriptionsList()) {
                searchablePropertyObjects.add(new PropertyObject(pd, "", false, false, true, false));
            }
        }
        return searchablePropertyObjects;
    }

    /**
     * Forgets the lists derived from the properties, after they changed.
     */
    public void resetElementsAndCollectionsFlag() {
        // Both caches are cleared together because the search objects are built from the
        // descriptions.
        searchablePropertyDescriptions = null;
        searchablePropertyObjects = null;
    }

    /**
     * Points the dependency records of a property at its replacement.
     */
    public void updatePropertyDependencies(PropertyDescription oldPD, PropertyDescription newPD) {
        for (Iterator it = propertiesDependency.iterator(); it.hasNext();) {
            // Each entry is cast to MetaDataManager.ObjectDependence, so the list must hold only
            // those.
            MetaDataManager.ObjectDependence od = (MetaDataManager.ObjectDependence) it.next();
            // The comparison is by identity, not equals. Only the exact old object is replaced,
            // both as the dependent itself and at every position of its dependOn list.
            if (od.object == oldPD) {
                od.object = newPD;
            }
            for (int i = 0; i < od.dependOn.size(); i++) {
                if (od.dependOn.get(i) == oldPD) {
                    od.dependOn.set(i, newPD);
                }
            }
        }
    }

    /**
     * A copy with its own lists, sharing the property and collection descriptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, so each list below is replaced by a new one
        // holding the same elements. Without that, adding to the clone would change the parent.
        ClassDescription cd = (ClassDescription) super.clone();
        cd.propertiesList = new ArrayList<PropertyDescription>(propertiesList);
        cd.roPropertiesList = new ArrayList<PropertyDescription>(roPropertiesList);
        cd.collectionsList = new ArrayList<CollectionDescription>(collectionsList);
        cd.searchableROPropertiesList = new ArrayList<PropertyDescription>(searchableROPropertiesList);
        cd.contexts = new ArrayList<String>(contexts);
        cd.contextMap = new HashMap(contextMap);
        cd.propertiesDependency = new ArrayList(propertiesDependency);
        cd.proxyProperties = new ArrayList<ProxyProperties>(proxyProperties);
        // The caches are cleared rather than copied, so the clone builds them from its own lists.
        cd.searchablePropertyDescriptions = null;
        cd.searchablePropertyObjects = null;
        return cd;
    }

    @Override
    public String toString() {
        return "ClassDescription " + className; //NOT !10n
    }

    /**
     * A property of the class: its name, type, accessors and how it is saved.
     */
    public static class PropertyDescription implements Cloneable {
        public String name;
        public String xmlName;
        public String oldXmlName;
        public String presentationName;
        public String className;
        public String itemClassName;
        public String defaultValue;
        public Method getter;
        public String getterName;
        public Method setter;
        public String setterName;
        public Method createProperty;
        public String createPropertyName;
        public Method removeProperty;
        public String removePropertyName;
        public Method createPMap;
        public String createPMapName;
        public String pmItemName;
        public String pmKeyName;
        public String pmValueName;
        public PropertyTranslator propertyTranslator;
        public PropertyDescription relatedProperty;
        public String relatedPropertyName;
        public String relatedValue;
        public String beforeCollection;
        public String afterCollection;
        public int propType;
        public boolean referred = false;
        public boolean simpleClass = false;
        public boolean stringClass = false;
        public boolean search = false;
        public boolean useInReport = false;
        public boolean dateTime = false;
        public boolean ddlRelated = false;
        public boolean skipClassName = false;
        public boolean idObjecttranslator = false;
        public boolean isBoolean = false;
        public boolean isNumeric = false;
        public boolean isMap = false;
        public boolean isPropertyMap = false;
        public boolean isRectangle = false;
        public boolean isColorProperty = false;
        public boolean isID = false;
        public boolean isListOfRefs = false;
        public boolean isLoggingProp = false;
        public boolean isMergeCompare = false;
        public boolean isCreatedTimeProp = false;
        public boolean isExternalProperty = false;
        public boolean isAfterCollectionProcessing = false;
        public boolean applyList = false;
        public boolean isExternalCollection = false;
        public boolean isProxyitem = false;
        public boolean createItem = false;
        public boolean itemIsRef = false;
        public boolean isTVConnectorItem = false;
        public boolean isObjectViewItem = false;
        public boolean isTVDiagramItem = false;
        /**
         * This stays null until getCoddedEnumMap first asks for it; clone copies it only when it
         * exists.
         */
        private Map<String, String> coddedEnumMap;

        public boolean isReferred() {
            return referred;
        }

        public boolean isSimpleClass() {
            return simpleClass;
        }

        public boolean isStringClass() {
            return stringClass;
        }

        public boolean isSearch() {
            return search;
        }

        public boolean isDateTime() {
            return dateTime;
        }

        /**
         * True for a value written as an attribute: a simple or string value that is not a
         * reference, map or list.
         */
        public boolean isAttribute() {
            // Example: a string property that is not referred, and is not a map, property map,
            // list of references or rectangle, gives true. Setting referred makes it false,
            // although stringClass stays true.
            return (simpleClass || stringClass) && !referred && !isMap && !isPropertyMap && !isListOfRefs && !isRectangle;
        }

        /**
         * True for a nested object saved inside its owner: not a simple value, string or
         * reference.
         */
        public boolean isContainedClass() {
            // Unlike isAttribute, this does not look at the map, list or rectangle flags, so a
            // non-simple map property counts as contained.
            return !simpleClass && !stringClass && !referred;
        }

        /**
         * Codes of an enumerated value and the values they stand for, in document order.
         */
        public Map<String, String> getCoddedEnumMap() {
            // The map is created on demand, so the getter never returns null; LinkedHashMap keeps
            // the codes in the order they were added.
            if (coddedEnumMap == null) {
                coddedEnumMap = new LinkedHashMap<String, String>();
            }
            return coddedEnumMap;
        }

        @Override
        public Object clone() {
            try {
                // super.clone shares every other field, including the Methods, the translator and
                // relatedProperty. Only the enum map gets a copy, so codes added to the clone do
                // not reach the original.
                PropertyDescription pd = (PropertyDescription) super.clone();
                if (coddedEnumMap != null) {
                    pd.coddedEnumMap = new LinkedHashMap<String, String>(coddedEnumMap);
                }
                return pd;
            } catch (CloneNotSupportedException e) {
                // This is not reached, since the class implements Cloneable, but a caller would
                // receive null if it were.
                return null;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A collection of the class: its items and the methods that read and change it.
     */
    public static class CollectionDescription {
        public String name;
        public String xmlName;
        public String itemXmlName;
        public String className;
        public String itemClassName;
        public String refsXMLName;
        /**
         * Methods and names come in pairs, as with the outer hooks; setterName has no Method
         * partner.
         */
        public Method getter;
        public String getterName;
        public String setterName;
        public Method addItem;
        public String addItemName;
        public Method removeItem;
        public String removeItemName;
        public Method createItem;
        public String createItemName;
        public Method applyList;
        public String applyListName;
        public Method getItemByID;
        public String getItemByIDName;
        public Method moveMethod;
        public String moveMethodName;
        public Method preProcess;
        public String preProcessName;
        public boolean itemIsRef = false;
        public boolean listOfRefs = false;
        public boolean nativeList = false;
        public boolean orderTheList = false;
        /**
         * This is the only flag that starts true, so order is kept unless a description turns it
         * off.
         */
        public boolean isOrderImportant = true;
        public boolean createAllItemsFirst = false;
        public boolean useInReport = false;
        public boolean isExternalCollection = false;
        public boolean isProxyitem = false;
        public boolean isMapItem = false;
        public boolean isIDObjectSet = false;
        public boolean isPhysicalModelItem = false;
        public boolean isEngPropertyHolderItem = false;
        public boolean isTVConnectorItem = false;
        public boolean isObjectViewItem = false;
        public boolean isTVDiagramItem = false;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Properties read from and written to another object the class hands out (a proxy), such as
     * the storage properties of a table.
     */
    public static class ProxyProperties {
        /**
         * The names and the descriptions of the proxy's properties are kept in two separate lists.
         */
        public List<String> propertiesNames = new ArrayList<String>();
        public List<PropertyDescription> proxyProperties = new ArrayList<PropertyDescription>();
        public Method proxyGetter;
        public Class proxyClass;
    }
}
