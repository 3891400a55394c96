/*
 * Builds ClassDescription metadata for model classes and caches it per class name. It reads a
 * per-class XML document through MetaFileLoader and binds the property, collection and hook method
 * names declared there to methods found by reflection. getClassDescription is the entry point: on
 * a cache miss addClassDescription loads the document, falling back to superclasses if the class
 * has none. It clones the description of the parentClass the document names, then layers
 * properties, collections, dependency order, read-only properties and proxy properties on top
 * before caching the result. A static pair of inverse maps turns long XML tag names into short
 * codes when useCodedTags is on. main, addToMap and printTagMap are reporting helpers that write
 * CSV files.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.ModelIDObjectSet;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.metadata.ClassDescription.CollectionDescription;
import oracle.dbtools.crest.model.metadata.ClassDescription.PropertyDescription;
import oracle.dbtools.crest.model.metadata.ClassDescription.ProxyProperties;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.propertymap.PropertyMapWrapper;
import oracle.dbtools.crest.util.propertymap.PropertyTranslator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Some state is per instance and some is global. The description cache, the tag counter map and
 * the dependency-sort scratch fields belong to each manager. The tag/code maps and the
 * useCodedTags switch are static, so every manager shares them.
 */
public class MetaDataManager implements MDXMLConstants {

	/**
	 * Cache keyed by the exact class name passed to getClassDescription, so a jsmodel name and its
	 * model counterpart are separate entries. An entry is written only when a description was
	 * built. A class with no document in itself or in any superclass is never cached, so every
	 * request for it repeats the file and class lookups.
	 */
	HashMap<String, ClassDescription> classesMap = new HashMap<String, ClassDescription>();

	/**
	 * Resolved with Class.forName by processMethods and processMethodsForCollections.
	 * processMethods uses it to flag properties whose type is assignable to this class.
	 */
	public static final String MODEL_ID_OBJECT = "oracle.dbtools.crest.model.ModelObject"; //$NON-NLS-1$
	public static final String TV_DIAGRAM = "oracle.dbtools.crest.swingui.TVDiagramView"; //$NON-NLS-1$

	/**
	 * Compared with a property's dataType in processProperty to set isRectangle.
	 */
	public static final String RECTANGLE = "java.awt.Rectangle"; //$NON-NLS-1$

	/**
	 * Spelled-out class names as they appear in dataType attributes. They are compared as plain
	 * strings, not as resolved classes.
	 */
	public static final String COLOR = "java.awt.Color"; //$NON-NLS-1$

	/**
	 * Any dataType other than exactly this string clears stringClass in processProperty.
	 */
	public static final String STRING = "java.lang.String"; //$NON-NLS-1$

	/**
	 * Global switch read by getTagForCode and getCodeForTag. While it is false, both methods
	 * return their argument unchanged, whatever the maps hold.
	 */
	public static boolean useCodedTags = false;

	/**
	 * Primitive type names as written in dataType attributes. getClass maps them to the primitive
	 * Class objects itself, because Class.forName cannot load a primitive by name.
	 */
	static final String SHORT = "short"; //$NON-NLS-1$
	static final String INT = "int"; //$NON-NLS-1$
	static final String BOOLEAN = "boolean"; //$NON-NLS-1$
	static final String LONG = "long"; //$NON-NLS-1$
	static final String DOUBLE = "double"; //$NON-NLS-1$
	static final String FLOAT = "float"; //$NON-NLS-1$

	/**
	 * Shared by all managers and searched in array order by getPropertyTranslatorFor. The first
	 * translator whose canHandleClass accepts a type wins, so an earlier entry shadows any later
	 * one that would also accept that type.
	 */
	private static PropertyTranslator[] sharedTranslators = new PropertyTranslator[] {
			new PropertyMapWrapper.StringPropertyTranslator(), new PropertyMapWrapper.ShortPropertyTranslator(),
			new PropertyMapWrapper.IntegerPropertyTranslator(), new PropertyMapWrapper.LongPropertyTranslator(),
			new PropertyMapWrapper.FloatPropertyTranslator(), new PropertyMapWrapper.DoublePropertyTranslator(),
			new PropertyMapWrapper.BooleanPropertyTranslator(), new PropertyMapWrapper.ColorPropertyTranslator()};

	/**
	 * Counts, per tag, how many times addToMap saw a tag that has no code. As a TreeMap it keeps
	 * keys in natural String order, which is the row order printTagMap writes.
	 */
	private Map map = new TreeMap();

	/**
	 * Tag-to-code direction of the coded tag table, presized for the entries added in
	 * initTagCodeMaps.
	 */
	private static Map tagToCodeMap = new HashMap(1600);

	/**
	 * Code-to-tag direction; each entry must mirror one entry of tagToCodeMap for the two lookups
	 * to round-trip.
	 */
	private static Map codeToTagMap = new HashMap(1600);

	static {
		// Runs once when the class is initialized, so both maps are full before any static lookup
		// can happen.
		initTagCodeMaps();
	}

	/**
	 * Standalone report. It loads every description found in the XML metadata directory. For each
	 * class it writes one CSV row per referred, non-simple property whose type is a ModelObject
	 * subtype and whose getter name is declared directly on that class.
	 */
	public static void main(String[] args) {

		PrintWriter pr = null;
		try {
			// The output path is fixed; if the file cannot be opened the error is only logged.
			pr = new PrintWriter("d:/refs_DM_4.csv"); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			Logger.error(e);
		}

		// Local constant that selects between the reference report and the branch that walks
		// properties of storage classes.
		boolean propDefaultsOnly = false;

		// Must be set before loading, because processMethods runs checkpropertyClass on every
		// property only while this flag is true.
		MetaFileLoader.standalone = true;

		MetaDataManager md = new MetaDataManager();
		// Fills md.classesMap, including descriptions of parent classes that get built through the
		// parentClass recursion.
		loadClassesinXMLMetaDir(md);

		Iterator<ClassDescription> it = md.classesMap.values().iterator();
		while (it.hasNext()) {
			ClassDescription cd = it.next();
	
			Class cdclass = null;
			try {
				// A class that cannot be loaded leaves cdclass null, which later suppresses every
				// row for that description.
				cdclass = Class.forName(cd.getClassName());
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}

			List list = new ArrayList();
			if (cdclass != null) {
				// getDeclaredMethods lists only methods the class declares itself. Unlike the
				// getMethods used when binding, it leaves out inherited ones, so a getter
				// inherited from a superclass does not qualify a row.
				Method[] methods = cdclass.getDeclaredMethods();
				for (Method m : methods) {
					list.add(m.getName());
				}
			}

			// Iterates the full property list, including properties inherited from the parent
			// description.
			Iterator<PropertyDescription> itp = cd.getPropertiesList().iterator();

			if (!propDefaultsOnly) {
				while (itp.hasNext()) {
					ClassDescription.PropertyDescription pd = itp.next();

					if ((pd.getter != null
							&& (pd.setter != null || pd.createProperty != null)
							|| !pd.className.equals("java.util.Map"))) { //$NON-NLS-1$
					}
					// Only properties that are not simple-typed and are marked referred can
					// produce a row.
					if (!pd.isSimpleClass() && pd.isReferred()) {

						Class cls = null;
						try {
							// The property type must be loadable by its spelled name; a primitive
							// or missing class leaves cls null and produces no row.
							cls = Class.forName(pd.className);
						} catch (ClassNotFoundException e) {
							Logger.error(e);
						}
						// A row needs all of these: the property type loaded, the owning class
						// loaded, the type being ModelObject or a subtype, and the getter name
						// among the class's own declared methods.
						if (cls != null && cdclass != null
								&& ModelObject.class.isAssignableFrom(cls)
								&& list.contains(pd.getterName)) {
							// One CSV line: the description's toString, then property name, getter
							// name, setter name and declared data type, comma-separated.
							pr.println(cd.toString() + ",prop=" + pd.name + ", getter  " //$NON-NLS-1$ //$NON-NLS-2$
									+ pd.getterName + ",setter  " //$NON-NLS-1$
									+ pd.setterName + ",dataType =" //$NON-NLS-1$
									+ pd.className);
						}
					}

				}
				// Reuses the iterator variable for the read-only property list.
				itp = cd.getROPropertiesList().iterator();
				while (itp.hasNext()) {
					ClassDescription.PropertyDescription pd = itp.next();
					if (pd.isSearch() && pd.getter == null) {
					}

				}
				// Walks the collection descriptions of the same class.
				Iterator<CollectionDescription> itc = cd
						.getCollectionsList().iterator();
				while (itc.hasNext()) {
					ClassDescription.CollectionDescription pd = itc.next();
					if (pd.getter != null
							&& (!pd.isExternalCollection
									&& (!pd.isProxyitem
											&& (pd.createItem == null
													&& (pd.applyList == null
															&& (!pd.itemIsRef
																	&& (!pd.isTVConnectorItem
																			&& (!pd.isObjectViewItem && (!pd.isTVDiagramItem))))))))) {
					}
				}
			} else {
				// Branch used only when propDefaultsOnly is true; it restricts the walk to classes
				// whose name contains "storage.".
				if (cd.getClassName().indexOf("storage.") > -1) {//$NON-NLS-1$
					itp = cd.getPropertiesList().iterator();
					while (itp.hasNext()) {
						ClassDescription.PropertyDescription pd = itp.next();
						if ("boolean".equalsIgnoreCase(pd.className)//$NON-NLS-1$
								|| "java.lang.String".equalsIgnoreCase(pd.className)//$NON-NLS-1$
								|| "long".equalsIgnoreCase(pd.className)//$NON-NLS-1$
								|| "java.lang.Integer"//$NON-NLS-1$
										.equalsIgnoreCase(pd.className)
								|| "float".equalsIgnoreCase(pd.className)//$NON-NLS-1$
								|| "short".equalsIgnoreCase(pd.className)//$NON-NLS-1$
								|| pd.className.indexOf("storage.") > -1 //$NON-NLS-1$
								|| pd.className.indexOf("SchemaObject") > -1 //$NON-NLS-1$
								|| pd.className.indexOf("Proxy") > -1 //$NON-NLS-1$
								|| "int".equalsIgnoreCase(pd.className)) { //$NON-NLS-1$
						}
					}
				}
			}
		}

		// Flushes and closes the report once every description has been visited.
		pr.flush();
		pr.close();
	}

	/**
	 * Returns the cached description or builds one. For example, the first call for a class name
	 * misses the cache and runs addClassDescription; a second call returns that same instance. The
	 * result is null when no metadata document is found for the class or any superclass. The call
	 * is re-entered from addClassDescription for parent classes and from
	 * processProxyPropertiesElement for proxy classes.
	 */
	public ClassDescription getClassDescription(String className) {
		ClassDescription cd = classesMap.get(className);
		if (cd == null && className.indexOf(".crest.jsmodel") > 0) { // $NON-NLS-1$
			className.replaceFirst(".crest.jsmodel", ".crest.model"); // $NON-NLS-1$ //$NON-NLS-2$
		}
		if (cd == null) {
			return addClassDescription(className);
		}
		return cd;
	}

	/**
	 * Maps a name containing ".crest.jsmodel." to the ".crest.model." form by replacing the first
	 * occurrence; other names come back unchanged. The segment must start after index 0. For
	 * example, "x.crest.jsmodel.Table" becomes "x.crest.model.Table", while a name that begins
	 * with ".crest.jsmodel." is returned as is.
	 */
	static String getJSClassName(String clName) {
		if (clName.indexOf(".crest.jsmodel.") > 0) {//$NON-NLS-1$
			return clName.replaceFirst(".crest.jsmodel.", ".crest.model."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return clName;
	}

	/**
	 * Builds a description from the class's XML document in a fixed order: parent clone, class
	 * attributes, hook names, properties, related-property links, method binding, collections and
	 * their orders, dependency sort, read-only properties, then proxy properties. Later steps look
	 * up entries created by earlier ones by name, so the order matters. The result is cached only
	 * when non-null.
	 */
	private ClassDescription addClassDescription(String className) {

		String jsclassName = null;
		boolean jsmode = false;
		String sclassName = null;

		// jsmode is set when the class lives under ".crest.jsmodel". It makes the parentClass name
		// from the document go through getJSClassName before the parent is looked up.
		if (className.indexOf(".crest.jsmodel") > 0) { //$NON-NLS-1$
			jsclassName = className;
			sclassName = className.replaceFirst(".crest.jsmodel", ".crest.model"); //$NON-NLS-1$ //$NON-NLS-2$
			jsmode = true;
		}

		ClassDescription cd = null;
		// A null document means no metadata file was found under this exact class name.
		Document doc = MetaFileLoader.loadFile(className);

		Class curClass = null;
		// Falls back to the nearest superclass that has a document. For example, if C extends B
		// extends A and only A has a file, the loop tries B (null) and then A (found). A's
		// document then builds a description that is stored under C's name.
		if (doc == null) {
			Class tclass = null;
			try {
				curClass = Class.forName(className);
				tclass = curClass;
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}

			// Skipped when the class cannot be loaded or is Object itself, leaving doc null and
			// the method returning null.
			if (tclass != null && !tclass.equals(Object.class)) {
				while (doc == null) {
					tclass = tclass.getSuperclass();
					if (tclass.equals(Object.class)) {
						break;
					}
					// Each superclass is tried by its runtime name, one level per iteration, until
					// a document is found or Object is reached.
					doc = MetaFileLoader.loadFile(tclass.getName());
				}
			}
		}

		if (doc != null) {
			Element root = doc.getDocumentElement();
			String tag = root.getTagName();
			if (!tag.equalsIgnoreCase(className)) {
			}
			// DOM getAttribute returns an empty string for an absent attribute, so the
			// empty-string check is the test that matters.
			String parentClass = root.getAttribute("parentClass");//$NON-NLS-1$
			if (parentClass != null && !"".equals(parentClass)) {//$NON-NLS-1$

				if (jsmode) {
					parentClass = getJSClassName(parentClass);
				}

				// Recursive call that builds and caches the parent first. The child then starts
				// from a copy of the parent's entries. Same-named properties and collections in
				// the child document replace the inherited ones in processProperty and
				// processCollection.
				ClassDescription parCD = getClassDescription(parentClass);
				if (parCD != null) {
					try {
						// If cloning fails, the error is logged and cd stays null, so the code
						// below falls back to a fresh empty description without inherited entries.
						cd = (ClassDescription) parCD.clone();
					} catch (CloneNotSupportedException e) {
						Logger.error(e);
					}
				}
			}

			// Collects only the properties declared in this document, not inherited ones. Only
			// these are passed to processMethods for binding.
			List<PropertyDescription> list = new ArrayList<PropertyDescription>();
			if (cd == null) {
				cd = new ClassDescription();
			}
			// Only ever set to true here, so a description cloned from a parent keeps a true value
			// even if this document omits the attribute.
			String value = root.getAttribute("isPropertyMap");//$NON-NLS-1$;
			if (value != null && "true".equals(value)) {//$NON-NLS-1$
				cd.isPropertyMap = true;
			}
			
		    // The requested name is stored even when the document came from a superclass. The
		    // description therefore always describes the class that was asked for.
		    cd.setClassName(className);
			Class clc = null;
			try {
				clc = Class.forName(className);
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}
			// May be null if the class cannot be loaded; processProxyPropertiesElement checks for
			// that before looking up a proxy getter.
			cd.objectClass = clc;
			
			
			// parentClass here may already be rewritten by getJSClassName in jsmode.
			if (parentClass != null && !"".equals(parentClass)) {//$NON-NLS-1$
				cd.setParentClassName(parentClass);
			}
			String xmlName = root.getAttribute("xmlName");//$NON-NLS-1$
			if (xmlName != null && !"".equals(xmlName)) {//$NON-NLS-1$
				cd.setXmlName(xmlName);
			}
			String beforeTransformName = null;
			String beforeTransformExtName = null;
			String afterInitName = null;
			String afterInitExtName = null;
			// getElementsByTagName searches all descendants of the root. Only the first processing
			// element is read; it carries the names of the hook methods.
			NodeList propList = root.getElementsByTagName("processing"); //$NON-NLS-1$
			int count = propList.getLength();
			if (count > 0) {
				Element el = (Element) propList.item(0);
				beforeTransformName = el.getAttribute("beforeTransform");//$NON-NLS-1$
				if (beforeTransformName != null
						&& !"".equals(beforeTransformName)) {//$NON-NLS-1$
					// Hook names are copied onto the description only when non-empty, so inherited
					// names survive an attribute this document leaves blank.
					cd.beforeTransformName = beforeTransformName;
				}
				beforeTransformExtName = el.getAttribute("beforeTransformExt");//$NON-NLS-1$
				if (beforeTransformExtName != null
						&& !"".equals(beforeTransformExtName)) {//$NON-NLS-1$
					cd.beforeTransformExtName = beforeTransformExtName;
				}

				afterInitName = el.getAttribute("afterInit");//$NON-NLS-1$
				if (afterInitName != null && !"".equals(afterInitName)) {//$NON-NLS-1$
					cd.afterInitName = afterInitName;
				}
				afterInitExtName = el.getAttribute("afterInitExt");//$NON-NLS-1$
				if (afterInitExtName != null && !"".equals(afterInitExtName)) {//$NON-NLS-1$
					cd.afterInitExtName = afterInitExtName;
				}

				// Like the other flags, this is only ever switched on.
				value = el.getAttribute("createAllExtItemsFirst");//$NON-NLS-1$
				if (value != null && "true".equals(value)) {//$NON-NLS-1$
					cd.isCreateAllExtItemsFirst = true;
				}
			}

			// All property elements under the root, in document order. If two share a name, the
			// later one replaces the earlier one, because processProperty removes and re-adds by
			// name.
			propList = root.getElementsByTagName("property"); //$NON-NLS-1$
			count = propList.getLength();
			for (int i = 0; i < count; i++) {
				Element el = (Element) propList.item(i);
				processProperty(el, cd, list);
			}
			// Runs after every property of this document has been added, so a property may name a
			// related property declared later or inherited from the parent. The link is made only
			// when both relatedProperty and relatedValue are given and the name resolves.
			Iterator itr = cd.getPropertiesList().iterator();
			while (itr.hasNext()) {
				ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) itr.next();
				if (pd.relatedPropertyName != null && pd.relatedValue != null) {
					ClassDescription.PropertyDescription rpd = cd.getPropertyDescriptionByName(pd.relatedPropertyName);
					if (rpd != null) {
						pd.relatedProperty = rpd;
					}
				}
			}
			Class cl = null;
			try {
				// getMethods returns public methods, including inherited ones. If the class cannot
				// be loaded, the error is logged and none of the properties or hooks in this block
				// get bound.
				cl = Class.forName(className);
				Method[] cm = cl.getMethods();
				// processMethods runs only when this document declared at least one property;
				// inherited properties keep whatever binding they already had.
				if (list.size() > 0) {
					processMethods(cd, list, cm);
				}
				if (beforeTransformName != null
						&& !"".equals(beforeTransformName)) {//$NON-NLS-1$
					for (int i = 0; i < cm.length; i++) {
						Method m = cm[i];
						// Each hook binds to the first public method with that name that takes no
						// parameters. Overloads with parameters are skipped, and if none qualifies
						// the hook stays unbound.
						if (beforeTransformName.equals(m.getName())) {
							if (hasNoArgument(m)) {
								cd.beforeTransform = m;
								break;
							}
						}
					}
				}

				if (beforeTransformExtName != null
						&& !"".equals(beforeTransformExtName)) {//$NON-NLS-1$
					for (int i = 0; i < cm.length; i++) {
						Method m = cm[i];
						if (beforeTransformExtName.equals(m.getName())) {
							if (hasNoArgument(m)) {
								cd.beforeTransformExt = m;
								break;
							}
						}
					}
				}
				if (afterInitName != null && !"".equals(afterInitName)) {//$NON-NLS-1$
					for (int i = 0; i < cm.length; i++) {
						Method m = cm[i];
						if (afterInitName.equals(m.getName())) {
							if (hasNoArgument(m)) {
								cd.afterInit = m;
								break;
							}
						}
					}
				}

				if (afterInitExtName != null && !"".equals(afterInitExtName)) {//$NON-NLS-1$
					for (int i = 0; i < cm.length; i++) {
						Method m = cm[i];
						if (afterInitExtName.equals(m.getName())) {
							if (hasNoArgument(m)) {
								cd.afterInitExt = m;
								break;
							}
						}
					}
				}

			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}

			// Receives only the collections declared in this document, for method binding below.
			List<CollectionDescription> clist = new ArrayList<CollectionDescription>();

			// Same descendant search as for properties; each collection element is turned into a
			// CollectionDescription in document order.
			propList = root.getElementsByTagName("collection"); //$NON-NLS-1$
			count = propList.getLength();
			for (int i = 0; i < count; i++) {
				Element el = (Element) propList.item(i);
				processCollection(el, cd, clist);
			}
			// The order lists can only be built once every collection exists.
			// processCollectionsOrder records the names per context, and orderCollections then
			// resolves them against the final collection list.
			processCollectionsOrder(root, cd);
			orderCollections(cd);

			// Collection methods are looked up only when this document declared collections, using
			// the same public method list.
			if (clist.size() > 0) {
				// find methods
				cl = null;
				try {
					cl = Class.forName(className);
					Method[] cm = cl.getMethods();
					processMethodsForCollections(clist, cm);

				} catch (ClassNotFoundException e) {
					Logger.error(e);
				}
			}
			// Dependencies are read after all properties exist, because both ends are resolved by
			// name. A dependency on an unknown name is dropped.
			propList = root.getElementsByTagName("propertyDependency"); //$NON-NLS-1$
			count = propList.getLength();
			for (int i = 0; i < count; i++) {
				Element dep = (Element) propList.item(i);
				processPropertyDependency(dep, cd);
			}
			// Reorders the full property list so every property comes after the properties it
			// depends on. If the dependencies form a cycle, the list is left in its previous
			// order.
			if (cd.propertiesDependency.size() > 0) {
				sortObjects(cd.getPropertiesList(), cd.propertiesDependency);
			}
			// Called only after the property list's final order is set.
			cd.resetElementsAndCollectionsFlag();

			List<PropertyDescription> roPropertieslist = new ArrayList<PropertyDescription>();

			// Read-only properties are parsed after collections; only those marked searchable are
			// collected in roPropertieslist for getter binding.
			propList = root.getElementsByTagName("roproperty"); //$NON-NLS-1$
			count = propList.getLength();
			for (int i = 0; i < count; i++) {
				Element el = (Element) propList.item(i);
				processRO_SearchableProperty(el, cd, roPropertieslist);
			}

			try {
				cl = Class.forName(className);
				Method[] cm = cl.getMethods();
				// Binds getters for the searchable read-only properties and drops from cd any
				// whose getter cannot be found.
				if (roPropertieslist.size() > 0) {
					processMethodsForROProperties(roPropertieslist, cm, cd);
				}
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}
			
			// Proxy properties come last because they resolve other classes' descriptions by name.
			// Any exception is printed, and the remaining proxyProperties elements are skipped.
			try {
				// proxyProperties
				propList = root.getElementsByTagName("proxyProperties"); //$NON-NLS-1$
				if (propList != null) {
					count = propList.getLength();
					for (int i = 0; i < count; i++) {
						Element dep = (Element) propList.item(i);
						processProxyPropertiesElement(dep, cd);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}

		// Caches the finished description under the requested name; a null result is returned
		// without caching.
		if (cd != null) {
			classesMap.put(className, cd);
		}

		return cd;
	}

	/**
	 * Reads a comma-separated props list plus a proxy class and a no-argument getter name, then
	 * records which properties of the proxy class are exposed through that getter. Blank entries
	 * are dropped but the others are stored as split, so "a,,b" gives the names "a" and "b".
	 * Nothing is added unless props, proxyGetter and proxyClass are all non-empty and the proxy
	 * class loads.
	 */
	private void processProxyPropertiesElement(Element propd, ClassDescription cd) {
		String props = propd.getAttribute("props"); //$NON-NLS-1$
		if (props != null && !props.isEmpty()) {
			ProxyProperties pp = new ProxyProperties();
			String[] spl = props.split(","); //$NON-NLS-1$
			for (String s:spl) {
				if (!s.trim().isEmpty()) {
					pp.propertiesNames.add(s);
				}
			}
			String val = propd.getAttribute("proxyGetter"); //$NON-NLS-1$
			if (val != null && !val.isEmpty()) {
				String className = propd.getAttribute("proxyClass"); //$NON-NLS-1$
				if (className != null && !className.isEmpty()) {
					Class cl = null;
					try {
						cl = Class.forName(className);
						if (cd.objectClass != null) {					
							// A null parameter array asks for the public no-argument method with
							// that name. If it does not exist, getMethod throws and the catch
							// below skips adding this entry.
							Method cm = cd.objectClass.getMethod(val, null);
							pp.proxyGetter = cm;
						}
						// The proxy entry is added to the description before its properties are
						// resolved, so it is kept even if none of the names resolve.
						pp.proxyClass = cl;
						cd.proxyProperties.add(pp);
						for (String name:pp.propertiesNames) {
							// The proxy class description comes from the cache after the first
							// name, or is built on demand by the recursive lookup.
							ClassDescription pcd = getClassDescription(className);
							if (pcd != null) {
								PropertyDescription pd = pcd.getPropertyDescriptionByName(name);
								if (pd != null) {
									// Names the proxy class description does not know are dropped,
									// so proxyProperties can be shorter than propertiesNames.
									pp.proxyProperties.add(pd);
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Records that propDef must be handled after dependOnProperty, using the same ObjectDependence
	 * for every element with the same dependent property. For example, "b depends on a" followed
	 * by "b depends on c" produces one entry for b with dependencies [a, c]. If either name does
	 * not resolve in cd, the element is ignored.
	 */
	private void processPropertyDependency(Element propd, ClassDescription cd) {
		String propName = propd.getAttribute("propDef");//$NON-NLS-1$

		PropertyDescription pd = cd.getPropertyDescriptionByName(propName);

		if (pd != null) {
			String depOnProp = propd.getAttribute("dependOnProperty");//$NON-NLS-1$

			PropertyDescription dprop = cd.getPropertyDescriptionByName(depOnProp);
			if (dprop != null) {
				ObjectDependence od = getObjectDependence(pd, cd.propertiesDependency);
				if (od == null) {
					od = new ObjectDependence(pd);
					cd.propertiesDependency.add(od);
				}
				od.dependOn.add(dprop);
			}
		}
	}

	/**
	 * Creates or redefines a property from one property element. A property that already exists,
	 * usually inherited from the parent clone, is removed and replaced by a clone. Dependencies
	 * pointing at the old object are redirected to the clone, and the parent's own object is not
	 * written to. The result is then appended to the end of the property list and to localList.
	 */
	private void processProperty(Element prop, ClassDescription cd,	List<PropertyDescription> localList) {

		String name = prop.getAttribute("name");//$NON-NLS-1$

		
		ClassDescription.PropertyDescription pd = cd.getPropertyDescriptionByName(name);
		if (pd != null) {
			cd.removePropertyDescription(pd);

			// If clone returns null, the original description is re-added and updated in place.
			PropertyDescription newPD = (PropertyDescription) pd.clone();
			if (newPD != null) {
				cd.updatePropertyDependencies(pd, newPD);
				pd = newPD;
			}
			// A redefined property is moved to the end, so redefinition changes the list order
			// until sortObjects reorders it.
			cd.getPropertiesList().add(pd);
		} else {
			pd = new ClassDescription.PropertyDescription();
			cd.getPropertiesList().add(pd);
		}
		pd.name = name;
		pd.className = prop.getAttribute("dataType");//$NON-NLS-1$
		pd.itemClassName = prop.getAttribute("itemClass"); //$NON-NLS-1$
		Class cl = null;
		try {
			// The load only serves to detect Map types. Primitive names, or names that still carry
			// a leading modifier word, fail here silently and leave isMap unchanged.
			cl = Class.forName(pd.className);
		} catch (ClassNotFoundException e) {

		}
		if (cl != null && Map.class.isAssignableFrom(cl)) {
			pd.isMap = true;
		}
		if (RECTANGLE.equals(pd.className)) {
			pd.isRectangle = true;
		}

		// stringClass is only ever cleared here; processMethods may set it again from the resolved
		// type once both accessors are bound.
		if (!STRING.equals(pd.className)) {
			pd.stringClass = false;
		}

		// Only the five primitive names count as numeric. A boxed name such as "java.lang.Integer"
		// leaves isNumeric unchanged.
		if (INT.equals(pd.className) || LONG.equals(pd.className)
				|| DOUBLE.equals(pd.className) || SHORT.equals(pd.className)
				|| FLOAT.equals(pd.className)) {
			pd.isNumeric = true;
		}
		if (BOOLEAN.equals(pd.className)) {
			pd.isBoolean = true;
		}
		String value = prop.getAttribute("isPropertyMap");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isPropertyMap = true;
		}
		value = prop.getAttribute("colorProperty");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isColorProperty = true;
		}
		value = prop.getAttribute("processing");//$NON-NLS-1$;
		// The attribute value must match this exact spelling for isAfterCollectionProcessing to be
		// set.
		if (value != null && "afterColletions".equals(value)) {//$NON-NLS-1$
			pd.isAfterCollectionProcessing = true;
		}
		value = prop.getAttribute("external");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isExternalProperty = true;
		}
		value = prop.getAttribute("loggingProp");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isLoggingProp = true;
		}
		value = prop.getAttribute("relatedProperty");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.relatedPropertyName = value;
		}
		value = prop.getAttribute("relatedValue");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.relatedValue = value;
		}

		value = prop.getAttribute("createdTimeProp");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isCreatedTimeProp = true;
		}

		value = prop.getAttribute("mergeCompare");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isMergeCompare = true;
		}
		value = prop.getAttribute("listOfRefs");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			pd.isListOfRefs = true;
		}
		value = prop.getAttribute("itemXmlName");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.pmItemName = value;
		}
		value = prop.getAttribute("keyXmlName");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.pmKeyName = value;
		}
		value = prop.getAttribute("valueXmlName");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.pmValueName = value;
		}

		value = prop.getAttribute("createItem");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.createPropertyName = value;
		}
		value = prop.getAttribute("removeItem");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.removePropertyName = value;
		}
		value = prop.getAttribute("createPMap");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.createPMapName = value;
		}
		value = prop.getAttribute("beforeCollection");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.beforeCollection = value;
		}
		value = prop.getAttribute("afterCollection");//$NON-NLS-1$;
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			pd.afterCollection = value;
		}

		// Keeps only the text after the last space. For example, "final java.lang.String" becomes
		// "java.lang.String", the name used later when resolving the type.
		int ind = pd.className.lastIndexOf(' ');
		if (ind > -1) {
			pd.className = pd.className.substring(ind + 1);
		}
		pd.xmlName = prop.getAttribute("xmlName");//$NON-NLS-1$

		// An xmlName of "id" in any letter case marks the identifying property.
		if ("id".equalsIgnoreCase(pd.xmlName)) {//$NON-NLS-1$
			pd.isID = true;
		}

		pd.oldXmlName = prop.getAttribute("oldXmlName");//$NON-NLS-1$
		// An absent attribute is normalized to null rather than kept as an empty string.
		if ("".equals(pd.oldXmlName)) {//$NON-NLS-1$
			pd.oldXmlName = null;
		}

		value = prop.getAttribute("presentationName");//$NON-NLS-1$
		if (value != null && !"".equals(value)) {//$NON-NLS-1$

			pd.presentationName = value;
		} else {

			// Without an explicit presentationName, the XML name is shown.
			pd.presentationName = pd.xmlName;
		}
		String xmlType = prop.getAttribute("xmlType");//$NON-NLS-1$
		// Any xmlType other than "element", including an absent one, sets propType to 1. With
		// "element", propType keeps its previous value, which may come from an inherited clone.
		if (!xmlType.equals("element")) {//$NON-NLS-1$
			pd.propType = 1;
		}
		String reffer = prop.getAttribute("reffered");//$NON-NLS-1$
		if ("true".equals(reffer)) {//$NON-NLS-1$
			pd.referred = true;
		}

		pd.getterName = prop.getAttribute("getter");//$NON-NLS-1$
		pd.setterName = prop.getAttribute("setter");//$NON-NLS-1$

		String defv = prop.getAttribute("defaultValue");//$NON-NLS-1$
		// getAttribute never returns null under DOM rules, so defaultValue is always overwritten,
		// with an empty string when the attribute is absent.
		if (defv != null) {
			pd.defaultValue = defv;
		}

		String ddlrel = prop.getAttribute("ddlRelated");//$NON-NLS-1$
		if (ddlrel != null && "true".equals(ddlrel)) {//$NON-NLS-1$
			pd.ddlRelated = true;
		}

		String search = prop.getAttribute("search");//$NON-NLS-1$
		if (search != null && "true".equals(search)) {//$NON-NLS-1$
			pd.search = true;
		}

		value = prop.getAttribute("useInReport");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) { //$NON-NLS-1$
			pd.useInReport = true;
		}
		value = prop.getAttribute("skipClassName");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) { //$NON-NLS-1$
			pd.skipClassName = true;
		}
		value = prop.getAttribute("dateTime");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) {                       //$NON-NLS-1$
			pd.dateTime = true;
		}
		// Reads the first codedEnum child, if any, into the property's code-to-value map before
		// the property is handed to method binding.
		processCodedEnum(prop, pd);

		localList.add(pd);

	}

	/**
	 * Builds a read-only property from a roproperty element. Unlike processProperty, a same-named
	 * existing entry is discarded and a fresh description is created, so nothing is inherited from
	 * it. Every entry goes into the read-only list. Only entries with search="true" also go into
	 * the searchable list and localList, so only those get getters bound later.
	 */
	private void processRO_SearchableProperty(Element prop, ClassDescription cd, List<PropertyDescription> localList) {

		String name = prop.getAttribute("name");//$NON-NLS-1$

		ClassDescription.PropertyDescription roPd = cd.getROPropertyDescriptionByName(name);
		if (roPd != null) {
			cd.removeROPropertyDescription(roPd);
		}
		roPd = new ClassDescription.PropertyDescription();
		roPd.name = name;
		roPd.className = prop.getAttribute("dataType");//$NON-NLS-1$
		roPd.itemClassName = prop.getAttribute("itemClass");//$NON-NLS-1$

		String search = prop.getAttribute("search");//$NON-NLS-1$
		if (search != null && "true".equals(search)) {//$NON-NLS-1$
			roPd.search = true;
		}

		roPd.getterName = prop.getAttribute("getter");//$NON-NLS-1$

		if (roPd.search) {
			cd.getSearchableROPropertiesList().add(roPd);
			localList.add(roPd);
		}

		cd.getROPropertiesList().add(roPd);

		String value = prop.getAttribute("useInReport");//$NON-NLS-1$;
		if (value != null && "true".equals(value)) { //$NON-NLS-1$
			roPd.useInReport = true;
		}
	}

	/**
	 * Runs only in standalone mode, called from processMethods for each property it handles.
	 */
	private void checkpropertyClass(ClassDescription cd, PropertyDescription pd) {

		if (pd.className.indexOf("java.util.List") > -1) { //$NON-NLS-1$

		} else if (pd.className.indexOf("java.util.Collection") > -1) { //$NON-NLS-1$

		} else {
		}

		if (pd.isContainedClass()) {
			if (pd.isPropertyMap) {
				if ((pd.createPMapName != null && pd.removePropertyName == null)
						|| (pd.createPMapName == null
								&& (pd.createPMapName == null && pd.removePropertyName == null)))
				{
				}
			} else {

				if ((pd.createPropertyName != null && pd.removePropertyName == null)
						|| (pd.createPropertyName == null
								&& !pd.className.equals("java.awt.Rectangle"))) //$NON-NLS-1$
				{
				} else if (pd.createPropertyName != null
						&& pd.removePropertyName != null) {
				}
			}
		}

	}

	/**
	 * Only the first codedEnum element is read because count is capped at 1. Each descendant item
	 * with a non-empty code is stored. A repeated code overwrites the earlier value, and a missing
	 * value attribute stores an empty string.
	 */
	private void processCodedEnum(Element prop, PropertyDescription pd) {
		NodeList codeList = prop.getElementsByTagName("codedEnum");//$NON-NLS-1$
		int count = codeList.getLength();
		count = Math.min(1,count);

		for (int i = 0; i < count; i++) {
			Element el = (Element) codeList.item(i);
			NodeList items = el.getElementsByTagName("item");//$NON-NLS-1$
			int icount = items.getLength();
			for (int k = 0; k < icount; k++) {
				Element item = (Element) items.item(k);
				String code = item.getAttribute("code");//$NON-NLS-1$
				if (code != null && !"".equals(code)) {//$NON-NLS-1$
					String value = item.getAttribute("value");//$NON-NLS-1$
					pd.getCoddedEnumMap().put(code, value);
				}
			}

		}

	}

	/**
	 * Binds reflective accessors for the properties declared in one document. For each property it
	 * binds createPMap for property maps and resolves the property type. It then finds a getter
	 * with exactly that return type, create/remove methods for non-referred properties, and a
	 * setter. Only when both getter and setter are found does it record them and derive the
	 * simple/string flags and the translator or id-object flag.
	 */
	private void processMethods(ClassDescription cd, List<PropertyDescription> list,
			Method[] methods) {

		Class idObject = null;
		try {
			idObject = Class.forName(MODEL_ID_OBJECT);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		Iterator<PropertyDescription> it = list.iterator();
		while (it.hasNext()) {
			ClassDescription.PropertyDescription pd = it.next();
			
			// createPMap binds to the first public no-argument method with that name whose return
			// type is PropertyMap or a subtype.
			String createPMapName = pd.createPMapName;
			if (pd.isPropertyMap) {
				for (int i = 0; i < methods.length; i++) {
					Method cm = methods[i];
					if (createPMapName.equals(cm.getName())) {
						if (hasNoArgument(cm)) {
							Class returnType = cm.getReturnType();
							if (PropertyMap.class.isAssignableFrom(returnType)) {
								pd.createPMap = cm;
								break;
							}
						}
					}
				}
			}
			if (pd.isMap) {
			}

			String setter = pd.setterName;
			String getter = pd.getterName;
			String clname = pd.className;
			// In a jsmodel class, a property type spelled in the jsmodel package is rewritten to
			// its model-package form before it is resolved.
			if (cd.getClassName().indexOf(".crest.jsmodel") > 0) { //$NON-NLS-1$
				clname = getJSClassName(clname);
				if (!clname.equals(pd.className)) {
					pd.className = clname;
				}
			}

			// getClass handles the primitive names itself; a type that cannot be resolved skips
			// all accessor binding for this property.
			Class paramClass = getClass(pd.className);

			Method getMethod = null;
			Method setMethod = null;
			if (paramClass != null && getter != null) {
				// Accessors are searched only when a setter name is given or the property is not
				// referred.
				if (setter != null || (!pd.isReferred())) {
					for (int i = 0; i < methods.length; i++) {
						Method gm = methods[i];
						if (getter.equals(gm.getName())) {
							if (hasNoArgument(gm)) {
								Class returnType = gm.getReturnType();
								// The getter's return type must equal the property type exactly. A
								// getter declared to return a subtype of the declared type is not
								// matched.
								if (returnType.equals(paramClass)) {
									getMethod = gm;
									break;
								}

							}
						}
					}

					// For non-referred properties, createProperty is the first no-argument method
					// whose return type is the property type or a subtype. Finding it also records
					// the getter, so the getter is stored even if no setter is found below.
					if (!pd.isReferred() && pd.createPropertyName != null
							&& !"".equals(pd.createPropertyName)) { //$NON-NLS-1$
						for (int j = 0; j < methods.length; j++) {
							Method cm = methods[j];
							if (pd.createPropertyName.equals(cm.getName())) {
								if (hasNoArgument(cm)) {
									Class returnType = cm.getReturnType();
									if (paramClass.isAssignableFrom(returnType)) {
										pd.createProperty = cm;

										pd.stringClass = false;

										pd.getter = getMethod;
										break;
									}
								}
							}
						}
					}
					// removeProperty is matched by the same rule as createProperty and also
					// records the getter.
					if (!pd.isReferred() && pd.removePropertyName != null
							&& !"".equals(pd.removePropertyName)) { //$NON-NLS-1$
						for (int j = 0; j < methods.length; j++) {
							Method cm = methods[j];
							if (pd.removePropertyName.equals(cm.getName())) {
								if (hasNoArgument(cm)) {
									Class returnType = cm.getReturnType();
									if (paramClass.isAssignableFrom(returnType)) {
										pd.removeProperty = cm;

										pd.stringClass = false;

										pd.getter = getMethod;
										break;
									}
								}
							}
						}
					}
					// Map-like properties keep their getter even without a setter, which the final
					// both-found check below would otherwise require.
					if (pd.isPropertyMap || pd.isMap) {
						pd.getter = getMethod;

					}
					// Setter search runs in two passes. The first wants a parameter of exactly the
					// property type; the second accepts a parameter whose type is a subtype of it.
					// Both need exactly one parameter and a void or boolean return. For example,
					// with property type java.util.List, setX(ArrayList) is accepted only in the
					// second pass.
					if (getMethod != null) {
						for (int j = 0; j < methods.length; j++) {
							Method sm = methods[j];
							if (setter.equals(sm.getName())) {
								if (hasSingleArgument(sm)) {
									if (hasVoidOrBooleanReturn(sm)) {
										Class singleArgument = sm
												.getParameterTypes()[0];
										if (singleArgument.equals(paramClass)) {
											setMethod = sm;
											break;
										}
									}
								}
							}
						}
						if (setMethod == null) {
							for (int j = 0; j < methods.length; j++) {
								Method sm = methods[j];
								if (setter.equals(sm.getName())) {
									if (hasSingleArgument(sm)) {
										if (hasVoidOrBooleanReturn(sm)) {
											Class singleArgument = sm
													.getParameterTypes()[0];
											if (paramClass
													.isAssignableFrom(singleArgument)) {
												setMethod = sm;
												break;
											}
										}
									}
								}
							}
						}

					} else {
						int c = 0;
						c++;
					}
					// Only a complete getter/setter pair sets the accessors and derives
					// simpleClass, stringClass and the value translation.
					if (getMethod != null && setMethod != null) {

						pd.setter = setMethod;
						pd.getter = getMethod;

						pd.simpleClass = isSimpleClas(paramClass);
						pd.stringClass = isStringClas(paramClass);

						// A shared translator takes precedence; the id-object flag is set only for
						// types no translator accepts that are assignable to the id-object class.
						PropertyTranslator trans = getPropertyTranslatorFor(paramClass);
						if (trans != null) {
							pd.propertyTranslator = trans;
						} else if ((idObject != null)
								&& idObject.isAssignableFrom(paramClass)) {
							pd.idObjecttranslator = true;

						}
					} else {
						int c = 0;
						c++;
					}
				}
			} else {
				int c = 0;
				c++;
			}

			if (MetaFileLoader.standalone) {
				checkpropertyClass(cd, pd);
			}
		}
	}

	/**
	 * Binds getters for searchable read-only properties in two passes. The first wants an exact
	 * return type; the second accepts a return type that is a supertype of the declared type. For
	 * example, a property declared as java.util.ArrayList accepts a getter returning
	 * java.util.List only in the second pass. A property still without a getter is removed from
	 * cd's read-only list; the loop walks an array snapshot of the local list.
	 */
	private void processMethodsForROProperties(List<PropertyDescription> list,	Method[] methods, ClassDescription cd) {
		Object[] props = list.toArray();
		for (int k = 0; k < props.length; k++) {
			ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) props[k];

			String getter = pd.getterName;
			Class paramClass = getClass(pd.className);
			if (paramClass != null && getter != null) {

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (getter.equals(gm.getName())) {
						if (hasNoArgument(gm)) {
							Class returnType = gm.getReturnType();
							if (returnType.equals(paramClass)) {
								pd.getter = gm;
								break;
							}
						}
					}
				}

				if (pd.getter == null) {
					for (int i = 0; i < methods.length; i++) {
						Method gm = methods[i];
						if (getter.equals(gm.getName())) {
							if (hasNoArgument(gm)) {
								Class returnType = gm.getReturnType();
								if (returnType.isAssignableFrom(paramClass)) {
									pd.getter = gm;
									break;
								}
							}
						}
					}
				}
			}
			if (pd.getter == null) {
				cd.removeROPropertyDescription(pd);
				continue;
			}
		}
	}

	/**
	 * Creates a collection description from one collection element. A same-named existing
	 * collection, typically inherited, is replaced at its original index rather than appended. For
	 * example, inherited [a, b, c] with b redefined becomes [a, b', c]. Method names are stored as
	 * read; an absent attribute gives an empty string, which processMethodsForCollections treats
	 * as not given.
	 */
	private void processCollection(Element prop, ClassDescription cd, List<CollectionDescription> localList) {

		String name = prop.getAttribute("name");//$NON-NLS-1$
		ClassDescription.CollectionDescription cold;
		int colInd = -1;
		cold = cd.getCollectionDescriptionByName(name);
		if (cold != null) {
			colInd = cd.getCollectionsList().indexOf(cold);
			cd.removeCollectionDescription(cold);

		}

		cold = new ClassDescription.CollectionDescription();
		cold.name = name;
		cold.className = prop.getAttribute("dataType");//$NON-NLS-1$
		// Same trailing-word trimming as for properties, so a modifier before the type name is
		// dropped.
		int ind = cold.className.lastIndexOf(' ');
		if (ind > -1) {
			cold.className = cold.className.substring(ind + 1);
		}
		cold.xmlName = prop.getAttribute("xmlName");//$NON-NLS-1$
		cold.itemXmlName = prop.getAttribute("itemXmlName");//$NON-NLS-1$
		cold.itemClassName = prop.getAttribute("itemClass"); //$NON-NLS-1$
		String xmlType = prop.getAttribute("xmlType");//$NON-NLS-1$

		String reffer = prop.getAttribute("reffered");//$NON-NLS-1$

		String value = prop.getAttribute("external");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isExternalCollection = true;
		}

		value = prop.getAttribute("itemIsRef");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.itemIsRef = true;
		}

		value = prop.getAttribute("createAllItemsFirst");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.createAllItemsFirst = true;
		}

		value = prop.getAttribute("objectViewItem");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isObjectViewItem = true;
		}
		value = prop.getAttribute("physicalModelItem");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isPhysicalModelItem = true;
		}

		value = prop.getAttribute("diagramViewItem");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isTVDiagramItem = true;
		}

		// The flag is only cleared, and only by the exact value "false"; any other value keeps the
		// default.
		value = prop.getAttribute("orderImportant");//$NON-NLS-1$
		if (value != null && "false".equals(value)) {//$NON-NLS-1$
			cold.isOrderImportant = false;
		}

		value = prop.getAttribute("tvConnectorItem");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isTVConnectorItem = true;
		}

		value = prop.getAttribute("proxyItem");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.isProxyitem = true;
		}

		value = prop.getAttribute("listOfRefs");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.listOfRefs = true;
		}

		value = prop.getAttribute("nativeList");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.nativeList = true;
		}

		value = prop.getAttribute("orderTheList");//$NON-NLS-1$
		if (value != null && "true".equals(value)) {//$NON-NLS-1$
			cold.orderTheList = true;
		}

		value = prop.getAttribute("refsXMLName");//$NON-NLS-1$
		if (value != null && !"".equals(value)) {//$NON-NLS-1$
			cold.refsXMLName = value;
		}

		cold.getterName = prop.getAttribute("getter");//$NON-NLS-1$
		cold.setterName = prop.getAttribute("setter");//$NON-NLS-1$

		String mapItem = prop.getAttribute("isMapItem");//$NON-NLS-1$
		// This flag and the next are compared ignoring case, unlike the other boolean attributes,
		// which must be exactly "true".
		if (mapItem != null && "true".equalsIgnoreCase(mapItem)) {//$NON-NLS-1$
			cold.isMapItem = true;
		}

		mapItem = prop.getAttribute("isEngPropertyHolderItem");//$NON-NLS-1$
		if (mapItem != null && "true".equalsIgnoreCase(mapItem)) {//$NON-NLS-1$
			cold.isEngPropertyHolderItem = true;
		}
		value = prop.getAttribute("useInReport");//$NON-NLS-1$
		if (value != null && "true".equals(value)) { //$NON-NLS-1$
			cold.useInReport = true;
		}

		cold.createItemName = prop.getAttribute("createItem");//$NON-NLS-1$
		cold.addItemName = prop.getAttribute("addItem");//$NON-NLS-1$
		cold.removeItemName = prop.getAttribute("removeItem");//$NON-NLS-1$
		cold.applyListName = prop.getAttribute("applyList");//$NON-NLS-1$
		cold.getItemByIDName = prop.getAttribute("getItemByID");//$NON-NLS-1$
		cold.moveMethodName = prop.getAttribute("moveMethod");//$NON-NLS-1$
		cold.preProcessName = prop.getAttribute("preProcessMethod");//$NON-NLS-1$
		// Re-inserting at the saved index keeps a redefined collection in its inherited position.
		if (colInd > -1) {
			cd.getCollectionsList().add(colInd, cold);
		} else {
			cd.getCollectionsList().add(cold);
		}

		// localList receives every collection declared by this document so its methods get bound
		// afterwards.
		localList.add(cold);
	}

	/**
	 * Binds reflective methods for each collection declared by one document. Each kind of method
	 * is the first public method with the configured name that has the required shape: createItem
	 * takes no arguments and returns a value; removeItem, addItem and getItemByID take one
	 * argument of any type; applyList takes one argument and returns void; moveMethod takes two;
	 * preProcess takes none. getMethods returns methods in no fixed order, so which overload wins
	 * is not guaranteed.
	 */
	private void processMethodsForCollections(List<CollectionDescription> list,	Method[] methods) {

		Class idObject = null;
		try {
			idObject = Class.forName(MODEL_ID_OBJECT);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		Iterator<CollectionDescription> it = list.iterator();
		while (it.hasNext()) {
			ClassDescription.CollectionDescription cold = it.next();

			String setter = cold.setterName;
			String getter = cold.getterName;
			String clname = cold.className;
			if (cold.className.indexOf(".crest.model") > 0) { //$NON-NLS-1$
				clname = getJSClassName(clname);
				if (!clname.equals(cold.className)) {
					cold.className = clname;
				}
			}
			Class paramClass = getClass(cold.className);
			// Collections whose type is ModelIDObjectSet or a subtype are flagged for set
			// handling.
			if (paramClass != null && ModelIDObjectSet.class.isAssignableFrom(paramClass)) {
				cold.isIDObjectSet = true;
			}

			Method getMethod = null;
			Method setMethod = null;
			// The getter is matched first on the exact return type, then on a return type that is
			// a supertype of the declared one. The result, possibly null, is stored on the
			// collection.
			if (paramClass != null && getter != null) {
				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (getter.equals(gm.getName())) {
						if (hasNoArgument(gm)) {
							Class returnType = gm.getReturnType();
							if (returnType.equals(paramClass)) {
								getMethod = gm;
								break;
							}
						}
					}
				}
				if (getMethod == null) {
					for (int i = 0; i < methods.length; i++) {
						Method gm = methods[i];
						if (getter.equals(gm.getName())) {
							if (hasNoArgument(gm)) {
								Class returnType = gm.getReturnType();
								if (returnType.isAssignableFrom(paramClass)) {
									getMethod = gm;
									break;
								}
							}
						}
					}

				}
				cold.getter = getMethod;
			} else {
				int c = 0;
				c++;
			}

			if (cold.createItemName != null
					&& (!"".equals(cold.createItemName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.createItemName.equals(gm.getName())) {
						if (hasNoArgument(gm)) {
							if (!hasVoidReturn(gm)) {
								cold.createItem = gm;
								break;
							}
						}
					}
				}

			}

			if (cold.removeItemName != null
					&& (!"".equals(cold.removeItemName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.removeItemName.equals(gm.getName())) {
						if (hasSingleArgument(gm)) {
							cold.removeItem = gm;
							break;
						}
					}
				}

			}

			if (cold.addItemName != null
					&& (!"".equals(cold.addItemName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.addItemName.equals(gm.getName())) {
						if (hasSingleArgument(gm)) {
							cold.addItem = gm;
							break;
						}
					}
				}
			}

			if (cold.applyListName != null
					&& (!"".equals(cold.applyListName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.applyListName.equals(gm.getName())) {
						if (hasSingleArgument(gm)) {
							if (hasVoidReturn(gm)) {
								cold.applyList = gm;
								break;
							}
						}
					}
				}

			}

			if (cold.getItemByIDName != null
					&& (!"".equals(cold.getItemByIDName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.getItemByIDName.equals(gm.getName())) {
						if (hasSingleArgument(gm)) {
							cold.getItemByID = gm;
							break;
						}
					}
				}

			}

			if (cold.moveMethodName != null
					&& (!"".equals(cold.moveMethodName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.moveMethodName.equals(gm.getName())) {
						if (hasTwoArguments(gm)) {
							cold.moveMethod = gm;
							break;
						}
					}
				}
			}

			if (cold.preProcessName != null
					&& (!"".equals(cold.preProcessName))) { //$NON-NLS-1$

				for (int i = 0; i < methods.length; i++) {
					Method gm = methods[i];
					if (cold.preProcessName.equals(gm.getName())) {
						if (hasNoArgument(gm)) {
							cold.preProcess = gm;
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * True when the method takes exactly one parameter.
	 */
	private boolean hasSingleArgument(Method method) {
		return ((method.getParameterTypes()).length == 1);
	}

	/**
	 * True when the method takes exactly two parameters; used only for the collection move method.
	 */
	private boolean hasTwoArguments(Method method) {
		return ((method.getParameterTypes()).length == 2);
	}

	/**
	 * Accepts setters that return nothing or a primitive boolean; a Boolean object return does not
	 * match.
	 */
	private boolean hasVoidOrBooleanReturn(Method method) {
		return (void.class.equals(method.getReturnType()) || boolean.class
				.equals(method.getReturnType()));
	}

	/**
	 * True only for a void return; used to accept applyList and to reject void createItem
	 * candidates.
	 */
	private boolean hasVoidReturn(Method method) {
		return void.class.equals(method.getReturnType());
	}

	/**
	 * True when the method takes no parameters; used for getters, factories and hooks.
	 */
	private boolean hasNoArgument(Method method) {
		return ((method.getParameterTypes()).length == 0);
	}

	/**
	 * Returns the first shared translator that accepts the class, or null so the caller can fall
	 * back to the id-object check.
	 */
	private PropertyTranslator getPropertyTranslatorFor(Class cls) {
		for (int i = 0; i < sharedTranslators.length; ++i) {
			if (sharedTranslators[i].canHandleClass(cls))
				return sharedTranslators[i];
		}
		return null;
	}

	/**
	 * Resolves a dataType name. The six primitive names map to their TYPE constants. Any other
	 * name is first mapped by getJSClassName and then loaded, so a jsmodel type name resolves to
	 * its model-package class. Short is checked first only by position; order does not matter
	 * because the names are distinct. A name that cannot be loaded is logged and gives null.
	 */
	private Class getClass(String className) {
		if (SHORT.equals(className))
			return Short.TYPE;
		if (INT.equals(className))
			return Integer.TYPE;
		if (BOOLEAN.equals(className))
			return Boolean.TYPE;
		if (DOUBLE.equals(className))
			return Double.TYPE;
		if (FLOAT.equals(className))
			return Float.TYPE;
		if (LONG.equals(className))
			return Long.TYPE;
		try {
			String clname = getJSClassName(className);
			return Class.forName(clname);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		return null;
	}

	/**
	 * Simple means the primitive or wrapper forms of int, short, double, float, long and boolean,
	 * plus Color. String, byte and char are not simple under this test.
	 */
	private boolean isSimpleClas(Class checked) {
		if ((checked.equals(Integer.TYPE)) || (checked.equals(Integer.class))
				|| (checked.equals(Short.TYPE))
				|| (checked.equals(Short.class))
				|| (checked.equals(Double.TYPE))
				|| (checked.equals(Double.class))
				|| (checked.equals(Float.TYPE)) || (checked.equals(Float.class))
				|| (checked.equals(Long.TYPE)) || (checked.equals(Long.class))
				|| (checked.equals(Boolean.TYPE))
				|| (checked.equals(Boolean.class))
				|| (checked.equals(Color.class))) {
			return true;
		}
		return false;
	}

	/**
	 * Exact match only; a String subtype cannot exist, so equality is the whole test.
	 */
	private boolean isStringClas(Class checked) {

		if (checked.equals(String.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Scratch state for one dependency sort, cleared at the start of each sortObjects call. It
	 * holds the order built so far and every object whose visit has begun.
	 */
	private List sortedObjects = new ArrayList();
	private List tracedObjects = new ArrayList();
	/**
	 * Set when addToSorted finds a dependency that is still being traced, ending both the
	 * recursion and the sort. error and valid are written only on that path.
	 */
	boolean cyclicRef = false;
	boolean error = false;
	boolean valid = false;

	/**
	 * Topological sort of objects by their dependencies. Objects without dependencies keep their
	 * relative order at the front. Each remaining object is then added after its dependencies,
	 * depth first. For example, [a, b, c] with b depending on c: a and c go in directly, then b
	 * follows c, giving [a, c, b]. On a cycle the method returns early and the input list is left
	 * untouched.
	 */
	private void sortObjects(List objects, List objectDependencies) {
		sortedObjects.clear();
		tracedObjects.clear();
		cyclicRef = false;
		List havingDependencies = new ArrayList();
		Iterator it = objects.iterator();
		while (it.hasNext()) {
			Object object = it.next();
			ObjectDependence od = getObjectDependence(object,objectDependencies);
			if (od == null || od.dependOn.size() == 0) {
				sortedObjects.add(object);
				tracedObjects.add(object);
			} else {
				havingDependencies.add(object);
			}
		}
		it = havingDependencies.iterator();
		while (it.hasNext()) {
			Object object = it.next();
			addToSorted(object, objectDependencies);
			if (cyclicRef) {
				return;
			}
		}
		// The input list is replaced only when the sorted result has exactly as many entries as
		// the input.
		if (sortedObjects.size() == objects.size()) {
			objects.clear();
			objects.addAll(sortedObjects);
		} else {
			int k = 0;
			k++;
		}
	}

	/**
	 * Depth-first visit that adds an object after all of its dependencies. Suppose a depends on b
	 * and b depends on a. Visiting a traces a, recurses into b and traces b. It then finds a
	 * traced but not yet sorted and flags a cycle.
	 */
	private void addToSorted(Object object, List objectDependencies) {
		if (sortedObjects.contains(object)) {
			return;
		}

		ObjectDependence od = getObjectDependence(object,objectDependencies);
		if (od == null) {
			sortedObjects.add(object);
			tracedObjects.add(object);
			return;
		}
		if (od.dependOn.size() == 0) {
			sortedObjects.add(object);
			tracedObjects.add(object);
			return;
		}

		// Marks the object as on the current path before its dependencies are visited, so a path
		// back to it is detected as a cycle.
		tracedObjects.add(object);

		Iterator it = od.dependOn.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			// A dependency that is already traced but not sorted is still on the current path,
			// which means the dependencies loop back on themselves.
			if (tracedObjects.contains(obj) && !sortedObjects.contains(obj)) {
				cyclicRef = true;
				error = true;
				valid = false;
				return;
			}
			if (!sortedObjects.contains(obj)) {
				addToSorted(obj, objectDependencies);
				if (cyclicRef) {
					return;
				}
			}
		}
		// Added only after every dependency has been sorted.
		sortedObjects.add(object);
	}

	/**
	 * Matches by identity (==), not equals, so a clone of a property is a different key. This is
	 * why processProperty redirects dependencies when it replaces a description with its clone.
	 */
	private ObjectDependence getObjectDependence(Object object,List objectDependencies) {
		Iterator it = objectDependencies.iterator();
		while (it.hasNext()) {
			ObjectDependence od = (ObjectDependence) it.next();
			if (od.object == object) {
				return od;
			}
		}
		return null;
	}

	/**
	 * One dependent object and the list of objects it must come after. As an inner class, each
	 * instance also holds a reference to its manager.
	 */
	public class ObjectDependence {
		Object object;
		List dependOn = new ArrayList();

		ObjectDependence(Object object) {
			this.object = object;
		}
	}

	/**
	 * For each collectionOrder element, registers its context once and stores the named
	 * collectionOrd items under the key context + "collectionOrderNames". For example, context
	 * "ddl" with items x and y stores [x, y] under "ddlcollectionOrderNames". An element with no
	 * named items removes any list inherited for that context. An absent context attribute uses
	 * the empty string as the context.
	 */
	private void processCollectionsOrder(Element root, ClassDescription cd) {
		NodeList propList = root.getElementsByTagName("collectionOrder"); //$NON-NLS-1$
		int count = propList.getLength();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				Element el = (Element) propList.item(i);

				String context = el.getAttribute("context");//$NON-NLS-1$
				if (!cd.getContexts().contains(context)) {
					cd.getContexts().add(context);
				}
				NodeList items = el.getElementsByTagName("collectionOrd");//$NON-NLS-1$
				int icount = items.getLength();
				if (icount > 0) {
					List list = new ArrayList();
					for (int k = 0; k < icount; k++) {
						Element item = (Element) items.item(k);
						String name = item.getAttribute("name");//$NON-NLS-1$
						if (name != null && !"".equals(name)) {//$NON-NLS-1$
							list.add(name);
						}
					}
					if (list.size() > 0) {
						cd.getContextMap().put(context+"collectionOrderNames", list);//$NON-NLS-1$
						
					} else {
						cd.getContextMap().remove(context+"collectionOrderNames");//$NON-NLS-1$

					}					
				} else {
					cd.getContextMap().remove(context+"collectionOrderNames");//$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * For every known context, including inherited ones, builds the full collection order. Named
	 * collections come first in the listed order, with unknown names skipped, followed by all
	 * other collections in list order. The result is stored under context + "collectionOrder". For
	 * example, collections [a, b, c] with names [c, a] give [c, a, b].
	 */
	private void orderCollections(ClassDescription cd) {
		Iterator it = cd.getContexts().iterator();
		while (it.hasNext()) {
			String context = (String) it.next();
			List list = (List) cd.getContextMap().get(
					context + "collectionOrderNames"); //$NON-NLS-1$
			List<CollectionDescription> olist = new ArrayList<CollectionDescription>();
			
			if (list != null) {
				Iterator itl = list.iterator();
				while (itl.hasNext()) {
					String name = (String) itl.next();
					CollectionDescription cold = cd
							.getCollectionDescriptionByName(name);
					if (cold != null) {
						olist.add(cold);
					}
				}
			}
			
			Iterator<CollectionDescription> itc = cd
					.getCollectionsList().iterator();
			while (itc.hasNext()) {
				CollectionDescription cold = itc.next();
				if (!olist.contains(cold)) {
					olist.add(cold);
				}
			}
			cd.getContextMap().put(context + "collectionOrder", olist); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a description for every file directly inside the "xmlmetadata" directory under the
	 * standalone base directory; subdirectories are not searched. The root tag of each file is
	 * taken as the class name. With innerClass="true", the last dot becomes "$", so
	 * "p.Outer.Inner" becomes "p.Outer$Inner" for class loading. A missing directory makes the
	 * method return without loading anything.
	 */
	public static void loadClassesinXMLMetaDir(MetaDataManager md) {
		File dir = new File(new File(MetaFileLoader.standaloneBaseDir),"xmlmetadata"); //$NON-NLS-1$
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}

		File[] files = dir.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				Document doc = null;
				try {
					doc = MetaFileLoader.loadDocForFile(file.getCanonicalPath());
				} catch (IOException e) {
					Logger.error(e);
				}
				if (doc != null) {
					Element root = doc.getDocumentElement();
					String className = root.getTagName();
					String inner = root.getAttribute("innerClass"); //$NON-NLS-1$
					if (inner != null && "true".equalsIgnoreCase(inner)) {//$NON-NLS-1$
						int ind = className.lastIndexOf('.');
						if (ind > -1 && (ind + 1 < className.length())) {
							className = className.substring(0, ind) + '$'
									+ className.substring(ind + 1);
						}
					}
					md.getClassDescription(className);
				}
			}
		}
	}

	/**
	 * Counts occurrences of tags that have no code in tagToCodeMap; tags that have a code are not
	 * counted. For example, two calls with an uncoded tag leave its count at 2.
	 */
	public void addToMap(String tag) {
		String code = (String) tagToCodeMap.get(tag);

		if (code == null) {
			Long count = (Long) map.get(tag);
			if (count == null) {
				count = 0L;
			}
			count = count + 1L;
			map.put(tag, count);
		}
	}

	/**
	 * Writes one CSV row per counted tag with its length, its count and a size estimate from count
	 * times length. It ends with a total row. If the output file cannot be opened, only the error
	 * is logged and nothing is written.
	 */
	public void printTagMap() {
		PrintWriter pr = null;
		try {
			pr = new PrintWriter("d:/statistic22.csv"); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			Logger.error(e);
		}
		if (pr != null) {
			float total = 0;
			pr.println("Tag, Tag length, Count, KBytes");//$NON-NLS-1$
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Long count = (Long) map.get(key);
				float f = (count * key.length()) / 1024;
				total += f;
				pr.println(key + ",  " + key.length() + ",   " + count + ",   " + f); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			pr.println("Total,  ,  , " + total); //$NON-NLS-1$
			pr.flush();
			pr.close();
		}

	}

	/**
	 * Translates a short code back to its tag while coded tags are on. An unknown code, or any
	 * code while the switch is off, is returned as given. For example, "P" gives "name" with the
	 * switch on and stays "P" with it off.
	 */
	public static String getTagForCode(String code) {
		if (useCodedTags) {
			String tag = (String) codeToTagMap.get(code);
			if (tag != null) {
				return tag;
			}
		}
		return code;
	}

	/**
	 * Translates a tag to its short code while coded tags are on, so getCodeForTag("name") gives
	 * "P". Unknown tags, and all tags while the switch is off, pass through unchanged.
	 */
	public static String getCodeForTag(String tag) {
		if (useCodedTags) {
			String code = (String) tagToCodeMap.get(tag);
			if (code != null) {
				return code;
			}
		}
		return tag;
	}

	public static boolean isUseCodedTags() {
		return useCodedTags;
	}

	/**
	 * Static, so turning the switch on or off changes tag translation for every caller at once.
	 */
	public static void setUseCodedTags(boolean useCodedTags) {
		MetaDataManager.useCodedTags = useCodedTags;
	}

	// fills the tag-to-code map and its inverse
	private static void initTagCodeMaps() {
		// Codes start as single upper-case letters in alphabetical order, continuing below with
		// single lower-case letters.
		tagToCodeMap.put("ownerDesignName", "A");
		codeToTagMap.put("A", "ownerDesignName");
		tagToCodeMap.put("createdTime", "B");
		codeToTagMap.put("B", "createdTime");
		tagToCodeMap.put("createdBy", "C");
		codeToTagMap.put("C", "createdBy");
		tagToCodeMap.put("sourceObjSchema", "D");
		codeToTagMap.put("D", "sourceObjSchema");
		tagToCodeMap.put("sourceConnName", "E");
		codeToTagMap.put("E", "sourceConnName");
		tagToCodeMap.put("nullsAllowed", "F");
		codeToTagMap.put("F", "nullsAllowed");
		tagToCodeMap.put("sourceObjName", "G");
		codeToTagMap.put("G", "sourceObjName");
		tagToCodeMap.put("reference", "H");
		codeToTagMap.put("H", "reference");
		tagToCodeMap.put("viewElement", "I");
		codeToTagMap.put("I", "viewElement");
		tagToCodeMap.put("useDomainConstraints", "J");
		codeToTagMap.put("J", "useDomainConstraints");
		tagToCodeMap.put("autoIncrementCycle", "K");
		codeToTagMap.put("K", "autoIncrementCycle");
		tagToCodeMap.put("dataType", "L");
		codeToTagMap.put("L", "dataType");
		tagToCodeMap.put("directorySegmentName", "M");
		codeToTagMap.put("M", "directorySegmentName");
		tagToCodeMap.put("hideElementsInCurrentOnly", "N");
		codeToTagMap.put("N", "hideElementsInCurrentOnly");
		tagToCodeMap.put("logicalDatatype", "O");
		codeToTagMap.put("O", "logicalDatatype");
		tagToCodeMap.put("name", "P");
		codeToTagMap.put("P", "name");
		tagToCodeMap.put("class", "Q");
		codeToTagMap.put("Q", "class");
		tagToCodeMap.put("ColumnProxy", "R");
		codeToTagMap.put("R", "ColumnProxy");
		tagToCodeMap.put("alias", "S");
		codeToTagMap.put("S", "alias");
		tagToCodeMap.put("dataTypeSize", "T");
		codeToTagMap.put("T", "dataTypeSize");
		tagToCodeMap.put("OracleSynonym", "U");
		codeToTagMap.put("U", "OracleSynonym");
		tagToCodeMap.put("schemaObject", "V");
		codeToTagMap.put("V", "schemaObject");
		tagToCodeMap.put("objectUser", "W");
		codeToTagMap.put("W", "objectUser");
		tagToCodeMap.put("id", "X");
		codeToTagMap.put("X", "id");
		tagToCodeMap.put("Column", "Y");
		codeToTagMap.put("Y", "Column");
		tagToCodeMap.put("Attribute", "Z");
		codeToTagMap.put("Z", "Attribute");
		tagToCodeMap.put("object", "a");
		codeToTagMap.put("a", "object");
		tagToCodeMap.put("public", "b");
		codeToTagMap.put("b", "public");
		tagToCodeMap.put("precision", "c");
		codeToTagMap.put("c", "precision");
		tagToCodeMap.put("bounds", "d");
		codeToTagMap.put("d", "bounds");
		tagToCodeMap.put("Parameter", "e");
		codeToTagMap.put("e", "Parameter");
		tagToCodeMap.put("use", "f");
		codeToTagMap.put("f", "use");
		tagToCodeMap.put("indexColumnUsage", "g");
		codeToTagMap.put("g", "indexColumnUsage");
		tagToCodeMap.put("OView", "h");
		codeToTagMap.put("h", "OView");
		tagToCodeMap.put("mandatory", "i");
		codeToTagMap.put("i", "mandatory");
		tagToCodeMap.put("colUsage", "j");
		codeToTagMap.put("j", "colUsage");
		tagToCodeMap.put("scale", "k");
		codeToTagMap.put("k", "scale");
		tagToCodeMap.put("userDefinedSQL", "l");
		codeToTagMap.put("l", "userDefinedSQL");
		tagToCodeMap.put("defaultValue", "m");
		codeToTagMap.put("m", "defaultValue");
		tagToCodeMap.put("directionType", "n");
		codeToTagMap.put("n", "directionType");
		tagToCodeMap.put("size", "o");
		codeToTagMap.put("o", "size");
		tagToCodeMap.put("viewElements", "p");
		codeToTagMap.put("p", "viewElements");
		tagToCodeMap.put("partitionedRowMovement", "q");
		codeToTagMap.put("q", "partitionedRowMovement");
		tagToCodeMap.put("structAttributeID", "r");
		codeToTagMap.put("r", "structAttributeID");
		tagToCodeMap.put("dataTypePrecision", "s");
		codeToTagMap.put("s", "dataTypePrecision");
		tagToCodeMap.put("userDefined", "t");
		codeToTagMap.put("t", "userDefined");
		tagToCodeMap.put("tableSpace", "u");
		codeToTagMap.put("u", "tableSpace");
		tagToCodeMap.put("OracleView", "v");
		codeToTagMap.put("v", "OracleView");
		tagToCodeMap.put("height", "w");
		codeToTagMap.put("w", "height");
		tagToCodeMap.put("ind_PK_UK", "x");
		codeToTagMap.put("x", "ind_PK_UK");
		tagToCodeMap.put("otype", "y");
		codeToTagMap.put("y", "otype");
		tagToCodeMap.put("itemClass", "z");
		codeToTagMap.put("z", "itemClass");
		// From here codes have two characters: a leading upper-case letter followed by A to Z and
		// then a to z.
		tagToCodeMap.put("TableView", "AA");
		codeToTagMap.put("AA", "TableView");
		tagToCodeMap.put("width", "AB");
		codeToTagMap.put("AB", "width");
		tagToCodeMap.put("columnID", "AC");
		codeToTagMap.put("AC", "columnID");
		tagToCodeMap.put("type", "AD");
		codeToTagMap.put("AD", "type");
		tagToCodeMap.put("segment", "AE");
		codeToTagMap.put("AE", "segment");
		tagToCodeMap.put("typeID", "AF");
		codeToTagMap.put("AF", "typeID");
		tagToCodeMap.put("owner", "AG");
		codeToTagMap.put("AG", "owner");
		tagToCodeMap.put("indexState", "AH");
		codeToTagMap.put("AH", "indexState");
		tagToCodeMap.put("columnDependencyConstraintGenerateInDDL", "AI");
		codeToTagMap.put("AI", "columnDependencyConstraintGenerateInDDL");
		tagToCodeMap.put("columnProxies", "AJ");
		codeToTagMap.put("AJ", "columnProxies");
		tagToCodeMap.put("parameters", "AK");
		codeToTagMap.put("AK", "parameters");
		tagToCodeMap.put("commentInRDBMS", "AL");
		codeToTagMap.put("AL", "commentInRDBMS");
		tagToCodeMap.put("OracleTable", "AM");
		codeToTagMap.put("AM", "OracleTable");
		tagToCodeMap.put("oid", "AN");
		codeToTagMap.put("AN", "oid");
		tagToCodeMap.put("Method", "AO");
		codeToTagMap.put("AO", "Method");
		tagToCodeMap.put("IndexProxy", "AP");
		codeToTagMap.put("AP", "IndexProxy");
		tagToCodeMap.put("vid", "AQ");
		codeToTagMap.put("AQ", "vid");
		tagToCodeMap.put("OracleStructuredType", "AR");
		codeToTagMap.put("AR", "OracleStructuredType");
		tagToCodeMap.put("source", "AS");
		codeToTagMap.put("AS", "source");
		tagToCodeMap.put("Permission", "AT");
		codeToTagMap.put("AT", "Permission");
		tagToCodeMap.put("Connector", "AU");
		codeToTagMap.put("AU", "Connector");
		tagToCodeMap.put("attributes", "AV");
		codeToTagMap.put("AV", "attributes");
		tagToCodeMap.put("bodyChanged", "AW");
		codeToTagMap.put("AW", "bodyChanged");
		tagToCodeMap.put("lineWidth", "AX");
		codeToTagMap.put("AX", "lineWidth");
		tagToCodeMap.put("logging", "AY");
		codeToTagMap.put("AY", "logging");
		tagToCodeMap.put("OraclePackage", "AZ");
		codeToTagMap.put("AZ", "OraclePackage");
		tagToCodeMap.put("columns", "Aa");
		codeToTagMap.put("Aa", "columns");
		tagToCodeMap.put("containerWithKeyObject", "Ab");
		codeToTagMap.put("Ab", "containerWithKeyObject");
		tagToCodeMap.put("predefined", "Ac");
		codeToTagMap.put("Ac", "predefined");
		tagToCodeMap.put("privileges", "Ad");
		codeToTagMap.put("Ad", "privileges");
		tagToCodeMap.put("indexSort", "Ae");
		codeToTagMap.put("Ae", "indexSort");
		tagToCodeMap.put("ForeignKey", "Af");
		codeToTagMap.put("Af", "ForeignKey");
		tagToCodeMap.put("colAssociation", "Ag");
		codeToTagMap.put("Ag", "colAssociation");
		tagToCodeMap.put("StructuredType", "Ah");
		codeToTagMap.put("Ah", "StructuredType");
		tagToCodeMap.put("primaryKeys", "Ai");
		codeToTagMap.put("Ai", "primaryKeys");
		tagToCodeMap.put("OracleTrigger", "Aj");
		codeToTagMap.put("Aj", "OracleTrigger");
		tagToCodeMap.put("OracleCollectionType", "Ak");
		codeToTagMap.put("Ak", "OracleCollectionType");
		tagToCodeMap.put("indexes", "Al");
		codeToTagMap.put("Al", "indexes");
		tagToCodeMap.put("returnValue", "Am");
		codeToTagMap.put("Am", "returnValue");
		tagToCodeMap.put("PrimaryKey", "An");
		codeToTagMap.put("An", "PrimaryKey");
		tagToCodeMap.put("indexProxies", "Ao");
		codeToTagMap.put("Ao", "indexProxies");
		tagToCodeMap.put("associations", "Ap");
		codeToTagMap.put("Ap", "associations");
		tagToCodeMap.put("instantiable", "Aq");
		codeToTagMap.put("Aq", "instantiable");
		tagToCodeMap.put("triggerTime", "Ar");
		codeToTagMap.put("Ar", "triggerTime");
		tagToCodeMap.put("Table", "As");
		codeToTagMap.put("As", "Table");
		tagToCodeMap.put("vid_source", "At");
		codeToTagMap.put("At", "vid_source");
		tagToCodeMap.put("vid_target", "Au");
		codeToTagMap.put("Au", "vid_target");
		tagToCodeMap.put("number", "Av");
		codeToTagMap.put("Av", "number");
		tagToCodeMap.put("body", "Aw");
		codeToTagMap.put("Aw", "body");
		tagToCodeMap.put("referencerelation", "Ax");
		codeToTagMap.put("Ax", "referencerelation");
		tagToCodeMap.put("CollectionType", "Ay");
		codeToTagMap.put("Ay", "CollectionType");
		tagToCodeMap.put("OracleFunction", "Az");
		codeToTagMap.put("Az", "OracleFunction");
		tagToCodeMap.put("localFKIndex", "BA");
		codeToTagMap.put("BA", "localFKIndex");
		tagToCodeMap.put("transferable", "BB");
		codeToTagMap.put("BB", "transferable");
		tagToCodeMap.put("dataTypeDescr", "BC");
		codeToTagMap.put("BC", "dataTypeDescr");
		tagToCodeMap.put("delegate", "BD");
		codeToTagMap.put("BD", "delegate");
		tagToCodeMap.put("point", "BE");
		codeToTagMap.put("BE", "point");
		tagToCodeMap.put("actions", "BF");
		codeToTagMap.put("BF", "actions");
		tagToCodeMap.put("deleteRule", "BG");
		codeToTagMap.put("BG", "deleteRule");
		tagToCodeMap.put("referredColumn", "BH");
		codeToTagMap.put("BH", "referredColumn");
		// The tags "x" and "y" are themselves single letters and get two-letter codes. The codes
		// "x" and "y" stand for other tags, so a string's meaning depends on which direction it is
		// translated.
		tagToCodeMap.put("x", "BI");
		codeToTagMap.put("BI", "x");
		tagToCodeMap.put("y", "BJ");
		codeToTagMap.put("BJ", "y");
		tagToCodeMap.put("isreference", "BK");
		codeToTagMap.put("BK", "isreference");
		tagToCodeMap.put("fkAssociation", "BL");
		codeToTagMap.put("BL", "fkAssociation");
		tagToCodeMap.put("keyObject", "BM");
		codeToTagMap.put("BM", "keyObject");
		tagToCodeMap.put("maxElement", "BN");
		codeToTagMap.put("BN", "maxElement");
		tagToCodeMap.put("table", "BO");
		codeToTagMap.put("BO", "table");
		tagToCodeMap.put("foreignKeys", "BP");
		codeToTagMap.put("BP", "foreignKeys");
		tagToCodeMap.put("referenceID", "BQ");
		codeToTagMap.put("BQ", "referenceID");
		tagToCodeMap.put("implementationDef", "BR");
		codeToTagMap.put("BR", "implementationDef");
		tagToCodeMap.put("checkConstraint", "BS");
		codeToTagMap.put("BS", "checkConstraint");
		tagToCodeMap.put("basedOnStructuredType", "BT");
		codeToTagMap.put("BT", "basedOnStructuredType");
		tagToCodeMap.put("constraintName", "BU");
		codeToTagMap.put("BU", "constraintName");
		tagToCodeMap.put("final", "BV");
		codeToTagMap.put("BV", "final");
		tagToCodeMap.put("structuredType", "BW");
		codeToTagMap.put("BW", "structuredType");
		tagToCodeMap.put("points", "BX");
		codeToTagMap.put("BX", "points");
		tagToCodeMap.put("UniqueKey", "BY");
		codeToTagMap.put("BY", "UniqueKey");
		tagToCodeMap.put("package", "BZ");
		codeToTagMap.put("BZ", "package");
		tagToCodeMap.put("checkOption", "Ba");
		codeToTagMap.put("Ba", "checkOption");
		tagToCodeMap.put("uniqueKeys", "Bb");
		codeToTagMap.put("Bb", "uniqueKeys");
		tagToCodeMap.put("readOnly", "Bc");
		codeToTagMap.put("Bc", "readOnly");
		tagToCodeMap.put("view", "Bd");
		codeToTagMap.put("Bd", "view");
		tagToCodeMap.put("dataSegmentCompression", "Be");
		codeToTagMap.put("Be", "dataSegmentCompression");
		tagToCodeMap.put("deferrable", "Bf");
		codeToTagMap.put("Bf", "deferrable");
		tagToCodeMap.put("methods", "Bg");
		codeToTagMap.put("Bg", "methods");
		tagToCodeMap.put("pk", "Bh");
		codeToTagMap.put("Bh", "pk");
		tagToCodeMap.put("OracleSequence", "Bi");
		codeToTagMap.put("Bi", "OracleSequence");
		tagToCodeMap.put("initially", "Bj");
		codeToTagMap.put("Bj", "initially");
		tagToCodeMap.put("LobStorage", "Bk");
		codeToTagMap.put("Bk", "LobStorage");
		tagToCodeMap.put("OracleStoredProcedure", "Bl");
		codeToTagMap.put("Bl", "OracleStoredProcedure");
		tagToCodeMap.put("existingIndex", "Bm");
		codeToTagMap.put("Bm", "existingIndex");
		tagToCodeMap.put("incrementBy", "Bn");
		codeToTagMap.put("Bn", "incrementBy");
		tagToCodeMap.put("overriding", "Bo");
		codeToTagMap.put("Bo", "overriding");
		tagToCodeMap.put("cache", "Bp");
		codeToTagMap.put("Bp", "cache");
		tagToCodeMap.put("constructor", "Bq");
		codeToTagMap.put("Bq", "constructor");
		tagToCodeMap.put("dataTypeScale", "Br");
		codeToTagMap.put("Br", "dataTypeScale");
		tagToCodeMap.put("definition", "Bs");
		codeToTagMap.put("Bs", "definition");
		tagToCodeMap.put("inheritanceRelation", "Bt");
		codeToTagMap.put("Bt", "inheritanceRelation");
		tagToCodeMap.put("lobStorages", "Bu");
		codeToTagMap.put("Bu", "lobStorages");
		tagToCodeMap.put("privilegesWithGrantOption", "Bv");
		codeToTagMap.put("Bv", "privilegesWithGrantOption");
		tagToCodeMap.put("usingIndex", "Bw");
		codeToTagMap.put("Bw", "usingIndex");
		tagToCodeMap.put("Partition", "Bx");
		codeToTagMap.put("Bx", "Partition");
		tagToCodeMap.put("column", "By");
		codeToTagMap.put("By", "column");
		tagToCodeMap.put("maxValue", "Bz");
		codeToTagMap.put("Bz", "maxValue");
		tagToCodeMap.put("minValue", "CA");
		codeToTagMap.put("CA", "minValue");
		tagToCodeMap.put("oidText", "CB");
		codeToTagMap.put("CB", "oidText");
		tagToCodeMap.put("organization", "CC");
		codeToTagMap.put("CC", "organization");
		tagToCodeMap.put("position", "CD");
		codeToTagMap.put("CD", "position");
		tagToCodeMap.put("user", "CE");
		codeToTagMap.put("CE", "user");
		tagToCodeMap.put("valueList", "CF");
		codeToTagMap.put("CF", "valueList");
		tagToCodeMap.put("allowSubtypeSubstitution", "CG");
		codeToTagMap.put("CG", "allowSubtypeSubstitution");
		tagToCodeMap.put("chunk", "CH");
		codeToTagMap.put("CH", "chunk");
		tagToCodeMap.put("collectionType", "CI");
		codeToTagMap.put("CI", "collectionType");
		tagToCodeMap.put("dbType", "CJ");
		codeToTagMap.put("CJ", "dbType");
		tagToCodeMap.put("isFinal", "CK");
		codeToTagMap.put("CK", "isFinal");
		tagToCodeMap.put("parentTypeID", "CL");
		codeToTagMap.put("CL", "parentTypeID");
		tagToCodeMap.put("partitioned", "CM");
		codeToTagMap.put("CM", "partitioned");
		tagToCodeMap.put("plSQLBody", "CN");
		codeToTagMap.put("CN", "plSQLBody");
		tagToCodeMap.put("OracleSegment", "CO");
		codeToTagMap.put("CO", "OracleSegment");
		tagToCodeMap.put("clusterColumns", "CP");
		codeToTagMap.put("CP", "clusterColumns");
		tagToCodeMap.put("columnIDs", "CQ");
		codeToTagMap.put("CQ", "columnIDs");
		tagToCodeMap.put("indexExpression", "CR");
		codeToTagMap.put("CR", "indexExpression");
		tagToCodeMap.put("indexPartitioned", "CS");
		codeToTagMap.put("CS", "indexPartitioned");
		tagToCodeMap.put("isStatic", "CT");
		codeToTagMap.put("CT", "isStatic");
		tagToCodeMap.put("notNullConstraintName", "CU");
		codeToTagMap.put("CU", "notNullConstraintName");
		tagToCodeMap.put("partitionList", "CV");
		codeToTagMap.put("CV", "partitionList");
		tagToCodeMap.put("partitions", "CW");
		codeToTagMap.put("CW", "partitions");
		tagToCodeMap.put("scInitialExtent", "CX");
		codeToTagMap.put("CX", "scInitialExtent");
		tagToCodeMap.put("scMaxExtents", "CY");
		codeToTagMap.put("CY", "scMaxExtents");
		tagToCodeMap.put("tempPreserveRows", "CZ");
		codeToTagMap.put("CZ", "tempPreserveRows");
		tagToCodeMap.put("temporary", "Ca");
		codeToTagMap.put("Ca", "temporary");
		tagToCodeMap.put("temptableSpace", "Cb");
		codeToTagMap.put("Cb", "temptableSpace");
		tagToCodeMap.put("xmlSchemaElement", "Cc");
		codeToTagMap.put("Cc", "xmlSchemaElement");
		tagToCodeMap.put("BusinessInfoModel", "Cd");
		codeToTagMap.put("Cd", "BusinessInfoModel");
		tagToCodeMap.put("CollectionTypes", "Ce");
		codeToTagMap.put("Ce", "CollectionTypes");
		tagToCodeMap.put("DBSite", "Cf");
		codeToTagMap.put("Cf", "DBSite");
		tagToCodeMap.put("DataFile", "Cg");
		codeToTagMap.put("Cg", "DataFile");
		tagToCodeMap.put("DataTypesModel", "Ch");
		codeToTagMap.put("Ch", "DataTypesModel");
		tagToCodeMap.put("Diagram", "Ci");
		codeToTagMap.put("Ci", "Diagram");
		tagToCodeMap.put("Diagrams", "Cj");
		codeToTagMap.put("Cj", "Diagrams");
		tagToCodeMap.put("Domain", "Ck");
		codeToTagMap.put("Ck", "Domain");
		tagToCodeMap.put("ForeignKeys", "Cl");
		codeToTagMap.put("Cl", "ForeignKeys");
		tagToCodeMap.put("Hierarchy", "Cm");
		codeToTagMap.put("Cm", "Hierarchy");
		tagToCodeMap.put("Index", "Cn");
		codeToTagMap.put("Cn", "Index");
		tagToCodeMap.put("Level", "Co");
		codeToTagMap.put("Co", "Level");
		tagToCodeMap.put("LogicalModel", "Cp");
		codeToTagMap.put("Cp", "LogicalModel");
		tagToCodeMap.put("MaskTemplate", "Cq");
		codeToTagMap.put("Cq", "MaskTemplate");
		tagToCodeMap.put("MaskTemplateFile", "Cr");
		codeToTagMap.put("Cr", "MaskTemplateFile");
		tagToCodeMap.put("OSDM_Design", "Cs");
		codeToTagMap.put("Cs", "OSDM_Design");
		tagToCodeMap.put("OracleCluster", "Ct");
		codeToTagMap.put("Ct", "OracleCluster");
		tagToCodeMap.put("OracleClusters", "Cu");
		codeToTagMap.put("Cu", "OracleClusters");
		tagToCodeMap.put("OracleCollectionTypes", "Cv");
		codeToTagMap.put("Cv", "OracleCollectionTypes");
		tagToCodeMap.put("OracleContext", "Cw");
		codeToTagMap.put("Cw", "OracleContext");
		tagToCodeMap.put("OracleContexts", "Cx");
		codeToTagMap.put("Cx", "OracleContexts");
		tagToCodeMap.put("OracleDimension", "Cy");
		codeToTagMap.put("Cy", "OracleDimension");
		tagToCodeMap.put("OracleDimensions", "Cz");
		codeToTagMap.put("Cz", "OracleDimensions");
		tagToCodeMap.put("OracleDirectories", "DA");
		codeToTagMap.put("DA", "OracleDirectories");
		tagToCodeMap.put("OracleDirectory", "DB");
		codeToTagMap.put("DB", "OracleDirectory");
		tagToCodeMap.put("OracleExternalTable", "DC");
		codeToTagMap.put("DC", "OracleExternalTable");
		tagToCodeMap.put("OracleExternalTables", "DD");
		codeToTagMap.put("DD", "OracleExternalTables");
		tagToCodeMap.put("OracleFunctions", "DE");
		codeToTagMap.put("DE", "OracleFunctions");
		tagToCodeMap.put("OraclePackages", "DF");
		codeToTagMap.put("DF", "OraclePackages");
		tagToCodeMap.put("OracleRole", "DG");
		codeToTagMap.put("DG", "OracleRole");
		tagToCodeMap.put("OracleRoles", "DH");
		codeToTagMap.put("DH", "OracleRoles");
		tagToCodeMap.put("OracleSegments", "DI");
		codeToTagMap.put("DI", "OracleSegments");
		tagToCodeMap.put("OracleSequences", "DJ");
		codeToTagMap.put("DJ", "OracleSequences");
		tagToCodeMap.put("OracleSnapshot", "DK");
		codeToTagMap.put("DK", "OracleSnapshot");
		tagToCodeMap.put("OracleSnapshots", "DL");
		codeToTagMap.put("DL", "OracleSnapshots");
		tagToCodeMap.put("OracleStoredProcedures", "DM");
		codeToTagMap.put("DM", "OracleStoredProcedures");
		tagToCodeMap.put("OracleStructuredTypes", "DN");
		codeToTagMap.put("DN", "OracleStructuredTypes");
		tagToCodeMap.put("OracleSynonyms", "DO");
		codeToTagMap.put("DO", "OracleSynonyms");
		tagToCodeMap.put("OracleTableSpace", "DP");
		codeToTagMap.put("DP", "OracleTableSpace");
		tagToCodeMap.put("OracleTableSpaces", "DQ");
		codeToTagMap.put("DQ", "OracleTableSpaces");
		tagToCodeMap.put("OracleTables", "DR");
		codeToTagMap.put("DR", "OracleTables");
		tagToCodeMap.put("OracleTemporaryTableSpace", "DS");
		codeToTagMap.put("DS", "OracleTemporaryTableSpace");
		tagToCodeMap.put("OracleTemporaryTableSpaces", "DT");
		codeToTagMap.put("DT", "OracleTemporaryTableSpaces");
		tagToCodeMap.put("OracleTriggers", "DU");
		codeToTagMap.put("DU", "OracleTriggers");
		tagToCodeMap.put("OracleUndoTableSpace", "DV");
		codeToTagMap.put("DV", "OracleUndoTableSpace");
		tagToCodeMap.put("OracleUndoTableSpaces", "DW");
		codeToTagMap.put("DW", "OracleUndoTableSpaces");
		tagToCodeMap.put("OracleUser", "DX");
		codeToTagMap.put("DX", "OracleUser");
		tagToCodeMap.put("OracleUsers", "DY");
		codeToTagMap.put("DY", "OracleUsers");
		tagToCodeMap.put("OracleViews", "DZ");
		codeToTagMap.put("DZ", "OracleViews");
		tagToCodeMap.put("ProcessModel", "Da");
		codeToTagMap.put("Da", "ProcessModel");
		tagToCodeMap.put("RelationalModel", "Db");
		codeToTagMap.put("Db", "RelationalModel");
		tagToCodeMap.put("RelationalModels", "Dc");
		codeToTagMap.put("Dc", "RelationalModels");
		tagToCodeMap.put("Schema", "Dd");
		codeToTagMap.put("Dd", "Schema");
		tagToCodeMap.put("Schemas", "De");
		codeToTagMap.put("De", "Schemas");
		tagToCodeMap.put("SensitiveType", "Df");
		codeToTagMap.put("Df", "SensitiveType");
		tagToCodeMap.put("SensitiveTypeFileWrapper", "Dg");
		codeToTagMap.put("Dg", "SensitiveTypeFileWrapper");
		tagToCodeMap.put("StorageDesign", "Dh");
		codeToTagMap.put("Dh", "StorageDesign");
		tagToCodeMap.put("StorageDesigns", "Di");
		codeToTagMap.put("Di", "StorageDesigns");
		tagToCodeMap.put("StructuredTypes", "Dj");
		codeToTagMap.put("Dj", "StructuredTypes");
		tagToCodeMap.put("TSDPPolicy", "Dk");
		codeToTagMap.put("Dk", "TSDPPolicy");
		tagToCodeMap.put("TSDPPolicyFileWrapper", "Dl");
		codeToTagMap.put("Dl", "TSDPPolicyFileWrapper");
		tagToCodeMap.put("TableCheckConstraint", "Dm");
		codeToTagMap.put("Dm", "TableCheckConstraint");
		tagToCodeMap.put("TableViews", "Dn");
		codeToTagMap.put("Dn", "TableViews");
		tagToCodeMap.put("Tables", "Do");
		codeToTagMap.put("Do", "Tables");
		tagToCodeMap.put("action", "Dp");
		codeToTagMap.put("Dp", "action");
		tagToCodeMap.put("allowAnySchema", "Dq");
		codeToTagMap.put("Dq", "allowAnySchema");
		tagToCodeMap.put("allowNonSchema", "Dr");
		codeToTagMap.put("Dr", "allowNonSchema");
		tagToCodeMap.put("autoRoute", "Ds");
		codeToTagMap.put("Ds", "autoRoute");
		tagToCodeMap.put("autoextend", "Dt");
		codeToTagMap.put("Dt", "autoextend");
		tagToCodeMap.put("avTSortOrder", "Du");
		codeToTagMap.put("Du", "avTSortOrder");
		tagToCodeMap.put("bitmapIndex", "Dv");
		codeToTagMap.put("Dv", "bitmapIndex");
		tagToCodeMap.put("boxInbox", "Dw");
		codeToTagMap.put("Dw", "boxInbox");
		tagToCodeMap.put("build", "Dx");
		codeToTagMap.put("Dx", "build");
		tagToCodeMap.put("capitalNames", "Dy");
		codeToTagMap.put("Dy", "capitalNames");
		tagToCodeMap.put("cluster", "Dz");
		codeToTagMap.put("Dz", "cluster");
		tagToCodeMap.put("collectionOfRefsPrefix", "EA");
		codeToTagMap.put("EA", "collectionOfRefsPrefix");
		tagToCodeMap.put("collectionPrefix", "EB");
		codeToTagMap.put("EB", "collectionPrefix");
		tagToCodeMap.put("collectionTypeOracle", "EC");
		codeToTagMap.put("EC", "collectionTypeOracle");
		tagToCodeMap.put("columnExpression", "ED");
		codeToTagMap.put("ED", "columnExpression");
		tagToCodeMap.put("columnList", "EE");
		codeToTagMap.put("EE", "columnList");
		tagToCodeMap.put("columnsCollection", "EF");
		codeToTagMap.put("EF", "columnsCollection");
		tagToCodeMap.put("comment", "EG");
		codeToTagMap.put("EG", "comment");
		tagToCodeMap.put("compress", "EH");
		codeToTagMap.put("EH", "compress");
		tagToCodeMap.put("computed", "EI");
		codeToTagMap.put("EI", "computed");
		tagToCodeMap.put("condition", "EJ");
		codeToTagMap.put("EJ", "condition");
		tagToCodeMap.put("connName", "EK");
		codeToTagMap.put("EK", "connName");
		tagToCodeMap.put("connType", "EL");
		codeToTagMap.put("EL", "connType");
		tagToCodeMap.put("connUrl", "EM");
		codeToTagMap.put("EM", "connUrl");
		tagToCodeMap.put("connUser", "EN");
		codeToTagMap.put("EN", "connUser");
		tagToCodeMap.put("connectors", "EO");
		codeToTagMap.put("EO", "connectors");
		tagToCodeMap.put("container", "EP");
		codeToTagMap.put("EP", "container");
		tagToCodeMap.put("copySelf", "EQ");
		codeToTagMap.put("EQ", "copySelf");
		tagToCodeMap.put("cycle", "ER");
		codeToTagMap.put("ER", "cycle");
		tagToCodeMap.put("dataFiles", "ES");
		codeToTagMap.put("ES", "dataFiles");
		// Lookups are case-sensitive, so "datatype" here and "dataType" earlier are separate tags
		// with separate codes.
		tagToCodeMap.put("datatype", "ET");
		codeToTagMap.put("ET", "datatype");
		tagToCodeMap.put("day", "EU");
		codeToTagMap.put("EU", "day");
		tagToCodeMap.put("defTableSpace", "EV");
		codeToTagMap.put("EV", "defTableSpace");
		tagToCodeMap.put("defaultArrayLimit", "EW");
		codeToTagMap.put("EW", "defaultArrayLimit");
		tagToCodeMap.put("defaultCollectionType_Kind", "EX");
		codeToTagMap.put("EX", "defaultCollectionType_Kind");
		tagToCodeMap.put("defaultCollectionType_Suffix", "EY");
		codeToTagMap.put("EY", "defaultCollectionType_Suffix");
		tagToCodeMap.put("defaultDBSites", "EZ");
		codeToTagMap.put("EZ", "defaultDBSites");
		tagToCodeMap.put("defaultDomains", "Ea");
		codeToTagMap.put("Ea", "defaultDomains");
		tagToCodeMap.put("defaultSegment", "Eb");
		codeToTagMap.put("Eb", "defaultSegment");
		tagToCodeMap.put("defaultdir", "Ec");
		codeToTagMap.put("Ec", "defaultdir");
		tagToCodeMap.put("description", "Ed");
		codeToTagMap.put("Ed", "description");
		tagToCodeMap.put("designId", "Ee");
		codeToTagMap.put("Ee", "designId");
		tagToCodeMap.put("diagramColor", "Ef");
		codeToTagMap.put("Ef", "diagramColor");
		tagToCodeMap.put("dirPath", "Eg");
		codeToTagMap.put("Eg", "dirPath");
		tagToCodeMap.put("directoryOracle", "Eh");
		codeToTagMap.put("Eh", "directoryOracle");
		tagToCodeMap.put("display", "Ei");
		codeToTagMap.put("Ei", "display");
		tagToCodeMap.put("dsCompression", "Ej");
		codeToTagMap.put("Ej", "dsCompression");
		tagToCodeMap.put("dsInitialExtent", "Ek");
		codeToTagMap.put("Ek", "dsInitialExtent");
		tagToCodeMap.put("dsMaxExtents", "El");
		codeToTagMap.put("El", "dsMaxExtents");
		tagToCodeMap.put("emUniformSize", "Em");
		codeToTagMap.put("Em", "emUniformSize");
		tagToCodeMap.put("embeddedStructuredTypePrefix", "En");
		codeToTagMap.put("En", "embeddedStructuredTypePrefix");
		tagToCodeMap.put("enable", "Eo");
		codeToTagMap.put("Eo", "enable");
		tagToCodeMap.put("expression", "Ep");
		codeToTagMap.put("Ep", "expression");
		tagToCodeMap.put("extendedMap", "Eq");
		codeToTagMap.put("Eq", "extendedMap");
		tagToCodeMap.put("extentManagement", "Er");
		codeToTagMap.put("Er", "extentManagement");
		tagToCodeMap.put("fileName", "Es");
		codeToTagMap.put("Es", "fileName");
		tagToCodeMap.put("fileType", "Et");
		codeToTagMap.put("Et", "fileType");
		tagToCodeMap.put("formulaDesc", "Eu");
		codeToTagMap.put("Eu", "formulaDesc");
		tagToCodeMap.put("function", "Ev");
		codeToTagMap.put("Ev", "function");
		tagToCodeMap.put("functionType", "Ew");
		codeToTagMap.put("Ew", "functionType");
		tagToCodeMap.put("hierarchies", "Ex");
		codeToTagMap.put("Ex", "hierarchies");
		tagToCodeMap.put("hour", "Ey");
		codeToTagMap.put("Ey", "hour");
		tagToCodeMap.put("identified", "Ez");
		codeToTagMap.put("Ez", "identified");
		tagToCodeMap.put("importConnectionStamp", "FA");
		codeToTagMap.put("FA", "importConnectionStamp");
		tagToCodeMap.put("importConnectionStamps", "FB");
		codeToTagMap.put("FB", "importConnectionStamps");
		tagToCodeMap.put("indexDomainParameters", "FC");
		codeToTagMap.put("FC", "indexDomainParameters");
		tagToCodeMap.put("indexSegment", "FD");
		codeToTagMap.put("FD", "indexSegment");
		tagToCodeMap.put("indexType", "FE");
		codeToTagMap.put("FE", "indexType");
		tagToCodeMap.put("indexesCollection", "FF");
		codeToTagMap.put("FF", "indexesCollection");
		tagToCodeMap.put("initrans", "FG");
		codeToTagMap.put("FG", "initrans");
		tagToCodeMap.put("inputFormat", "FH");
		codeToTagMap.put("FH", "inputFormat");
		tagToCodeMap.put("joins", "FI");
		codeToTagMap.put("FI", "joins");
		tagToCodeMap.put("lengthPrecision", "FJ");
		codeToTagMap.put("FJ", "lengthPrecision");
		tagToCodeMap.put("level", "FK");
		codeToTagMap.put("FK", "level");
		tagToCodeMap.put("levelTable", "FL");
		codeToTagMap.put("FL", "levelTable");
		tagToCodeMap.put("levels", "FM");
		codeToTagMap.put("FM", "levels");
		tagToCodeMap.put("lobSegmentName", "FN");
		codeToTagMap.put("FN", "lobSegmentName");
		tagToCodeMap.put("lobStorageType", "FO");
		codeToTagMap.put("FO", "lobStorageType");
		tagToCodeMap.put("location", "FP");
		codeToTagMap.put("FP", "location");
		tagToCodeMap.put("mainView", "FQ");
		codeToTagMap.put("FQ", "mainView");
		tagToCodeMap.put("mainViewID", "FR");
		codeToTagMap.put("FR", "mainViewID");
		tagToCodeMap.put("mapOrderFunction", "FS");
		codeToTagMap.put("FS", "mapOrderFunction");
		tagToCodeMap.put("maskChar", "FT");
		codeToTagMap.put("FT", "maskChar");
		tagToCodeMap.put("maskFrom", "FU");
		codeToTagMap.put("FU", "maskFrom");
		tagToCodeMap.put("maskTemplate", "FV");
		codeToTagMap.put("FV", "maskTemplate");
		tagToCodeMap.put("maskTemplates", "FW");
		codeToTagMap.put("FW", "maskTemplates");
		tagToCodeMap.put("maskTo", "FX");
		codeToTagMap.put("FX", "maskTo");
		tagToCodeMap.put("maskType", "FY");
		codeToTagMap.put("FY", "maskType");
		tagToCodeMap.put("materializedView", "FZ");
		codeToTagMap.put("FZ", "materializedView");
		tagToCodeMap.put("maxTrans", "Fa");
		codeToTagMap.put("Fa", "maxTrans");
		tagToCodeMap.put("minExtLen", "Fb");
		codeToTagMap.put("Fb", "minExtLen");
		tagToCodeMap.put("minute", "Fc");
		codeToTagMap.put("Fc", "minute");
		tagToCodeMap.put("month", "Fd");
		codeToTagMap.put("Fd", "month");
		tagToCodeMap.put("namespace", "Fe");
		codeToTagMap.put("Fe", "namespace");
		tagToCodeMap.put("nextBlockSize", "Ff");
		codeToTagMap.put("Ff", "nextBlockSize");
		tagToCodeMap.put("noCache", "Fg");
		codeToTagMap.put("Fg", "noCache");
		tagToCodeMap.put("notation", "Fh");
		codeToTagMap.put("Fh", "notation");
		tagToCodeMap.put("notes", "Fi");
		codeToTagMap.put("Fi", "notes");
		tagToCodeMap.put("objectViews", "Fj");
		codeToTagMap.put("Fj", "objectViews");
		tagToCodeMap.put("occurrence", "Fk");
		codeToTagMap.put("Fk", "occurrence");
		tagToCodeMap.put("oidKey", "Fl");
		codeToTagMap.put("Fl", "oidKey");
		tagToCodeMap.put("opaqueFormatSpec", "Fm");
		codeToTagMap.put("Fm", "opaqueFormatSpec");
		tagToCodeMap.put("order", "Fn");
		codeToTagMap.put("Fn", "order");
		tagToCodeMap.put("outputFormat", "Fo");
		codeToTagMap.put("Fo", "outputFormat");
		tagToCodeMap.put("parallel", "Fp");
		codeToTagMap.put("Fp", "parallel");
		tagToCodeMap.put("partitionType", "Fq");
		codeToTagMap.put("Fq", "partitionType");
		tagToCodeMap.put("pathID", "Fr");
		codeToTagMap.put("Fr", "pathID");
		tagToCodeMap.put("pattern", "Fs");
		codeToTagMap.put("Fs", "pattern");
		tagToCodeMap.put("pcTFree", "Ft");
		codeToTagMap.put("Ft", "pcTFree");
		tagToCodeMap.put("pcTUsed", "Fu");
		codeToTagMap.put("Fu", "pcTUsed");
		tagToCodeMap.put("pcTVersion", "Fv");
		codeToTagMap.put("Fv", "pcTVersion");
		tagToCodeMap.put("permissions", "Fw");
		codeToTagMap.put("Fw", "permissions");
		tagToCodeMap.put("privilegesWithAdminOption", "Fx");
		codeToTagMap.put("Fx", "privilegesWithAdminOption");
		tagToCodeMap.put("proc", "Fy");
		codeToTagMap.put("Fy", "proc");
		tagToCodeMap.put("profile", "Fz");
		codeToTagMap.put("Fz", "profile");
		tagToCodeMap.put("propertyDatatype", "GA");
		codeToTagMap.put("GA", "propertyDatatype");
		tagToCodeMap.put("propertyLenght", "GB");
		codeToTagMap.put("GB", "propertyLenght");
		tagToCodeMap.put("propertyparentTable", "GC");
		codeToTagMap.put("GC", "propertyparentTable");
		tagToCodeMap.put("queryRewrite", "GD");
		codeToTagMap.put("GD", "queryRewrite");
		tagToCodeMap.put("ref_NEW_AS", "GE");
		codeToTagMap.put("GE", "ref_NEW_AS");
		tagToCodeMap.put("ref_OLD_AS", "GF");
		codeToTagMap.put("GF", "ref_OLD_AS");
		tagToCodeMap.put("referencePrefix", "GG");
		codeToTagMap.put("GG", "referencePrefix");
		tagToCodeMap.put("refresh", "GH");
		codeToTagMap.put("GH", "refresh");
		tagToCodeMap.put("refreshType", "GI");
		codeToTagMap.put("GI", "refreshType");
		tagToCodeMap.put("rejectLimit", "GJ");
		codeToTagMap.put("GJ", "rejectLimit");
		tagToCodeMap.put("replaceString", "GK");
		codeToTagMap.put("GK", "replaceString");
		tagToCodeMap.put("rmExtendedMap", "GL");
		codeToTagMap.put("GL", "rmExtendedMap");
		tagToCodeMap.put("roles", "GM");
		codeToTagMap.put("GM", "roles");
		tagToCodeMap.put("rolesWithAdminOption", "GN");
		codeToTagMap.put("GN", "rolesWithAdminOption");
		tagToCodeMap.put("rule", "GO");
		codeToTagMap.put("GO", "rule");
		tagToCodeMap.put("second", "GP");
		codeToTagMap.put("GP", "second");
		tagToCodeMap.put("selectedRDBMSSite", "GQ");
		codeToTagMap.put("GQ", "selectedRDBMSSite");
		tagToCodeMap.put("sensitiveTypes", "GR");
		codeToTagMap.put("GR", "sensitiveTypes");
		tagToCodeMap.put("sequence", "GS");
		codeToTagMap.put("GS", "sequence");
		tagToCodeMap.put("shouldBeOpen", "GT");
		codeToTagMap.put("GT", "shouldBeOpen");
		tagToCodeMap.put("showGrid", "GU");
		codeToTagMap.put("GU", "showGrid");
		tagToCodeMap.put("showLabels", "GV");
		codeToTagMap.put("GV", "showLabels");
		tagToCodeMap.put("showLegend", "GW");
		codeToTagMap.put("GW", "showLegend");
		tagToCodeMap.put("showRelAttributes", "GX");
		codeToTagMap.put("GX", "showRelAttributes");
		tagToCodeMap.put("siteID", "GY");
		codeToTagMap.put("GY", "siteID");
		tagToCodeMap.put("siteName", "GZ");
		codeToTagMap.put("GZ", "siteName");
		tagToCodeMap.put("siteType", "Ga");
		codeToTagMap.put("Ga", "siteType");
		tagToCodeMap.put("sortOrder", "Gb");
		codeToTagMap.put("Gb", "sortOrder");
		tagToCodeMap.put("storageInRow", "Gc");
		codeToTagMap.put("Gc", "storageInRow");
		tagToCodeMap.put("storeAs", "Gd");
		codeToTagMap.put("Gd", "storeAs");
		tagToCodeMap.put("structuredTypeOracle", "Ge");
		codeToTagMap.put("Ge", "structuredTypeOracle");
		tagToCodeMap.put("subPolicies", "Gf");
		codeToTagMap.put("Gf", "subPolicies");
		tagToCodeMap.put("subPolicy", "Gg");
		codeToTagMap.put("Gg", "subPolicy");
		tagToCodeMap.put("subquery", "Gh");
		codeToTagMap.put("Gh", "subquery");
		tagToCodeMap.put("tableCheckConstraint", "Gi");
		codeToTagMap.put("Gi", "tableCheckConstraint");
		tagToCodeMap.put("tableCheckConstraints", "Gj");
		codeToTagMap.put("Gj", "tableCheckConstraints");
		// "tablespace" is a separate key from the earlier "tableSpace", again because keys are
		// compared by exact case.
		tagToCodeMap.put("tablespace", "Gk");
		codeToTagMap.put("Gk", "tablespace");
		tagToCodeMap.put("tsdpPolicies", "Gl");
		codeToTagMap.put("Gl", "tsdpPolicies");
		tagToCodeMap.put("typeSubstitution", "Gm");
		codeToTagMap.put("Gm", "typeSubstitution");
		tagToCodeMap.put("typeSubstitutionID", "Gn");
		codeToTagMap.put("Gn", "typeSubstitutionID");
		tagToCodeMap.put("typeSubstitutionParentID", "Go");
		codeToTagMap.put("Go", "typeSubstitutionParentID");
		tagToCodeMap.put("uniformSize", "Gp");
		codeToTagMap.put("Gp", "uniformSize");
		tagToCodeMap.put("useIndex", "Gq");
		codeToTagMap.put("Gq", "useIndex");
		tagToCodeMap.put("useRoleInAssociationEndAsName", "Gr");
		codeToTagMap.put("Gr", "useRoleInAssociationEndAsName");
		tagToCodeMap.put("validate", "Gs");
		codeToTagMap.put("Gs", "validate");
		tagToCodeMap.put("version", "Gt");
		codeToTagMap.put("Gt", "version");
		tagToCodeMap.put("visible", "Gu");
		codeToTagMap.put("Gu", "visible");
		tagToCodeMap.put("with", "Gv");
		codeToTagMap.put("Gv", "with");
		tagToCodeMap.put("xmlSchemaUrl", "Gw");
		codeToTagMap.put("Gw", "xmlSchemaUrl");
		tagToCodeMap.put("year", "Gx");
		codeToTagMap.put("Gx", "year");
		// Codes continue with a new leading letter here; the lookups only need each code to be
		// unique, not the sequence to be gap-free.
		tagToCodeMap.put("ChangeRequest", "HA");
		codeToTagMap.put("HA", "ChangeRequest");
		tagToCodeMap.put("ChangeRequests", "HB");
		codeToTagMap.put("HB", "ChangeRequests");
		tagToCodeMap.put("Display", "HC");
		codeToTagMap.put("HC", "Display");
		tagToCodeMap.put("DistinctType", "HD");
		codeToTagMap.put("HD", "DistinctType");
		tagToCodeMap.put("DistinctTypes", "HE");
		codeToTagMap.put("HE", "DistinctTypes");
		tagToCodeMap.put("Entities", "HF");
		codeToTagMap.put("HF", "Entities");
		tagToCodeMap.put("Entity", "HG");
		codeToTagMap.put("HG", "Entity");
		tagToCodeMap.put("EntityView", "HH");
		codeToTagMap.put("HH", "EntityView");
		tagToCodeMap.put("EntityViews", "HI");
		codeToTagMap.put("HI", "EntityViews");
		tagToCodeMap.put("Measurement", "HJ");
		codeToTagMap.put("HJ", "Measurement");
		tagToCodeMap.put("Relationship", "HK");
		codeToTagMap.put("HK", "Relationship");
		tagToCodeMap.put("Relationships", "HL");
		codeToTagMap.put("HL", "Relationships");
		tagToCodeMap.put("UsedObject", "HM");
		codeToTagMap.put("HM", "UsedObject");
		tagToCodeMap.put("additionalClassificationTypes", "HN");
		codeToTagMap.put("HN", "additionalClassificationTypes");
		tagToCodeMap.put("adequatelyNormalized", "HO");
		codeToTagMap.put("HO", "adequatelyNormalized");
		tagToCodeMap.put("allowColumnReorder", "HP");
		codeToTagMap.put("HP", "allowColumnReorder");
		tagToCodeMap.put("attributeRef", "HQ");
		codeToTagMap.put("HQ", "attributeRef");
		tagToCodeMap.put("autoIncrementColumn", "HR");
		codeToTagMap.put("HR", "autoIncrementColumn");
		tagToCodeMap.put("beginValue", "HS");
		codeToTagMap.put("HS", "beginValue");
		tagToCodeMap.put("columnName", "HT");
		codeToTagMap.put("HT", "columnName");
		tagToCodeMap.put("containerID", "HU");
		codeToTagMap.put("HU", "containerID");
		tagToCodeMap.put("containsSensitiveInformation", "HV");
		codeToTagMap.put("HV", "containsSensitiveInformation");
		tagToCodeMap.put("creationDate", "HW");
		codeToTagMap.put("HW", "creationDate");
		tagToCodeMap.put("deprecated", "HX");
		codeToTagMap.put("HX", "deprecated");
		tagToCodeMap.put("displays", "HY");
		codeToTagMap.put("HY", "displays");
		tagToCodeMap.put("distinctType", "HZ");
		codeToTagMap.put("HZ", "distinctType");
		tagToCodeMap.put("effectiveDate", "Ha");
		codeToTagMap.put("Ha", "effectiveDate");
		tagToCodeMap.put("endTimeColumn", "Hb");
		codeToTagMap.put("Hb", "endTimeColumn");
		tagToCodeMap.put("endValue", "Hc");
		codeToTagMap.put("Hc", "endValue");
		tagToCodeMap.put("engineerTo", "Hd");
		codeToTagMap.put("Hd", "engineerTo");
		tagToCodeMap.put("existDependencyGenerateInDDl", "He");
		codeToTagMap.put("He", "existDependencyGenerateInDDl");
		tagToCodeMap.put("expectedVolumes", "Hf");
		codeToTagMap.put("Hf", "expectedVolumes");
		tagToCodeMap.put("fwdEngineeringStrategyName", "Hg");
		codeToTagMap.put("Hg", "fwdEngineeringStrategyName");
		tagToCodeMap.put("generatorID", "Hh");
		codeToTagMap.put("Hh", "generatorID");
		// "generatorId" is a separate key from "generatorID" just above, so both spellings
		// translate.
		tagToCodeMap.put("generatorId", "Hi");
		codeToTagMap.put("Hi", "generatorId");
		tagToCodeMap.put("growthPercent", "Hj");
		codeToTagMap.put("Hj", "growthPercent");
		tagToCodeMap.put("growthType", "Hk");
		codeToTagMap.put("Hk", "growthType");
		tagToCodeMap.put("headerAlias", "Hl");
		codeToTagMap.put("Hl", "headerAlias");
		tagToCodeMap.put("identifier", "Hm");
		codeToTagMap.put("Hm", "identifier");
		tagToCodeMap.put("identifiers", "Hn");
		codeToTagMap.put("Hn", "identifiers");
		tagToCodeMap.put("identifying", "Ho");
		codeToTagMap.put("Ho", "identifying");
		tagToCodeMap.put("identityColumn", "Hp");
		codeToTagMap.put("Hp", "identityColumn");
		tagToCodeMap.put("implDescription", "Hq");
		codeToTagMap.put("Hq", "implDescription");
		tagToCodeMap.put("importedID", "Hr");
		codeToTagMap.put("Hr", "importedID");
		tagToCodeMap.put("isSurrogateKey", "Hs");
		codeToTagMap.put("Hs", "isSurrogateKey");
		tagToCodeMap.put("item", "Ht");
		codeToTagMap.put("Ht", "item");
		tagToCodeMap.put("key", "Hu");
		codeToTagMap.put("Hu", "key");
		tagToCodeMap.put("layoutSQL", "Hv");
		codeToTagMap.put("Hv", "layoutSQL");
		tagToCodeMap.put("listOfRanges", "Hw");
		codeToTagMap.put("Hw", "listOfRanges");
		tagToCodeMap.put("listOfValues", "Hx");
		codeToTagMap.put("Hx", "listOfValues");
		tagToCodeMap.put("logicalDataType", "Hy");
		codeToTagMap.put("Hy", "logicalDataType");
		tagToCodeMap.put("maskingType", "Hz");
		codeToTagMap.put("Hz", "maskingType");
		tagToCodeMap.put("maxVolumes", "IA");
		codeToTagMap.put("IA", "maxVolumes");
		tagToCodeMap.put("measurements", "IB");
		codeToTagMap.put("IB", "measurements");
		tagToCodeMap.put("minVolumes", "IC");
		codeToTagMap.put("IC", "minVolumes");
		// The code "ID" stands for a different tag than the tag "id", whose code is "X"; code and
		// tag strings live in separate maps.
		tagToCodeMap.put("newElementsIDs", "ID");
		codeToTagMap.put("ID", "newElementsIDs");
		tagToCodeMap.put("normalForm", "IE");
		codeToTagMap.put("IE", "normalForm");
		tagToCodeMap.put("optionalSource", "IF");
		codeToTagMap.put("IF", "optionalSource");
		tagToCodeMap.put("optionalTarget", "IG");
		codeToTagMap.put("IG", "optionalTarget");
		tagToCodeMap.put("parsed", "IH");
		codeToTagMap.put("IH", "parsed");
		tagToCodeMap.put("previousColumn", "II");
		codeToTagMap.put("II", "previousColumn");
		tagToCodeMap.put("property", "IJ");
		codeToTagMap.put("IJ", "property");
		tagToCodeMap.put("propertyMap", "IK");
		codeToTagMap.put("IK", "propertyMap");
		tagToCodeMap.put("rangeDef", "IL");
		codeToTagMap.put("IL", "rangeDef");
		tagToCodeMap.put("reason", "IM");
		codeToTagMap.put("IM", "reason");
		tagToCodeMap.put("redactionPolicyDefaultExpression", "IN");
		codeToTagMap.put("IN", "redactionPolicyDefaultExpression");
		tagToCodeMap.put("redactionPolicyEnabled", "IO");
		codeToTagMap.put("IO", "redactionPolicyEnabled");
		tagToCodeMap.put("redactionPolicyGenerateInDDL", "IP");
		codeToTagMap.put("IP", "redactionPolicyGenerateInDDL");
		tagToCodeMap.put("redactionPolicyName", "IQ");
		codeToTagMap.put("IQ", "redactionPolicyName");
		tagToCodeMap.put("referedAttribute", "IR");
		codeToTagMap.put("IR", "referedAttribute");
		tagToCodeMap.put("referencedColumn", "IS");
		codeToTagMap.put("IS", "referencedColumn");
		tagToCodeMap.put("referredKeyID", "IT");
		codeToTagMap.put("IT", "referredKeyID");
		tagToCodeMap.put("referredTableID", "IU");
		codeToTagMap.put("IU", "referredTableID");
		tagToCodeMap.put("requestDate", "IV");
		codeToTagMap.put("IV", "requestDate");
		tagToCodeMap.put("schema", "IW");
		codeToTagMap.put("IW", "schema");
		tagToCodeMap.put("sensitiveType", "IX");
		codeToTagMap.put("IX", "sensitiveType");
		tagToCodeMap.put("sensitiveTypeDescription", "IY");
		codeToTagMap.put("IY", "sensitiveTypeDescription");
		tagToCodeMap.put("showAllDetails", "IZ");
		codeToTagMap.put("IZ", "showAllDetails");
		tagToCodeMap.put("showClassificationTypes", "Ia");
		codeToTagMap.put("Ia", "showClassificationTypes");
		tagToCodeMap.put("showComments", "Ib");
		codeToTagMap.put("Ib", "showComments");
		tagToCodeMap.put("showElements", "Ic");
		codeToTagMap.put("Ic", "showElements");
		tagToCodeMap.put("showNamesOnly", "Id");
		codeToTagMap.put("Id", "showNamesOnly");
		tagToCodeMap.put("sourceCardinality", "Ie");
		codeToTagMap.put("Ie", "sourceCardinality");
		tagToCodeMap.put("sourceEntity", "If");
		codeToTagMap.put("If", "sourceEntity");
		tagToCodeMap.put("sourcePk", "Ig");
		codeToTagMap.put("Ig", "sourcePk");
		tagToCodeMap.put("startTimeColumn", "Ih");
		codeToTagMap.put("Ih", "startTimeColumn");
		tagToCodeMap.put("status", "Ii");
		codeToTagMap.put("Ii", "status");
		tagToCodeMap.put("syncSelected", "Ij");
		codeToTagMap.put("Ij", "syncSelected");
		tagToCodeMap.put("tableAlias", "Ik");
		codeToTagMap.put("Ik", "tableAlias");
		tagToCodeMap.put("tableName", "Il");
		codeToTagMap.put("Il", "tableName");
		tagToCodeMap.put("targetCardinalityString", "Im");
		codeToTagMap.put("Im", "targetCardinalityString");
		tagToCodeMap.put("targetEntity", "In");
		codeToTagMap.put("In", "targetEntity");
		tagToCodeMap.put("targetPk", "Io");
		codeToTagMap.put("Io", "targetPk");
		tagToCodeMap.put("templateTableID", "Ip");
		codeToTagMap.put("Ip", "templateTableID");
		tagToCodeMap.put("unit", "Iq");
		codeToTagMap.put("Iq", "unit");
		tagToCodeMap.put("useSurrogateKey", "Ir");
		codeToTagMap.put("Ir", "useSurrogateKey");
		tagToCodeMap.put("useTemplateTable", "Is");
		codeToTagMap.put("Is", "useTemplateTable");
		tagToCodeMap.put("usedAttributes", "It");
		codeToTagMap.put("It", "usedAttributes");
		tagToCodeMap.put("usedContainers", "Iu");
		codeToTagMap.put("Iu", "usedContainers");
		tagToCodeMap.put("usedObjects", "Iv");
		codeToTagMap.put("Iv", "usedObjects");
		tagToCodeMap.put("validSQL", "Iw");
		codeToTagMap.put("Iw", "validSQL");
		tagToCodeMap.put("validTimeDimension", "Ix");
		codeToTagMap.put("Ix", "validTimeDimension");
		tagToCodeMap.put("validTimeDimensions", "Iy");
		codeToTagMap.put("Iy", "validTimeDimensions");
		tagToCodeMap.put("value", "Iz");
		codeToTagMap.put("Iz", "value");
		tagToCodeMap.put("valueDef", "JA");
		codeToTagMap.put("JA", "valueDef");
		tagToCodeMap.put("viewID", "JB");
		codeToTagMap.put("JB", "viewID");
		tagToCodeMap.put("viewType", "JC");
		codeToTagMap.put("JC", "viewType");
	}

	/**
	 * Returns the cache map itself, not a copy, so changes a caller makes to it affect later
	 * getClassDescription lookups.
	 */
	public HashMap<String, ClassDescription> getClassesMap() {
		return classesMap;
	}
}
