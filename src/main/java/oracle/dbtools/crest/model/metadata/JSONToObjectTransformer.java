/*
 * Fills existing model objects from JSON documents read with jakarta.json, guided by the
 * ClassDescription of the base transformer. The string, file and stream overloads parse the input
 * into one JsonObject, may set the object ID, and then call the core transformToObject. That
 * method works through the properties, the class property map, each collection with the properties
 * tied to it, then the deferred, proxy and logging properties, and finally the init hooks. Nested
 * objects and collection items go to the transformer the transformation manager registers for
 * their class, so loading recurses through the model. The static flags and the source storage
 * design are shared by every instance.
 */
package oracle.dbtools.crest.model.metadata;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.IDReplacer;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.string.StringUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSONToObjectTransformer extends MDTransformer implements MDXMLConstants {
	
    /**
     * When false, processProperty skips every property marked as created-time, so the object keeps
     * its current value. The flag is static, so it affects every transformer instance.
     */
    public static boolean processCreatedTime = true;

	/**
	 * Read only by transformToObject1. When true, a clean ModelIDObject is serialized before and
	 * after loading, and the two texts are compared to decide whether its changed time is written
	 * back.
	 */
	public static boolean checkForChanges = false;
	
	/**
	 * this flag should be used when updating from source model for existing (by object id) objects, which
	 * needs to be merged, instead of updated. Used by method {@link JSONToObjectTransformer#transformToObject(Object, JsonObject, boolean, List)}.
	 * The method checks if current loaded object must be merged or updated. If it must be merged then given object is no modified.
	 */
	public static boolean checkShouldMerge = false;

	/**
	 * Set through setSourceStorageDesign and kept until it is replaced. getOrCreateObject reads it
	 * only while checkShouldMerge is on, to skip storage items whose counterpart here reports it
	 * should not be merged.
	 */
	private static StorageDesign sourceStorageDesign;

	private static final Logger LOGGER = new Logger(JSONToObjectTransformer.class);
		
	
	/**
	 * 
	 * @param object object or list of objects to be transformed to the string
	 * @param excludeProps List with property names which should be excluded
	 * @return string with JSON representation of an object or list of objects
	 */
	@Override
	public String transformFromObjectToString(Object object, List excludeProps) {  
		// Looks up the transformers registered for the runtime class and delegates serialization
		// to the from-object one. Returns null when none is registered.
		MDTransformationManager.TrObjects trs = getTransformationManager()
                .getTransformersFor(object.getClass());
		JSONToObjectTransformer tr = (JSONToObjectTransformer)trs.getFromObjectTransformer();
		if (tr != null ) {
			return tr.transformFromObjectToString(object, excludeProps);
		}
		return null;
	}
	
	
	public void transformToObject(Object object, String json, List excludeProps) {
		InputStream stream = null;
		try {
			// UTF-8 is supported by every JVM, so the catch is not reached in practice. The bytes
			// then go to the stream overload, which does not set the object ID.
			stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8.name()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (stream != null ) transformToObject(object, stream, excludeProps);
	}
	
	
	/**
	 * Loads the file without external properties or collections.
	 */
	public void transformToObject(Object object, File file, List excludeProps) throws FileNotFoundException, UnsupportedEncodingException {
        transformToObject(object, file, false, excludeProps);
	}
	
	public void transformToObject(Object object, File file, boolean processExternals, List excludeProps) 
			throws FileNotFoundException, UnsupportedEncodingException  {
		// try-with-resources closes the file. Unlike the stream overloads, this path passes setID
		// true. A file that cannot be opened or read is logged here and not passed on to the
		// caller.
		try (final InputStream is = new FileInputStream(file)) {
        if (is != null) {
           transformToObject(object, is, processExternals, true, excludeProps);
        }
		}catch (Exception e) {
			Logger.error(e);
		}
	}
	

	public void transformToObject(Object object, InputStream is, List excludeProps) {
		transformToObject(object, is, false, excludeProps);
	}
	
	public void transformToObject(Object object, InputStream stream, boolean processExternals, List excludeProps) {
		transformToObject(object, stream, processExternals, false, excludeProps);
	}
	
	/**
	 * No target object is given, and setID follows processExternals.
	 */
	public void transformToObject(InputStream stream, boolean processExternals, List excludeProps) {
		transformToObject(null, stream, processExternals, processExternals, excludeProps);
	}
	
	
	/**
	 * The whole stream must be a single JSON object. A parse error, or a top-level array, is
	 * logged, and the object is left as it was.
	 */
	public void transformToObject(Object object, InputStream stream, boolean processExternals, boolean setID, List excludeProps) {
		JsonObject jdoc = null;
		try {
		    jdoc = Json.createReader(stream).readObject();
		    transformToObject(object, jdoc, processExternals, setID, excludeProps);
		}catch(Exception ex) {
			LOGGER.error("Error in transformToObject(Object object, InputStream stream, boolean processExternals, boolean setID, List excludeProps)", ex);
		}	
	}
	
	/**
	 * Builds a fallback ID from the "name" and "schema" keys, prefixed with the object's extended
	 * type name. Example: type "Table", schema "HR", name "EMP" gives "Table.HR.EMP". Without a
	 * schema it gives "Table.EMP". The schema is ignored when there is no name, and the result is
	 * then "" or, with a type, "Table.".
	 */
	public static String getSchemaNameID(Object object, JsonObject jdoc) {
		String id="";
		String name=null;
		String schema=null;
		name=getString(jdoc, "name");
		schema=getString(jdoc, "schema");
		String type=null;
		if (object instanceof ModelIDObject) {
		 type=((ModelIDObject)object).getExtendedObjectTypeName();
		}
		if (name!=null) {
			if (schema!=null) {
				id=schema+"."+name;
			}else {
				id=name;
			}
		}
		if (type!=null && !type.isEmpty()) {
			id=type+"."+id;
		}
		return id;
	}
	
	/**
	 * With setID, the ID comes from getID and falls back to getSchemaNameID. It is applied only to
	 * a ModelIDObject and only when non-empty. A failure while setting the ID is logged, and
	 * properties are still loaded.
	 */
	public void transformToObject(Object object, JsonObject jdoc, boolean processExternals, boolean setID, List excludeProps) {
		if (jdoc != null ) {
			try {
				if (setID) {
					String id=getID(jdoc);
					if (id==null || id.isEmpty()) {
						id=getSchemaNameID(object, jdoc);
					}
					if (object instanceof ModelIDObject) {
						if (id!= null && !id.isEmpty()) {
							
							((ModelIDObject)object).setObjectID(id);
						}
					}
				}
			}catch(Exception ex) {
				LOGGER.error("Error in transformToObject(Object object, JsonObject jdoc, boolean processExternals, boolean setID, List excludeProps)", ex);	
			}
		    transformToObject(object, jdoc, processExternals, excludeProps);
		}
	}
	
	public void transformToObject(Object object, JsonObject doc, List excludeProps) {
		transformToObject(object, doc, false, excludeProps);
	}
	
	/**
	 * Wraps the core load with change detection. This runs only when external items are not being
	 * processed, checkForChanges is on and the object is a non-dirty ModelIDObject.
	 */
	public void transformToObject1(Object object, JsonObject root, boolean processExternals, List excludeProps) {
		if (root!=null) {
			ModelIDObject obj=null;
			String old=null, newstr=null;
			String changedTime=null;
			if (!processExternals && checkForChanges && object instanceof ModelIDObject) {
				obj=(ModelIDObject)object;
				if (!obj.isDirty()) {
					try {
				        // Turns off the inherited includeLoggingProps and includeID flags for the
				        // snapshot. The finally block sets both back to true, whatever they held
				        // before.
				        includeLoggingProps=false;
				        includeID=false;
					    old=transformFromObjectToString(object, excludeProps);
					    changedTime=obj.getChangedTime();
					}finally {
						includeLoggingProps=true;
						includeID=true;
					}
				}
			}
			
			if (object instanceof Domain) {
				transformToDomain((Domain)object,  root, processExternals, excludeProps);
			} else {
            transformToObject(object, root, processExternals, excludeProps);
			}
			 
			// The second snapshot is taken only if a first snapshot and a changed time were both
			// captured, so dirty objects and objects without a changed time are never compared.
			if (old!=null && obj!=null && changedTime!=null) {
				 try {
				        includeLoggingProps=false;
				        includeID=false;
					    newstr=transformFromObjectToString(object, excludeProps);
					    changedTime=obj.getChangedTime();
				 }finally {
						includeLoggingProps=true;
						includeID=true;
				 }
				 if (old.equals(newstr)) {
					 obj.setChangedTime(changedTime);
				 }
			}
		}
	}
	
	private void transformToDomain(Domain domain, JsonObject root, boolean processExternals, List excludeProps) {

	}


	public void transformToObject(Object object, JsonObject rootElement, boolean processExternals, List excludeProps) {
		 Map physComparatorsMap=null;
		 // With checkShouldMerge on, StorageDesign.shouldMerge decides first. When it returns
		 // false, the method returns at once: no property is read and no afterInit hook runs.
		 if (checkShouldMerge && object instanceof ModelIDObject) {
	    	  boolean process=StorageDesign.shouldMerge((ModelIDObject) object, true);
	    	  if (!process) return ;
	     }
		 ClassDescription cd = getClassDescription();
	     
         // Top-level JSON keys mapped to their values. Every lookup below goes by a description's
         // xmlName.
         Map propsMap = loadElements(rootElement, excludeProps);
         List loggingProps = new ArrayList();
         List afterCollectionsProcessing = new ArrayList();
         List collectionDependentProcessing = new ArrayList();

         // Sorts each property into one group, first match wins. External properties are skipped
         // unless processExternals is set. Logging properties wait until the very end.
         // After-collection properties wait until every collection is done. Properties naming a
         // collection run around that collection. All others are applied now.
         for (Iterator it = cd.getPropertiesList().iterator(); it.hasNext();) {
             ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
             if (pd.isExternalProperty && !processExternals) {
                 continue;
             }
             if (pd.isLoggingProp) {
                 loggingProps.add(pd);
                 continue;
             }
             if (pd.isAfterCollectionProcessing) {
                 afterCollectionsProcessing.add(pd);
                 continue;
             }
             if ((pd.beforeCollection != null && !"".equals(pd.beforeCollection)) ||
                 (pd.afterCollection != null && !"".equals(pd.afterCollection))) {
                 collectionDependentProcessing.add(pd);
                 continue;
             }
             processProperty(object, propsMap, rootElement, pd, processExternals, excludeProps);
         }
         // The class-level property map is applied after the plain properties and before any
         // collection.
         processClassPropertyMap(object, propsMap, cd);
         
         // When loading externals and the description asks for it, items of every external
         // collection are created and attached before any collection is processed in full.
         if (processExternals && cd.isCreateAllExtItemsFirst) {
        	 createAllExtItemsFirst(object, propsMap, rootElement, cd, processExternals); 
         }

         // For each collection the order is: preProcess hook, properties bound before it, an
         // optional create-only pass, the full load, then properties bound after it. External
         // collections are skipped unless processExternals is set.
         for (Iterator itc = cd.getCollectionsList().iterator(); itc.hasNext();) {
             ClassDescription.CollectionDescription cold = (ClassDescription.CollectionDescription) itc.next();
             if (cold.isExternalCollection && !processExternals) {
                 continue;
             }
             if (cold.preProcess != null) {
                 invokeMethod(object, cold.preProcess);
             }
             processBeforeCollection(object, propsMap, rootElement, cold, collectionDependentProcessing, processExternals, excludeProps);
             
             if (cold.createAllItemsFirst) {
            	createAllItemsFirst(object, propsMap, rootElement, cold, processExternals); 
             }
             processCollection(object, propsMap, rootElement, cold, processExternals, excludeProps);
             processAfterCollection(object, propsMap, rootElement, cold, collectionDependentProcessing, processExternals, excludeProps);
         }

         // Deferred properties run only after every collection is loaded. The external check is
         // repeated because they bypassed the first filter.
         for (Iterator it = afterCollectionsProcessing.iterator(); it.hasNext();) {
             ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
             if (pd.isExternalProperty && !processExternals) {
                 continue;
             }
             processProperty(object, propsMap, rootElement, pd, processExternals, excludeProps);
         }
         // Proxy properties, then logging properties, come last. afterInit runs on every completed
         // load, and afterInitExt only when externals were processed.
         processProxyProperties(object, propsMap, rootElement, cd, processExternals, excludeProps);
         for (Iterator it = loggingProps.iterator(); it.hasNext();) {
             ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
             processProperty(object, propsMap, rootElement, pd, processExternals, excludeProps);
         }
         invokeMethod(object, cd.afterInit);
         if (processExternals) {
        	 invokeMethod(object, cd.afterInitExt);
         }
	}


	/**
	 * For each proxy description, fetches the target through proxyGetter. Its properties are
	 * applied to that target only if it is non-null and its class is assignable to proxyClass.
	 * Values are read from the owner's top-level keys. An exception is printed and stops the
	 * remaining proxies.
	 */
	private void processProxyProperties(Object object, Map propsMap, JsonObject rootElement, ClassDescription cd,
			boolean processExternals, List excludeProps) {
		try {
			for (ClassDescription.ProxyProperties pp : cd.proxyProperties) {
				if (pp.proxyGetter != null) {
					Object obj = getObject(object, pp.proxyGetter);
					if (obj != null) {
						if (pp.proxyClass != null && pp.proxyClass.isAssignableFrom(obj.getClass())) {
							for (ClassDescription.PropertyDescription pd : pp.proxyProperties) {
								processProperty(obj, propsMap, rootElement, pd, processExternals, excludeProps);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs the dependent properties whose beforeCollection equals this collection's name. A
	 * property naming a collection the description does not list is never processed.
	 */
	private void processBeforeCollection(Object container, Map propsMap, JsonObject root, ClassDescription.CollectionDescription cold,
                                         List props, boolean processExternals, List excludeProps) {
        for (Iterator it = props.iterator(); it.hasNext();) {
            ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
            if (pd.beforeCollection != null && cold.name != null &&
                cold.name.equals(pd.beforeCollection)) {
                processProperty(container, propsMap, root, pd, processExternals, excludeProps);
            }
        }
    }

    /**
     * Mirror of processBeforeCollection, matching afterCollection against the collection's name.
     */
    private void processAfterCollection(Object container, Map propsMap, JsonObject root, ClassDescription.CollectionDescription cold,
                                        List props, boolean processExternals, List excludeProps) {
        for (Iterator it = props.iterator(); it.hasNext();) {
            ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
            if (pd.afterCollection != null && cold.name != null &&
                cold.name.equals(pd.afterCollection)) {
                processProperty(container, propsMap, root, pd, processExternals, excludeProps);
            }
        }
    }

    /**
     * Applies only when the description is marked as a property map and the object is a
     * PropertyMap. A missing or non-object "propertyMap" key leaves the existing properties alone.
     * A JSON object replaces them all, skipping entries with an empty name, and decodes both names
     * and values.
     */
    private void processClassPropertyMap(Object object, Map propsMap, ClassDescription cd) {
        if (cd.isPropertyMap && object instanceof PropertyMap) {
            PropertyMap pmap = (PropertyMap)object;
            JsonValue elem = (JsonValue)propsMap.get("propertyMap");
            if (elem instanceof JsonObject) {
            	JsonObject element = (JsonObject)elem;
	            
	            pmap.clearProperties();
	            if (element != null) {
	                 for (Map.Entry<String, JsonValue> entry: element.entrySet()) {
	                	    String name = entry.getKey();
	                        String evalue = getString(entry.getValue());
	                        if (name != null && evalue != null && !"".equals(name)) {
	                            pmap.setProperty(StringUtilities.decodeAttributeValueJSON(name) , 
	                            		StringUtilities.decodeAttributeValueJSON(evalue));
	                        }
	                    }
	            }
            }
        }
    }
		
	/**
	 * Returns the value's JSON text with one pair of surrounding quotes removed. A string
	 * therefore comes back still JSON-escaped, which is why callers run decodeAttributeValueJSON.
	 * Numbers, booleans and the null literal give their text, e.g. 42 gives "42". Objects and
	 * arrays give their full JSON text. A null argument throws.
	 */
	public static String getString(JsonValue value) {
		String res="";
		res= value.toString();
		if (res.equals("\"\"")) {
			res="";
		} else if (res.startsWith("\"") && res.endsWith("\"")) {
			res=res.substring(1,res.length() -1);
		}
		return res;
	}
	
	private void processProperty(Object object, Map propsMap, JsonObject root, ClassDescription.PropertyDescription pd, boolean processExternals,
                                 List excludeProps) {
        if (pd.isCreatedTimeProp && !processCreatedTime) {
        	return;
        }
        String value = null;
        // Decides whether a referred property is stored as a nested JSON object or as a plain
        // value.
        boolean isnested=JSONObjToStreamTransformer.isJSONNested(pd);
        boolean useDefault = false;
        
        // Falls back to oldXmlName only when the current key is absent.
        JsonValue node = (JsonValue)propsMap.get(pd.xmlName);
        
        if (node == null && pd.oldXmlName != null) {
            node = (JsonValue)propsMap.get(pd.oldXmlName);
        }
        if (node!= null) {
           // Strings, numbers, booleans and arrays all become text here. An array yields its JSON
           // text.
           if (node.getValueType()!= JsonValue.ValueType.OBJECT) {
            value=getString(node);
           }else {
        	// Rectangles, property-map properties and map properties each have their own handler
        	// and never reach setProperty.
        	JsonObject element = (JsonObject)node;
            if (pd.isRectangle) {
                processRectangle(element, object, pd);
                return;  
            }
            
            if (pd.isPropertyMap) {
                processPropertyAsPropertyMap(object, element, pd);
                return;
            }
           
            
            if (pd.isMap) {
                processMapProperty(object, element, pd);
                return;
            }

            // For simple, string or non-nested referred properties, a JSON object carries no
            // value. value stays null, so the code below sets pd.defaultValue.
            if (pd.isSimpleClass() || pd.isStringClass() || ((pd.isReferred() && !isnested)) 
            		|| ((pd.isReferred() && !isnested ))) {
            	
            } else {
                // Reuses the object the property already holds. Otherwise it is created through
                // createProperty, or, for a "segment" property on a StorageObject, through the
                // storage design, which also stores it with the setter. Setter failures are
                // logged.
                Object nested = getObjectForProperty(object, pd);
                if (nested == null) {
                    if (pd.createProperty != null) {
                        nested = createObject(object, pd.createProperty);
                    } else if ("segment".equalsIgnoreCase(pd.name) && 
                        object instanceof StorageObject) {
                        StorageObject sto = (StorageObject)object;
                        StorageDesignOracle sd = (StorageDesignOracle)sto.getStorageDesign();
                        SegmentOracle seg = sd.createSegmentOracle();
                        nested = seg;
                        Method method = pd.setter;
                        if (method != null) {
                            try {
                                method.invoke(object, seg);
                            } catch (IllegalAccessException e) {
                                LOGGER.error("No access rights for setter method", e);
                            } catch (IllegalArgumentException e) {
                                LOGGER.error("Illegal argument for setter", e);
                            } catch (InvocationTargetException e) {
                            	e.printStackTrace();
                                LOGGER.error("Invocation error for setter", e);
                            }catch (Exception e) {
                            	Logger.error(e);
                        	} 
                        }
                    }
                }
                // Loads the nested object with the transformer registered for its own class. When
                // the property has a setter, the object is stored after loading, even if it was
                // already there.
                if (nested != null) {
                    MDTransformationManager.TrObjects trs = getTransformationManager()
                            .getTransformersFor(nested.getClass());
                    if (trs != null && trs.getFromJsonToObjectTransformer() != null &&
                        trs.getFromJsonToObjectTransformer() instanceof JSONToObjectTransformer) {
                        JSONToObjectTransformer tr = (JSONToObjectTransformer)trs.getFromJsonToObjectTransformer();
                        if (tr != null) {
                            tr.transformToObject(nested, element, processExternals, excludeProps);
                            if (pd.setter != null) {
                                setObjectForProperty(object, pd, nested);
                            }
                        }
                    } 
                }
               return;
           }
            
           }
        } else {
           // A missing key resets a non-simple property through setDefaultProperty. For a simple
           // property, value stays null and becomes pd.defaultValue below, or is "" when the
           // property is also of string class.
           useDefault = !pd.isSimpleClass();
           if (pd.isStringClass())
             value="";
        }
        
        if (useDefault) {
        	 // Names in excludeProps are checked only on this reset path, so an excluded property
        	 // that is missing from the JSON keeps its current value.
        	 if(excludeProps != null) {
        		if(!excludeProps.contains(pd.name)) setDefaultProperty(object,pd);
        	 } else {
        		 setDefaultProperty(object,pd);
        	 }
         } else {
        	   
			if (value == null) {
	            value = pd.defaultValue;
	        } else {
	            // Values are JSON-unescaped first. ID and list-of-refs values are then rewritten
	            // through the object's own replaceIDsInValue when it is a ModelIDObject or
	            // IDReplacer.
	            value = StringUtilities.decodeAttributeValueJSON(value);
	            if (pd.isID || pd.isListOfRefs) {
	                if (object instanceof ModelIDObject) {
	                    value = ((ModelIDObject)object).replaceIDsInValue(value);
	                } else if (object instanceof IDReplacer) {
	                    value = ((IDReplacer)object).replaceIDsInValue(value);
	                }
	            }
	        }
	        // Quote stripping runs on the final value, the default included, before the inherited
	        // setProperty converts and stores it.
	        value = procesQuotedNames(object, value, pd);
	        setProperty(object, value, pd);
        }
    }
	
	/**
	 * Acts only on a ModelObject and only for the "name", "sourceObjName" and "sourceObjSchema"
	 * properties. Other values pass through unchanged.
	 */
	String procesQuotedNames(Object object, String value, ClassDescription.PropertyDescription pd) {
		if (object instanceof ModelObject) {
			ModelObject obj=(ModelObject)object;
			if ("name".equalsIgnoreCase(pd.name) || "sourceObjName".equalsIgnoreCase(pd.name) || "sourceObjSchema".equalsIgnoreCase(pd.name)) {
				String res=value;
				// strips surrounding quotes, e.g. "\"SAMPLE_TABLE\""
				if (value.startsWith("\"") && value.endsWith("\"")) {
					res=value.substring(1,value.length() -1);
				} else if (value.startsWith("\\\"") && value.endsWith("\\\"")) {
				  res=value.substring(2,value.length() -2);	
				}
				// Only the "name" property records that quotes were removed. The flag is set to
				// true here and is never reset to false.
				if (!res.equals(value) && "name".equalsIgnoreCase(pd.name)) {
					obj.setNameHasQuotes(true);
				}
				return res;
			}
		}
		return value;
	}
	
	
	/**
	 * An existing map is cleared and refilled in place. A missing one is created through
	 * createPMap, filled, and only then stored with setObjectForProperty. If the result is not a
	 * PropertyMap, nothing is changed.
	 */
	private void processPropertyAsPropertyMap(Object object, JsonObject pmElement, ClassDescription.PropertyDescription pd) {
		Object obj = getObjectForProperty(object, pd);
        boolean created=false;
        if (obj == null) {

            obj = createObject(object, pd.createPMap);
            created=true;
        }
        
        if (obj instanceof PropertyMap) {
            PropertyMap pm = (PropertyMap)obj;
            
            if (!created) {
              pm.clearProperties();
            }
            if (pmElement != null) {
                 for (Map.Entry<String, JsonValue> entry: pmElement.entrySet()) { 
                    String name = entry.getKey();
                    String evalue = getString(entry.getValue());
                    if (name != null && evalue != null && !"".equals(name)) {
                        pm.setProperty(StringUtilities.decodeAttributeValueJSON(name) ,
                        		StringUtilities.decodeAttributeValueJSON(evalue));
                    }
                }
            }
            if(created) setObjectForProperty(object, pd, obj);
        }
	}
	
	/**
	 * Adds to or overwrites entries of the Map the property already holds. It is not cleared, so
	 * keys absent from the JSON keep their old values. Nothing happens when the property holds no
	 * Map.
	 */
	private void processMapProperty(Object object, JsonObject pmElement, ClassDescription.PropertyDescription pd) {
		Object obj = getObjectForProperty(object, pd);
        if (obj != null && obj instanceof Map) {
            Map map = (Map)obj;
            
            for (Map.Entry<String, JsonValue> entry: pmElement.entrySet()) {
                String name = entry.getKey();
                String evalue = getString(entry.getValue());
                if (name != null && evalue != null && !"".equals(name)) {
                    map.put(StringUtilities.decodeAttributeValueJSON(name), 
                    		StringUtilities.decodeAttributeValueJSON(evalue));
                }
            }
        }
     }
	


    /**
     * Chooses among three cases. A JSON object holds a space-separated ID list. A JSON array holds
     * contained items, references, or map items. Any other value, or a missing key, empties the
     * collection.
     */
    private void processCollection(Object container, Map propsMap, JsonObject root,
            ClassDescription.CollectionDescription cold, boolean processExternals,
            List excludeProps) {
        JsonValue element = (JsonValue)propsMap.get(cold.xmlName);
        if (cold.itemIsRef && cold.listOfRefs && element instanceof JsonObject) {
            List oldItems = getListWithElements(container, cold);
            List newItems = new ArrayList();
            processListOfRefs(container, (JsonObject)element, cold, newItems);
            // Without an applyList method, orderAndClearList reconciles the old items with the new
            // ones. Otherwise the new list is handed to the applyList method.
            if (cold.applyList == null) {
                orderAndClearList(container, cold, oldItems, newItems);
            } else {
                applyList(container, cold.applyList, newItems);
            }
        } else  if (element != null && element instanceof JsonArray) {
            if (canProcessCollectionItem(cold)) {
                List oldItems = getListWithElements(container, cold);
                List newItems = new ArrayList();
                if (!cold.itemIsRef) {
                    processCollectionWithContained(container, (JsonArray)element, cold, newItems, oldItems, processExternals, excludeProps);
                } else {
                    processCollectionWithRefs(container, (JsonArray)element, cold, newItems);
                }
                if (cold.applyList == null) {
                    orderAndClearList(container, cold, oldItems, newItems);
                } else {
                    applyList(container, cold.applyList, newItems);
                }
            } else {
                // Each object in the array becomes a decoded key/value Map. An empty array applies
                // nothing, so the existing map items stay, whereas a missing key clears them
                // below.
                if (cold.isMapItem && cold.applyList != null) {
                   JsonArray array = (JsonArray)element;
                   if (array.size() > 0) {
                	   List list = new ArrayList();
                       for (JsonValue value:array) {
                          if (value instanceof JsonObject) {
                              Map map = new HashMap();
                              for (Map.Entry<String, JsonValue> entry: ((JsonObject)value).entrySet()) {
                                  String name = entry.getKey();
                                  String evalue = getString(entry.getValue());
                                  map.put(StringUtilities.decodeAttributeValueJSON(name),
                          		          StringUtilities.decodeAttributeValueJSON(evalue));
                              }
                                 list.add(map);
                          } 
                      }
                      applyList(container, cold.applyList, list); 
                   }
                }
            }
        } else {
            if (canProcessCollectionItem(cold)) {
                List oldItems = getListWithElements(container, cold);
                orderAndClearList(container, cold, oldItems, Collections.EMPTY_LIST);
            } else {
                if (cold.isMapItem && cold.applyList != null) {
                    applyList(container, cold.applyList, Collections.EMPTY_LIST);
                }
            }
        }
   }
    
    /**
     * A create-only pass. Contained items are located or created and attached, but their
     * properties are not loaded. The later processCollection pass looks them up again through the
     * old items. For a reference collection no item is created, and an empty new list is still
     * passed on.
     */
    private void createAllItemsFirst(Object container, Map propsMap, JsonObject root,
             ClassDescription.CollectionDescription cold, boolean processExternals) {
    	 JsonValue element = (JsonValue)propsMap.get(cold.xmlName);
         if (element != null && element instanceof JsonArray && canProcessCollectionItem(cold)) {
        	 List oldItems = getListWithElements(container, cold);
             List newItems = new ArrayList();
             if (!cold.itemIsRef) {
            	 createAllContained(container, (JsonArray)element, cold, newItems, oldItems, processExternals);
             }
             if (cold.applyList == null) {
                 orderAndClearList(container, cold, oldItems, newItems);
             } else {
                 applyList(container, cold.applyList, newItems);
                }
            }
    }
    
    
	/**
	 * Same create-only pass as createAllItemsFirst, run over every external collection at once,
	 * and only when processExternals is set.
	 */
	private void createAllExtItemsFirst(Object container, Map propsMap, JsonObject root, ClassDescription cd, boolean processExternals) {
		for (Iterator itc = cd.getCollectionsList().iterator(); itc.hasNext();) {
		    ClassDescription.CollectionDescription cold = (ClassDescription.CollectionDescription) itc.next();
		    if (cold.isExternalCollection && processExternals) {
		       JsonValue element = (JsonValue)propsMap.get(cold.xmlName);
		       if (element != null && element instanceof JsonArray && canProcessCollectionItem(cold)) {
		        	 List oldItems = getListWithElements(container, cold);
		             List newItems = new ArrayList();
		             if (!cold.itemIsRef) {
		            	 createAllContained(container, (JsonArray)element, cold, newItems, oldItems, processExternals);
		             }
		             if (cold.applyList == null) {
		                 orderAndClearList(container, cold, oldItems, newItems);
		             } else {
		                 applyList(container, cold.applyList, newItems);
		                }
		            }
		     }
		}
	}
    
    
	/**
	 * Entries that are not JSON objects are skipped. Each located or created item is attached
	 * through addItem, if one is named, and recorded in newItems.
	 */
	private void createAllContained(Object container, JsonArray element, ClassDescription.CollectionDescription cold, List newItems, List oldItems, boolean processExternals) {
	  for (JsonValue item:element) {
		   if (item instanceof JsonObject) {
				   Object object = getOrCreateObject(container, (JsonObject)item, cold, oldItems);
		           if (object != null) {
		        	   if (cold.addItem != null) {
                           addItem(container, cold.addItem, object);
                       }
                       newItems.add(object);
		           }
		       }
		   }
	}
	
	
    /**
     * The transformer is resolved once, from the first item's class, and reused for every later
     * item. Every entry is cast to JsonObject, so a non-object entry ends the load with a
     * ClassCastException.
     */
    private void processCollectionWithContained(Object container, JsonArray element,
            ClassDescription.CollectionDescription cold, List newItems, List oldItems, boolean processExternals, List excludeProps) {
           JSONToObjectTransformer tr = null;
           
           for (JsonValue val:element) {
        	   JsonObject item =(JsonObject)val;
                Object object = getOrCreateObject(container, item, cold, oldItems);
                if (object != null) {
                	// The ID is captured before loading. Afterwards the ID becomes the extended
                	// type name plus "." plus that value. Example: type "Column" and ID "T1.C1"
                	// give "Column.T1.C1".
                	String id="";
                	if (object instanceof ModelIDObject) {
                		id=((ModelIDObject)object).getObjectID();
                	}
                    try {
                        if (object instanceof StorageDesign) {
                            ((StorageDesign)object).setLoading(true);
                        }
                        if (tr == null) {
                            MDTransformationManager.TrObjects trs = getTransformationManager()
                                    .getTransformersFor(object.getClass());
                            tr = (JSONToObjectTransformer)trs.getFromJsonToObjectTransformer();
                        }
                        if (tr != null) {
                            tr.transformToObject(object, item, processExternals, excludeProps);
                        }
                        
                        processTopView(object, item);
                        
                        if (cold.addItem != null) {
                            addItem(container, cold.addItem, object);
                        }
                        if (object instanceof ModelIDObject) {
                        	((ModelIDObject)object).getObjectID();
                        	if (id!=null) {
                              ((ModelIDObject)object).setObjectID(((ModelIDObject)object).getExtendedObjectTypeName()+"."+id);
                        	}
                        }
                        newItems.add(object);
                    } finally {
                        // A StorageDesign is flagged as loading for the duration of its load. The
                        // finally block clears the flag and marks it open, even when loading
                        // throws.
                        if (object instanceof StorageDesign) {
                            ((StorageDesign)object).setLoading(false);
                            ((StorageDesign)object).setOpen(true);
                        }
                    }
                }
          }
    }
    
    /**
     * Same conversion as the map-item branch of processCollection: each JSON object becomes a
     * HashMap of decoded keys and values. Non-object entries are skipped, and an empty array gives
     * an empty list.
     */
    public static List<Map> getArrayAsListOfMaps(JsonArray array) {
    	List<Map> list = new ArrayList();
    	 if (array.size() > 0) {
             for (JsonValue value:array) {
                if (value instanceof JsonObject) {
                    Map map = new HashMap();
                    for (Map.Entry<String, JsonValue> entry: ((JsonObject)value).entrySet()) {
                        String name = entry.getKey();
                        String evalue = getString(entry.getValue());
                        map.put(StringUtilities.decodeAttributeValueJSON(name),
                		          StringUtilities.decodeAttributeValueJSON(evalue));
                    }
                       list.add(map);
                } 
            }
        }
    	 return list;
    }
    

    private void processTopView(Object object, JsonObject item) {

    }


	private void processRectangle(JsonObject propElement, Object object, ClassDescription.PropertyDescription pd) {
		
    }

	
    private void processPointsCollection(Element element, Object object) {

    }

    /**
     * Searches only direct children, in document order, for an element whose tag equals tagName
     * exactly. Returns null when there is none.
     */
    public static Element getFirstChildByTagName(Element parent, String tagName) {
        NodeList children = parent.getChildNodes();
        int length = children.getLength();

        for (int i =0; i < length; i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE && ((Element)child).getTagName().equals(tagName)) {
                return (Element)child;
            }
        }
        return null;
    }
    
    /**
     * Finds the model object for a collection entry. Physical-model items of a RelationalDesign
     * map to a storage design. Otherwise the entry's ID is looked up through the named getItemByID
     * method, the storage design, the old items, or the design's objects. Failing that, the object
     * is translated or created. Returning null makes callers skip the entry.
     */
    private Object getOrCreateObject(Object container, JsonObject item, ClassDescription.CollectionDescription cold, List oldItems) {
        if (cold.isPhysicalModelItem && container instanceof RelationalDesign) {
            return getOrCreateStorageDesign((RelationalDesign)container, item, cold);
        }
        String id = getID(item);     
        Object object = null;
        if (id != null) {
            if (cold.getItemByID != null) {
                object = getItemByID(container, cold.getItemByID, id);
            } else  if (!(container instanceof DesignObject) && !(container instanceof DesignPart)){
                if (container instanceof StorageObject) {
                	// While merging from a source storage design, an entry whose source
                	// counterpart should not be merged yields null, so it is neither loaded nor
                	// added.
                	if (checkShouldMerge && sourceStorageDesign!=null) {
                		ModelIDObject sourceStorageObject=sourceStorageDesign.getModelIDObject(id);
                		if (sourceStorageObject!=null) {
                			if (!sourceStorageObject.shouldBeMerge()) {
                				return null;
                			}
                		}
                	}
                    object = ((StorageObject)container).getStorageDesign().getStorageObject(id);
                }else if (container instanceof StorageDesign) {
                    object = ((StorageDesign)container).getStorageObject(id);
                } else {
                    object = getItemByID(oldItems, id, cold);
                }
            }else {
                object = ((ModelIDObject)container).getDesign().getDesignObject(id);
            }
        }
        // An entry without an ID inside a ModelIDObject gets one from the parent's long name and
        // its "name". Example: parent "HR.EMP" and name "SAL" give "HR.EMP.SAL".
        if (id == null && (container instanceof ModelIDObject)) {
        	String  parent =    ((ModelIDObject)container).getLongName(true);
        	JsonString js= item.getJsonString("name");
        	if (js != null) {
        	    id=parent+"."+(js.getString());	
        	}	
        }
        if (object == null) {
        	// Proxy items are only translated, using the "class" key or null when it is absent.
        	// When translation fails, null is returned and nothing is created.
        	if (cold.isProxyitem) {
        		if (container instanceof ID_ObjectPropertyTranslator) {
        		  String clazz = null;
        		  try {
        		      clazz = item.getString("class");
        		  } catch (Exception e) {
        		   
        		  }
        		  object = ((ID_ObjectPropertyTranslator)container).translateIdToObject(clazz, id);
        		}
        	} else {
                if (cold.getItemByID == null && (container instanceof ID_ObjectPropertyTranslator)) {
                    object = ((ID_ObjectPropertyTranslator)container).translateIdToObject(cold.itemXmlName, id);
                }
                if (object == null) {
                    // Created items get the ID and return here, so the steps below apply only to
                    // objects that were found or translated.
                    object = createItem(container, cold.createItem);
                    if (object instanceof ModelIDObject && id!=null) {
                        ((ModelIDObject)object).setObjectID(id);
                    }
                    return object;
                }
            }
        }
        if (object instanceof TableProxyOracle) {
            ((TableProxyOracle)object).setUser(null);
        }
        // Found objects are given the ID from the JSON unless checkShouldMerge is on, in which
        // case they keep their current ID.
        if (!checkShouldMerge && object instanceof ModelIDObject && id!=null ) {
            ((ModelIDObject)object).setObjectID(id);
        }
        return object;
    }

    @Override
    Object getItemByID(List oldItems, String id,  ClassDescription.CollectionDescription cold) {
		Iterator it= oldItems.iterator();
		while(it.hasNext()) {
			Object obj=it.next();
			if ((obj instanceof ModelIDObject)) {
			   if(((ModelIDObject)obj).getObjectID().equals(id)) {
				   return obj;
			   }
			}else {
			   return null;	
			}
		}
		return null;
      }
    
    /**
     * Returns the still-escaped content of a string value, or null when the key is missing. By the
     * jakarta.json contract, getJsonString throws ClassCastException when the key holds a
     * non-string value.
     */
    public static String getString(JsonObject object, String key) {
    	JsonString js = object.getJsonString(key);
    	if (js != null) {
    		return getString(js);
    	}
    	return null;
    }
    
    /**
     * Strings are returned JSON-unescaped, with an empty string returned as is. Numbers, booleans,
     * arrays and the null literal come back as their JSON text. Objects and missing keys give
     * null.
     */
    public static String getDecodedString(JsonObject object, String key) {
    	JsonValue js = object.get(key);
    	if (js != null && js instanceof JsonString) {
    	  String value=getString(js); 
    	  if (value!=null && !value.isEmpty()) {
    		  value=StringUtilities.decodeAttributeValueJSON(value);
    	  }
    	  return value;
    	}else if (js != null && !(js instanceof JsonObject)){
    	  return getString(js);
    	}
    	return null;
     }


    private Object getOrCreateStorageDesign(RelationalDesign rd, JsonObject item, ClassDescription.CollectionDescription cold) {
        // "siteID" is required: JsonObject.getString throws when it is missing or not a string.
        String siteID = item.getString("siteID");
        RDBMSSite site = rd.getDesign().getRDBMSSiteSet().getByObjectID(siteID);
        // An unknown site is created only when "siteType" is present. A non-numeric type keeps the
        // fallback index 9. The site also receives the siteID and the next path index of the site
        // set. Without a siteType, null is returned.
        if (site == null) {
            JsonString siteTypeElm =  item.getJsonString("siteType");
            if (siteTypeElm != null) {
                String siteType = siteTypeElm.getString();
                String siteOID = getString(item,"siteID");
                
                String siteName = getString(item, "siteName");
                
                site = rd.getDesign().getRDBMSSiteSet().createSite(siteName, rd.getDesign());
                int type = 9;
                try {
                    type = Integer.parseInt(siteType);
                } catch (Exception e) { 
                }
                RDBMSType rdbmsType = Design.getDefaultRDBMSTypeSet().get(type);
                site.setType(rdbmsType);
                site.setObjectID(siteOID);
                site.setPathID(rd.getDesign().getRDBMSSiteSet().nextIndex());
            }
        }
        // The storage design is no longer temporary. It is opened only if it existed before this
        // call and the design is not new.
        if (site != null) {
            boolean exists = rd.getStorageDesignFactory().existStorageDesign(site);
            StorageDesign stoDes = rd.getStorageDesign(site);
            if (stoDes != null) {
                stoDes.setTempModel(false);
                if (exists &&  !rd.getDesign().isNewDesign()) {
                    stoDes.openStorageDesign();
                }
            } 
            return stoDes;
        }
        return null;
    }

    /**
     * Each array entry is taken as an ID string. Items found through getItemByID are only
     * recorded. Items found through the translator are also attached, via addItem or directly to
     * the native list. IDs that resolve to nothing are dropped.
     */
    private void processCollectionWithRefs(Object container, JsonArray element,
            ClassDescription.CollectionDescription cold, List newItems) {
        List idslist = new ArrayList();
        for (int i=0; i<element.size();i++) {
        	JsonValue val=element.get(i);
        	if (val != null) {
        	    idslist.add(getString(val));
        	}
        }
        List target = null;
        if (cold.nativeList && cold.addItem == null) {
            Object obj = getCollection(container, cold);           
            if (obj instanceof List) {
               target = (List)obj;
            }
        }
        for (Iterator it = idslist.iterator(); it.hasNext();) {
            String id  = (String)it.next();
            Object object = getItemByID(container, cold.getItemByID, id);
            if (object == null && (container instanceof ID_ObjectPropertyTranslator)) {
                object = ((ID_ObjectPropertyTranslator)container).translateIdToObject(cold.xmlName, id);
                if (object != null) {
                    if (cold.addItem != null) {
                        addItem(container, cold.addItem, object);
                    } else if (cold.nativeList && target != null) {
                        target.add(object);
                    }
                }
            }
            if (object != null) {
                newItems.add(object);
            }
        }
    }

    /**
     * IDs come from one string under refsXMLName, split on single spaces: "A B C" gives three IDs,
     * while "A  B" gives "A", "" and "B".
     */
    private void processListOfRefs(Object container,
            JsonObject element, ClassDescription.CollectionDescription cold, List newItems) {
        List idslist = new ArrayList();
        if (cold.listOfRefs) {
           String refs = getString(element, cold.refsXMLName);  
           if (refs != null && !"".equals(refs)) {
                String[] ids = refs.split(" ");
                for (int i=0; i<ids.length ;i++) {
                    idslist.add(ids[i]);
                }
            }
        }
        List target = null;
        if (cold.nativeList && cold.addItem == null) {
            Object obj = getCollection(container, cold);
            if (obj instanceof List) {
                target = (List)obj;
            }
        }
        for (Iterator it = idslist.iterator(); it.hasNext();) {
            String id  = (String)it.next();
            Object object = getItemByID(container, cold.getItemByID, id);
            if (object == null && (container instanceof ID_ObjectPropertyTranslator)) {
                object = ((ID_ObjectPropertyTranslator)container).translateIdToObject(cold.xmlName, id);
                if (object != null) {
                    if (cold.addItem != null) {
                        addItem(container, cold.addItem, object);
                    } else if (cold.nativeList && target != null) {
                        target.add(object);
                    }
                }
            }
            if (object != null) {
                newItems.add(object);
            }
        }
    }

    /**
     * Checks "id" first, and "objectID" when "id" is missing or empty. "IDREF" is consulted only
     * when "objectID" is present but empty. Examples: {"id":"","objectID":"","IDREF":"X"} gives
     * "X", and {"id":""} alone gives null.
     */
    private String getID(JsonObject element) {
        JsonString id =element.getJsonString("id");
        if (id == null || "".equals(getString(id))) {
            id =  element.getJsonString("objectID");
            if (id != null && "".equals(getString(id))) {
                id = element.getJsonString("IDREF");	
                if (id != null && "".equals(getString(id))) {
                  return null;
                }
                
            }
        }
        if (id != null)
          return getString(id);
        return null;
    }
    
    /**
     * Shallow copy of the top-level entries. Nested values are the parser's own objects.
     */
    private Map loadElements(JsonObject root, List excludeProps) {
        Map map = new HashMap();
       
        for (Map.Entry<String, JsonValue> entry: root.entrySet()) {
     	   map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

	/**
	 * Static, so it affects every instance until it is replaced.
	 */
	public static void setSourceStorageDesign(StorageDesign storageDesign) {
		sourceStorageDesign=storageDesign;
	}
	
	
	 @Override
	 public Object getOrCreateObjectByName(Object object, String value, ClassDescription.PropertyDescription pd) {
	        if (value != null && !value.isEmpty()) { 
	            String pname = pd.name;
	            if (object instanceof StorageObject) {
	                StorageObject sto = (StorageObject)object;
	                if ("user".equalsIgnoreCase(pname) || "owner".equalsIgnoreCase(pname)) {
	                    return ((StorageDesignOracle)sto.getStorageDesign()).getOrCreateUserByName(value.trim());
	                } else if ("segment".equalsIgnoreCase(pname)) {
	                    StorageDesignOracle sd = (StorageDesignOracle)sto.getStorageDesign();
	                    return sd.createSegmentOracle();
	                }
	            }else if ("schema".equalsIgnoreCase(pname) && object instanceof  ContainerObject) {
	            	ContainerObject cob=(ContainerObject)object;
	            	RelationalDesign rd = (RelationalDesign)cob.getDesignPart();
	            	String schema=value.trim();
	            	SchemaObject so=(SchemaObject)rd.getSchemaObjectSet().getByName(schema);
	            	if (so==null) {
	            		so=rd.getSchemaObjectSet().createSchemaObject(null);
	            		so.setName(schema);
	            	}
	            	UserOracle user=((StorageDesignOracle)rd.getStorageDesign()).getOrCreateUserByName(schema);

	            	if (user.getSchemaObject() == null) {
	            		user.setSchemaObject(so);
	            	}
	            }else if ("tableSpace".equalsIgnoreCase(pname) && object instanceof  ContainerObject) {
	            	ContainerObject cob=(ContainerObject)object;
	            	RelationalDesign rd = (RelationalDesign)cob.getDesignPart();
	            	String name=value.trim();
	            	 TableSpaceOracle t=((StorageDesignOracle)rd.getStorageDesign()).getOrCreateTablespaceByName(name);
	            	 return t;
	            }
	        }
	        return null;
	    }
}
