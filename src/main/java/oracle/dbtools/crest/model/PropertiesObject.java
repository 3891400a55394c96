/*
 * Stores an object's attributes as string key/value pairs in a sorted map and writes them out as
 * JSON text. The constructor calls a chain of init hooks, which subclasses override to fill the
 * property list and the type, default, name, case-insensitivity and JSON-name tables. The base
 * initPropertyToJsonMap inverts propToJsonMap into jsonToPropMap, so setProperty can accept JSON
 * key names. toJSONString walks propsList in order, then the collection descriptors, and recurses
 * into nested PropertiesObject values. Static helpers decide when an identifier must be
 * double-quoted before it is joined with its owner.
 */
package oracle.dbtools.crest.model;

import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Model object base class for propertymap.
 */
public abstract class PropertiesObject implements PropertyMap {

    /**
     * The TreeMap keeps keys sorted, so getPropertyNames and getPropertyNamesCollection list them
     * in key order. Only setProperty inserts, and it inserts only Strings, which getProperty
     * relies on when it casts.
     */
    private Map<String, Object> properties = new TreeMap<String, Object>();
    /**
     * The order of this list sets the order of keys in toJSONString and the set of properties
     * copyProperties copies. It stays empty unless a subclass fills it in initPropsList.
     */
    protected List<String> propsList=new ArrayList<String>();
    protected Map<String, String> dataTypes=new HashMap<String, String>();
    protected Map<String, String> defaults=new HashMap<String, String>();
    protected Map<String, String> excludeFromCompare=new HashMap<String, String>();
    protected Map<String, String> names=new HashMap<String, String>();
    protected Map<String, String> caseInsensitive=new HashMap<String, String>();
    protected Map<String, String> propToJsonMap=new HashMap<String, String>();
    /**
     * This is the inverse of propToJsonMap. If two internal names map to the same JSON name, only
     * one survives, and which one depends on HashMap iteration order.
     */
    protected Map<String, String> jsonToPropMap=new HashMap<String, String>();

    /**
     * initPropertyToJsonMap runs last and inverts only the entries already in propToJsonMap, so an
     * override must fill that map before it invokes the base version.
     */
    public PropertiesObject() {
        
        initPropsList();
        initDataTypes();
        initdefaults();
        initNames();
        initCaseInsensitive();
        initPropertyToJsonMap();
    }
    
    /**
     * The key is first translated from a JSON name to an internal name. For example, with
     * propToJsonMap {"OWNER"->"owner"}, setProperty("owner","X") stores "X" under "OWNER". A null
     * value removes the entry, and a null key is ignored.
     */
    public void setProperty(String key, String value) {
        if (key != null) {
            String nkey=jsonToPropMap.get(key);
            if (nkey==null)
                nkey=key;
            if (value == null) {
                properties.remove(nkey);
            } else {
                properties.put(nkey, value);
            }
        }
    }
    
    /**
     * The lookup tries the exact key, then the lower-case key, then the upper-case key, so a value
     * stored under "NAME" is found by getProperty("name"). Unlike setProperty, it does not
     * translate JSON names.
     */
    public String getProperty(String key) {
        if (key!=null){
            String value = (String) properties.get(key);
            if (value == null) {
                value = (String) properties.get(key.toLowerCase());
            }
            if (value == null) {
                value = (String) properties.get(key.toUpperCase());
            }
            return value;
        }
        return null;
    }
    
    public String getJsonPropertyName(String prop)
    {
        String key=propToJsonMap.get(prop);
        return key!=null ? key : prop;
    }

    public String getInternalPropertyName(String prop)
    {
        String key=jsonToPropMap.get(prop);
        return key!=null ? key : prop;
    }
    
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }
    
    /**
     * This needs the exact-case key to be present, unlike getProperty, and the stored value must
     * equal the given value.
     */
    public boolean hasProperty(String key, String value) {
        return properties.containsKey(key) && ((getProperty(key) == null && value == null) || (value != null && value.equals(getProperty(key))));
    }
    
    public void removeProperty(String key) {
        properties.remove(key);
    }
    
    public void clearProperties() {
        properties.clear();
    }
    
    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
    
    /**
     * The returned set is a read-only view, so it still reflects properties added or removed
     * later.
     */
    public Collection getPropertyNamesCollection() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    public static void main(String[] args) {

    }

    public List<String> getPropsList() {
        return propsList;
    }

    public void initPropsList() {
    }

    public void initDataTypes() {
    }

    public void initdefaults() {
    }
    
    public void initNames() {        
    }
    
    public void initCaseInsensitive() {        
    }

    /**
     * This fills the reverse map that setProperty and getInternalPropertyName use to turn JSON
     * names back into internal names.
     */
    public void initPropertyToJsonMap() {        
        if (propToJsonMap.size()>0)
        {
            for (Map.Entry<String, String> entry : propToJsonMap.entrySet()) {            
                jsonToPropMap.put(entry.getValue(), entry.getKey());                        
            }
        }
    }

    public String toString() {
        return toJSONString();
    }

    public String toJSONString()
    {
        return toJSONString(true);
    }

    /**
     * The JSON is built by string concatenation, with each member on its own line. The first flag
     * places commas only between members. When excludeNulls is true, absent properties are
     * skipped; otherwise they are written as null.
     */
    public String toJSONString(boolean excludeNulls) {
        String res="{";
        boolean first=true;
        for (String prop : propsList) {
            String value = getProperty(prop);
            String jsonKey=getJsonPropertyName(prop);
            if (jsonKey==null)
            {
                jsonKey=prop.toLowerCase(Locale.ROOT);
            }
            if (value == null) {
                if (!excludeNulls) {
                    if (!first) {
                        res += ",";
                    } else {
                        first = false;
                    }
                    res += "\n\"" + jsonKey + "\":";
                    res += "null";
                }
            } else {
                if (!first) {
                    res += ",";
                } else {
                    first = false;
                }
                res += "\n\"" + jsonKey + "\":";
                // add value adding quotes for string values
                String objType = getPropertyDataType(prop);
                // A property typed "PropertiesObject" (in any case) is written as a nested object
                // when the subclass supplies one. The continue skips the quoted-string form. If no
                // object is supplied, the value falls through and is written as a string.
                if ("PropertiesObject".equalsIgnoreCase(objType)){
                    PropertiesObject po=getObjectForProperty(prop);
                    if (po!=null)
                    {
                        String json=po.toJSONString(excludeNulls);
                        res += json;
                        continue;
                    }
                }
                // Every other value, numeric ones included, is written as an escaped, quoted JSON
                // string.
                res += "\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
            }
        }
        // add collections (e.g for subobject lists) 
        for (CollectionDescriptor cd : getCollectionDescriptors()) {
            // Each descriptor with a non-empty name and a non-empty list becomes a JSON array.
            // PropertiesObject elements nest as objects, and any other element is written as the
            // escaped string of its toString. The array name is used as given, without
            // getJsonPropertyName.
            List list=cd.coll.getCollection();
            String name=cd.name;
            if (name != null && !name.isEmpty() && list != null && list.size() > 0) {
                if (!first) {
                    res += ",";
                } else {
                    first = false;
                }
                res += "\n\"" + name + "\":" + "[\n";
                boolean ofirst = true;
                for (Object obj : list) {
                    if (!ofirst) {
                        res += ",";
                    } else {
                        ofirst = false;
                    }
                    if (obj instanceof PropertiesObject) {
                        res += ((PropertiesObject) obj).toJSONString(excludeNulls);
                    } else {
                        res += "\"" + StringUtilities.encodeAttributeValueJSON(obj.toString()) + "\"";
                    }
                }
                res += "\n]";
            }
        }
        res+="\n}";
        return res;
    }
    
    /**
     * A name passes only if it does not start with a digit, has none of StorageDesign's forbidden
     * characters, does not start with '_', '$' or '#', contains no '@', and is not a reserved
     * word. For example, "1ABC" fails. A null name throws on the first check.
     */
    public static boolean isValidName(String name)
    {
        if(startsWithNumber(name)) {
            return false;
        }
        if (StorageDesign.hasForbiddenCharsOracle(name) || name.indexOf('_')==0 || name.indexOf('$')==0 || name.indexOf('#')==0 || name.indexOf('@')>-1 || ReservedWordsOracle.isReservedWord(name)) {
            return false;
        }
        return true;
    }
    
    /**
     * Only the first character is tested against '0' through '9'. An empty string returns false.
     */
    public static boolean startsWithNumber(String name){
        String [] NUMBERS = new String []{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        for(int i = 0; i < NUMBERS.length; i++){ 
            if(name.startsWith(NUMBERS[i])){
                  return true;
             }
        }
         return false;
    }

    /**
     * A name already wrapped in double quotes is returned unchanged. An invalid name is wrapped,
     * so 1ABC becomes "1ABC" with quotes around it.
     */
    public static String getFormatedSimpleName(String name)
    {
        if (name.startsWith("\"") && name.endsWith("\"")){
            return name;
        }
        if (!isValidName(name)) {            
            return "\""+name+"\"";
        }
        return name;
    }

    public String getOwner() {
            return getProperty("OWNER");
    }

    abstract public String getName();
    
    public String getDefaultValue(String propName) {
        return defaults.get(propName);
    }

    /**
     * With owner HR and name 1TAB, this returns HR."1TAB". The owner part is left out when the
     * owner is null or empty, and the result is null when the name is null or empty.
     */
    public String getNameFormatted() {
        String name=getName();
        if (name != null && !name.isEmpty())
        {
            String res="";
            String owner=getOwner();
            if (owner!=null && !owner.isEmpty())
            {
                res=getFormatedSimpleName(owner)+".";
            }
            res+=getFormatedSimpleName(name);
            return res;
        }
        return null;
    }

    /**
     * The lookup tries the exact name, then the upper-case name. A missing type yields "" rather
     * than null, so callers such as toJSONString can compare without a null check.
     */
    public String getPropertyDataType(String propName) {
        String type = dataTypes.get(propName);
        if (type == null) {
            type = dataTypes.get(propName.toUpperCase());
            if (type == null) {
                type = "";
            }
        }
        return type;
    }

    abstract public boolean isMinimumDefined();
    
    public static interface CollectionMethod {
        List getCollection();
    }

    /**
     * Pairs a JSON array name with a callback that supplies the list at the moment toJSONString
     * runs.
     */
    public static class CollectionDescriptor {
        public String name;
        public CollectionMethod coll;
    }

    public static interface PropsVarsSynch {
        public void propsToVars();

        public void varsToProps();
    }

    /**
     * Only names in this object's propsList are copied. Null values remove the property from the
     * target, and the target's setProperty applies the target's JSON-name translation.
     */
    public void copyProperties(PropertiesObject target) {
        for (String prop : getPropsList()) {
            target.setProperty(prop, getProperty(prop));
        }
    }

    public List<CollectionDescriptor> getCollectionDescriptors() {
        return Collections.emptyList();
    }

    public boolean isNullOrEmpty(String propName) {
        String val=getProperty(propName);
        if(val==null)
            return true;
        return val.isEmpty();
    }
    
    public PropertiesObject createObjectForCollection(String collName) {
        return null;
    }
    
    public PropertiesObject getObjectForProperty(String prop) {
        return null;
    }        

    public void addObject(String collName, PropertiesObject obj) {
    }

    public void addJSONValue(String collName, JsonValue value) {
    }

    public void validate() {
    }
    
    /**
     * Works like getNameFormatted, but reads both the name and the owner from the given property
     * keys. An empty owner is omitted.
     */
    public String getFormattedName(String propOwner, String propName) {
        String name = getProperty(propName);
        if (name != null && !name.isEmpty()) {
            name = getFormatedSimpleName(name);
            String res = "";
            String owner = getProperty(propOwner);
            if (owner != null && !owner.isEmpty()) {
                res = getFormatedSimpleName(owner) + ".";
            }
            res += name;
            return res;
        }
        return null;
    }
    

    public boolean isPropertyExcludeFromCompare(String name) {
        return excludeFromCompare.get(name) != null;
    }
    
    /**
     * The argument is upper-cased before the lookup, so names must hold upper-case keys to match.
     */
    public boolean isNameProperty(String propertyName) {
        if (propertyName!=null) {
            return names.get(propertyName.toUpperCase())!= null;
        }
        return false;
    }
    
    /**
     * The lookup tries the exact name, then the upper-case name, then the lower-case name. Any
     * non-null entry counts as case-insensitive.
     */
    public boolean isCaseInsensitive(String propName) {
        String val=caseInsensitive.get(propName);
        if (val==null){
            val=caseInsensitive.get(propName.toUpperCase());
            if (val==null){
                val=caseInsensitive.get(propName.toLowerCase());
            }
            return val!=null;
        }
        return true;
    }
}
