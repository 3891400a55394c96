/*
 * Stores string-valued properties and renders them as JSON text. setProperty turns 1/Y/YES and
 * 0/N/NO into "true" and "false" for properties typed BOOLEAN. toJSONString walks propsList in
 * order and uses each property's data type to choose between null, a nested object, a raw literal
 * or an escaped quoted string, then appends non-empty collections as arrays. Subclasses supply the
 * property list, JSON names, data types and nested objects that both methods read.
 */
package oracle.dbtools.jdv.model;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.util.string.StringUtilities;

public class JDVObject extends PropertiesObject {
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Reports no name, so callers get null rather than a derived identifier.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Always reports that the minimum set of properties is not defined.
     */
    @Override
    public boolean isMinimumDefined() {
        return false; 
    }
    
    /**
     * Normalisation applies only when the key's data type is BOOLEAN, compared case-insensitively:
     * "yes" or "1" is stored as "true" and "n" or "0" as "false". Any other value, including null,
     * and every value for keys of other types reaches the base unchanged.
     */
    @Override
    public void setProperty(String key, String value) {
        String type = getPropertyDataType(key);
        String val = value;
        if ("BOOLEAN".equalsIgnoreCase(type)) {
            if ("1".equals(value) || "Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value)) {
                val = TRUE;
            } else if ("0".equals(value) || "N".equalsIgnoreCase(value) || "NO".equalsIgnoreCase(value)) {
                val = FALSE;
            }
        }
        super.setProperty(key, val);
    }
    
    /**
     * Builds the text by concatenation, with one shared first flag so that every member except the
     * first, whether a property or a collection, is preceded by a comma. Keys come from
     * getJsonPropertyName or, when that gives null, the lowercased property name, so an unmapped
     * ROOT_TABLE_NAME becomes "root_table_name".
     */
    @Override
    public String toJSONString(boolean excludeNulls) {
        String res = "{";
        boolean first = true;
          for (String prop:propsList) {
              String value = getProperty(prop);
              String type = getPropertyDataType(prop);
              String jsonKey = getJsonPropertyName(prop);
              if (jsonKey==null) {
                  jsonKey = prop.toLowerCase(Locale.ROOT);
              }
              // A null value is dropped when excludeNulls is set and written as null otherwise.
              // Properties typed PropertiesObject skip this test, so their nested object is still
              // requested when the string value is null.
              if (value == null && !"PropertiesObject".equalsIgnoreCase(type)) {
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
                  // The nested object is rendered recursively with the same excludeNulls flag, and
                  // continue skips the scalar formatting below.
                  if ("PropertiesObject".equalsIgnoreCase(type)) {
                      PropertiesObject po = getObjectForProperty(prop);
                      if (po!=null) {
                          String json = po.toJSONString(excludeNulls);
                          res += json;
                          continue;
                      }
                  }
                  // BOOLEAN values are written unquoted: "N" becomes false and "1" becomes true.
                  // Anything else, such as "true" already normalised by setProperty, is copied as
                  // it stands.
                  if (type.equalsIgnoreCase("BOOLEAN")) {
                      if ("0".equals(value) || "N".equalsIgnoreCase(value) || "NO".equalsIgnoreCase(value)) {
                          res += FALSE;
                      } else if ("1".equals(value) || "Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value)) {
                          res += TRUE;
                      } else {
                          res += value;
                      }
                  } else if (type.equalsIgnoreCase("NUMBER") || type.equalsIgnoreCase("BOOLEAN") || type.equalsIgnoreCase("JSON")) {
                      res += value;
                  } else {
                      res += "\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
                  }
              }
          }
        
            // Collections follow the properties. One with a null or empty name, a null list or an
            // empty list is left out entirely, so no empty arrays appear.
            for (PropertiesObject.CollectionDescriptor cd:getCollectionDescriptors()) {
              List list = cd.coll.getCollection();
              String name = cd.name;
                if (name!=null && !name.isEmpty() && list!=null && list.size()>0) {
                    if (!first) {
                        res += ",";
                    } else {
                        first = false;
                    }
                    res += "\n\"" +name + "\":[\n";
                    boolean ofirst = true;
                    for (Object obj:list) {
                        if (!ofirst) {
                            res += ",";
                        } else {
                            ofirst = false;
                        }
                        // PropertiesObject elements nest recursively; any other element is written
                        // as its toString() inside quotes.
                        if (obj instanceof PropertiesObject) {
                            res += ((PropertiesObject)obj).toJSONString(excludeNulls);
                        } else {
                            res+="\""+obj.toString()+"\"";
                        }
                    }
                    res += "\n"+"]";
                }
            }
        
        res += "\n}";
        return res;
    }

    /**
     * Counts "TRUE" in any case or "1" as true. A stored "Y" counts only if setProperty already
     * turned it into "true" because the property is typed BOOLEAN.
     */
    public boolean trueVal(String prop) {
        String val = getProperty(prop);
        return "true".equalsIgnoreCase(val) || "1".equals(val);
    } 


    public interface Setter {
        public void setValue(String value);
    }

    public static void main(String[] args) {
    }
}
