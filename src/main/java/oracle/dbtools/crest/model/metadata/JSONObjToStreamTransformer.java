/*
 * Serializes model objects as JSON text written to a Writer, driven by the ClassDescription the
 * base MDTransformer supplies for the transformer's class. The main transformFromObject writes a
 * JSON object for one object: identity members first, then plain properties, the class-level
 * property map, proxy properties, and collections with any properties tied to them. Nested objects
 * and collection items go to whichever JSONObjToStreamTransformer the transformation manager
 * registers for their class; this transformer's skipDefaults is copied onto that one for the call
 * and restored in a finally block. Commas are placed by passing a "first" flag through the
 * helpers: each writes a leading comma unless it is told it is first, and callers carry the
 * updated flag forward. IOExceptions are logged rather than thrown, so after a write failure the
 * output can be incomplete.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * The static flags and name tables below are shared by every instance, so changing them affects
 * all JSON transformers at once.
 */
public class JSONObjToStreamTransformer extends MDTransformer implements MDXMLConstants {
	
	/**
	 * Written only by addCloseSlashChar.
	 */
	private static final String SLASH_CLOSE_CHAR = "/>";
	/**
	 * Closes any JSON object opened by addOpenObjectChar, addObjectName, addOpenTag or
	 * addObjectOpenTag; one is needed per open brace.
	 */
	private static final String CLOSE_CHAR = "}";
	/**
	 * Member written with the value true when the class's xml name contained '$' and was rewritten
	 * with dots.
	 */
	private static final String INNER_CLASS = "innerClass";
	/**
	 * When false, properties flagged isLoggingProp are left out by processProperties,
	 * processProperty and transformFromObjectAttributesOnly.
	 */
	public static boolean includeLoggingProps = true;
	/**
	 * When false, any property whose xmlName is "id" (ignoring case) is left out by the same three
	 * methods.
	 */
	public static boolean includeID = true;
	
	/**
	 * Public and mutable; none of the methods in this class write it.
	 */
	public static String header = "<?xml version = '1.0' encoding = 'UTF-8'?>";
	/**
	 * A HashSet, so names added twice in the static block (for example "usedDucuments") are stored
	 * once.
	 */
	public static Collection<String> POPERTIES_TO_SKIP = new HashSet<String>();
	/**
	 * When true, values equal to the property's defaultValue (ignoring case) are omitted, and
	 * empty collections are dropped in processCollections.
	 */
	private boolean skipDefaults = false;
	
	/**
	 * Only the presence of a key matters (isJSONNested tests get != null); each key maps to
	 * itself.
	 */
	public final static HashMap<String, String> refContained = new HashMap<String, String>();
	/**
	 * Property names whose value processProperty reads with getProperty's third argument set to
	 * true.
	 */
	public final static HashMap<String, String> nameAsID = new HashMap<String, String>();
	/**
	 * Property names that getQuotedNameProperty wraps in double quotes when the owning model
	 * object reports a quoted name.
	 */
	public final static HashMap<String, String> namesWithQuotes = new HashMap<String, String>();
	static {
		// Fills the shared skip set once when the class loads; the tables that follow are filled
		// in the same block.
		POPERTIES_TO_SKIP.add("directorySegmentName");
		POPERTIES_TO_SKIP.add("sourceConnName");
		POPERTIES_TO_SKIP.add("sourceDDLFile");
		POPERTIES_TO_SKIP.add("ownerDesignName");
		POPERTIES_TO_SKIP.add("remoteDesignID");
		POPERTIES_TO_SKIP.add("remoteModelID");
		POPERTIES_TO_SKIP.add("remoteObjectID");
		POPERTIES_TO_SKIP.add("remoteObjectRelativeStorageName");
		POPERTIES_TO_SKIP.add("shouldEngineer");
		POPERTIES_TO_SKIP.add("usedAsRemoteObject");
		POPERTIES_TO_SKIP.add("lineWidth");
		POPERTIES_TO_SKIP.add("deprecated");
		POPERTIES_TO_SKIP.add("ordsDropSchema");
		POPERTIES_TO_SKIP.add("ordsEnable");
		POPERTIES_TO_SKIP.add("ordsAuth");
		POPERTIES_TO_SKIP.add("useDDLTransformationScript");
		POPERTIES_TO_SKIP.add("visible");
		POPERTIES_TO_SKIP.add("additionalClassificationTypes");
		POPERTIES_TO_SKIP.add("adequatelyNormalized");
		POPERTIES_TO_SKIP.add("expectedVolumes");
		POPERTIES_TO_SKIP.add("growthPercent");
		POPERTIES_TO_SKIP.add("growthType");
		POPERTIES_TO_SKIP.add("maxVolumes");
		POPERTIES_TO_SKIP.add("minVolumes");
		POPERTIES_TO_SKIP.add("normalForm");
		POPERTIES_TO_SKIP.add("shouldGeneratescript");
		POPERTIES_TO_SKIP.add("allowColumnReorder");

		POPERTIES_TO_SKIP.add("redactionPolicyEnabled");
		POPERTIES_TO_SKIP.add("redactionPolicyGenerateInDDL");

		POPERTIES_TO_SKIP.add("isEngineerToRelation");
		POPERTIES_TO_SKIP.add("existDependencyGenerateInDDl");
		POPERTIES_TO_SKIP.add("existDependencyGenerationLevel");
		POPERTIES_TO_SKIP.add("includeSchemaNameInQuery");
		POPERTIES_TO_SKIP.add("incorrectSQL");
		POPERTIES_TO_SKIP.add("parsed");
		POPERTIES_TO_SKIP.add("validSQL");
		POPERTIES_TO_SKIP.add("nameFixed");
		
		POPERTIES_TO_SKIP.add("measurements");
		POPERTIES_TO_SKIP.add("usedDucuments");
		POPERTIES_TO_SKIP.add("changeRequests");
		POPERTIES_TO_SKIP.add("responsibleParties");

		POPERTIES_TO_SKIP.add("permittedStrTypes");
		
		POPERTIES_TO_SKIP.add("associations");
		POPERTIES_TO_SKIP.add("dependentColumns");
		POPERTIES_TO_SKIP.add("avTSortOrder");
		POPERTIES_TO_SKIP.add("constraintComment");
		POPERTIES_TO_SKIP.add("constraintNotes");
		POPERTIES_TO_SKIP.add("nullsAllowed");
		POPERTIES_TO_SKIP.add("oid");
		POPERTIES_TO_SKIP.add("structAttributeID");
		POPERTIES_TO_SKIP.add("synonym");
		POPERTIES_TO_SKIP.add("useDomainConstraints");
		POPERTIES_TO_SKIP.add("usesDefaultValue");
		POPERTIES_TO_SKIP.add("defaultdisplayAs");
		POPERTIES_TO_SKIP.add("defaultdisplayedOnForms");
		POPERTIES_TO_SKIP.add("defaultdisplayedOnReports");
		POPERTIES_TO_SKIP.add("defaultReadOnly");
		POPERTIES_TO_SKIP.add("autoIncrementGenerateAlways");
		POPERTIES_TO_SKIP.add("autoIncrementStartWith");
		POPERTIES_TO_SKIP.add("autoIncrementIncrementBy");
		POPERTIES_TO_SKIP.add("autoIncrementCycle");
		POPERTIES_TO_SKIP.add("autoIncrementDisableCache");
		POPERTIES_TO_SKIP.add("autoIncrementOrder");
		POPERTIES_TO_SKIP.add("autoIncrementGenerateTrigger");
		POPERTIES_TO_SKIP.add("generateConstraintInDDL");
		POPERTIES_TO_SKIP.add("isDiscriminatorColumn");
		POPERTIES_TO_SKIP.add("isSurrogateColumn");
		POPERTIES_TO_SKIP.add("isRelationshipColumn");
		POPERTIES_TO_SKIP.add("isDependOnFK_AsMandatory");
		POPERTIES_TO_SKIP.add("columnGroups");
		POPERTIES_TO_SKIP.add("constraintCommentInRDBMS");
		
		POPERTIES_TO_SKIP.add("documents");
		POPERTIES_TO_SKIP.add("generatorID");
		POPERTIES_TO_SKIP.add("relationGeneratorID");
		
		POPERTIES_TO_SKIP.add("usedObjects");

		POPERTIES_TO_SKIP.add("schemaObject");
		
		POPERTIES_TO_SKIP.add("createdBy");
		POPERTIES_TO_SKIP.add("createdTime");
		POPERTIES_TO_SKIP.add("comment");
		POPERTIES_TO_SKIP.add("notes");
		POPERTIES_TO_SKIP.add("syntaxProvider");
		POPERTIES_TO_SKIP.add("usedDucuments");

		POPERTIES_TO_SKIP.add("logicalDatatype");
		POPERTIES_TO_SKIP.add("domain");
		
		POPERTIES_TO_SKIP.add("dataTypePrecision");
		POPERTIES_TO_SKIP.add("dataTypeScale");
		POPERTIES_TO_SKIP.add("dataTypeSize");
		POPERTIES_TO_SKIP.add("ownDataTypeParameters");
		
		POPERTIES_TO_SKIP.add("referredTableID");
		POPERTIES_TO_SKIP.add("keyObject");
		POPERTIES_TO_SKIP.add("containerWithKeyObject");
		POPERTIES_TO_SKIP.add("localFKIndex");

		POPERTIES_TO_SKIP.add("columnDependencyConstraintGenerateName");
		POPERTIES_TO_SKIP.add("columnDependencyConstraintGenerateInDDL");
		POPERTIES_TO_SKIP.add("discriminatorValue");
		POPERTIES_TO_SKIP.add("referredKeyID");
		
		POPERTIES_TO_SKIP.add("basedOnStructuredType");
		POPERTIES_TO_SKIP.add("structuredType");
		POPERTIES_TO_SKIP.add("collectionType");
		
		POPERTIES_TO_SKIP.add("startTimeColumn");
		POPERTIES_TO_SKIP.add("endTimeColumn");

		POPERTIES_TO_SKIP.add("spatialColumn");
		POPERTIES_TO_SKIP.add("spatialIndex");

		POPERTIES_TO_SKIP.add("having");
		POPERTIES_TO_SKIP.add("where");
		POPERTIES_TO_SKIP.add("layoutSQL");

		POPERTIES_TO_SKIP.add("useObjectsOnlyFrom");
		POPERTIES_TO_SKIP.add("originalTableID");

		POPERTIES_TO_SKIP.add("usedContainers");
		POPERTIES_TO_SKIP.add("id");
		POPERTIES_TO_SKIP.add("nameHasQuotes");
		POPERTIES_TO_SKIP.add("objectUser");
		POPERTIES_TO_SKIP.add("referredObjectID");
		POPERTIES_TO_SKIP.add("objNameHasQuotes");
		POPERTIES_TO_SKIP.add("storableNullInstance");

		POPERTIES_TO_SKIP.add("nullInstance");
		POPERTIES_TO_SKIP.add("rawObject");
		POPERTIES_TO_SKIP.add("nameChanged");
		POPERTIES_TO_SKIP.add("checkConstraint");
		
		// These three properties are written as nested JSON objects even when the property is a
		// reference.
		refContained.put( "segment", "segment");
		refContained.put( "rollbackSegment", "rollbackSegment");
		refContained.put( "lobStorage", "lobStorage");

		// Tablespace, user, owner, level and similar references, read with the nameAsID option.
		nameAsID.put("tableSpace", "tableSpace"); 
		nameAsID.put("tablespace", "tablespace"); 
		nameAsID.put("temporaryTablespace", "temporaryTablespace");
		nameAsID.put("xmlTypeTableSpace", "xmlTypeTableSpace");
		nameAsID.put("defTableSpace", "defTableSpace");
		nameAsID.put("temptableSpace", "temptableSpace");
		nameAsID.put("indexTablespace", "indexTablespace");
		nameAsID.put("workTablespace", "workTablespace");
		nameAsID.put("undoTablespace", "undoTablespace");
		nameAsID.put("catalogTableSpace", "catalogTableSpace");
		nameAsID.put("temporarytableSpace", "temporarytableSpace");
		nameAsID.put("userTableSpace", "userTableSpace");
		nameAsID.put("user", "user");
		nameAsID.put("existingIndex", "existingIndex");
		nameAsID.put("owner", "owner");
		nameAsID.put("level", "level");
		nameAsID.put("onPrebuiltTable", "onPrebuiltTable");
		
		// "sourceObjSchema" is handled separately in getQuotedNameProperty, so it is not listed
		// here.
		namesWithQuotes.put("name", "name"); 
		namesWithQuotes.put("sourceObjName", "sourceObjName"); 
				
	}
	
	
	/**
	 * Writes the object as JSON. Only the body is generated; any surrounding
	 * header/footer has to be written by the caller.
	 * @param object
	 * @param sb writer to write JSON
	 */
	public void transformFromObject(Object object, Writer sb) {
		// Ends in the main overload with no tag, first true and inBrackets true, so the output
		// starts with "{" and no leading comma.
		transformFromObject(object, sb, false, null);
	}

	public void transformFromObject(Object object, Writer sb, boolean processExternals,
			 Collection excludeProps_Collections) {
		// Passes first as true, so this form suits writing a single object or the first element of
		// an array.
		transformFromObject(object, null, sb, processExternals, excludeProps_Collections, true);
	}
	public void transformFromObject(Object object, Writer sb, boolean processExternals,
			 Collection excludeProps_Collections, boolean first) {
		// With first false a comma is written before "{", which lets callers stream several
		// objects into one array.
		transformFromObject(object, null, sb, processExternals, excludeProps_Collections, first);
	}

	/**
	 * Wraps the items as {"objects":[...]}; each item is written by the transformer registered for
	 * its own class, not by this instance.
	 */
	public void transformFromListOfObjects(List list, Writer sb, boolean processExternals,
			Collection excludeProps_Collections) {

		try {
			// The opening text is written before the loop; if the list is empty the result is
			// {"objects":[]}.
			sb.write("{\"objects\":[");
		} catch (IOException e) {
			Logger.error(e);
		}
		boolean first = true;
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Object object = it.next();

			// The lookup is repeated for every item; items whose class has no JSON stream
			// transformer produce no output.
			MDTransformationManager.TrObjects tr = getTransformationManager().getTransformersFor(
					object.getClass());
			if (tr != null
					&& tr.getFromObjectToJsonStreamTransformer() != null
					&& tr.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
				JSONObjToStreamTransformer xmltr = (JSONObjToStreamTransformer) tr
						.getFromObjectToJsonStreamTransformer();
				// The transformer instance comes from the manager, so its own setting is saved and
				// restored in finally whatever happens during the write.
				boolean skipDefaults = xmltr.isSkipDefaults();
				try {
					xmltr.setSkipDefaults(this.isSkipDefaults());
					xmltr.transformFromObject(object, null, sb, processExternals, excludeProps_Collections,
							first);
				} finally {
					xmltr.setSkipDefaults(skipDefaults);
				}
			}
			// Every item after the first gets a leading comma from addOpenObjectChar.
			first = false;
		}
		try {
			sb.write("]}");
		} catch (IOException e) {
			Logger.error(e);
		}

	}
	
	
	
	// writes each list as an array named by the matching entry of objectTypes
	public void transformFromListOfObjects(List<List> masterList, List<String> objectTypes, Writer sb, boolean processExternals,
			Collection excludeProps_Collections) {

		
		// For masterList [[t1,t2],[v1]] and objectTypes ["tables","views"] the output is
		// {\n"tables":[{...},{...}],\n"views":[{...}]}.
		try {
			sb.write("{");
		} catch (IOException e) {
			Logger.error(e);
		}
		int ind=0;
		Iterator<List> itl = masterList.iterator();
		while (itl.hasNext()) {
			List list = itl.next();
			// objectTypes is read by the same index as masterList, so it needs at least as many
			// entries; this get sits outside the try and is not caught.
			String type = objectTypes.get(ind);
			try {
				if (ind >0){
					sb.write(",");
				}
				sb.write("\n\""+type+"\":[");
			} catch (IOException e) {
				Logger.error(e);
			}
			

			// Incremented after the header is written, so every later list gets a comma before its
			// name.
			ind++;
			// Reset for each inner list so each array's first element has no leading comma.
			boolean first = true;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				MDTransformationManager.TrObjects tr = getTransformationManager().getTransformersFor(
						object.getClass());
				if (tr != null
						&& tr.getFromObjectToJsonStreamTransformer() != null
						&& tr.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
					JSONObjToStreamTransformer xmltr = (JSONObjToStreamTransformer) tr
							.getFromObjectToJsonStreamTransformer();
					boolean skipDefaults = xmltr.isSkipDefaults();
					try {
						xmltr.setSkipDefaults(this.isSkipDefaults());
						xmltr.transformFromObject(object, null, sb, processExternals, excludeProps_Collections,
								first);
					} finally {
						xmltr.setSkipDefaults(skipDefaults);
					}
				}
				first = false;
			}
			try {
				sb.write("]");
			} catch (IOException e) {
				Logger.error(e);
			}
		}
		try {
			sb.write("}");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Fixes skipClassName to false; the next overload then fixes inBrackets to true.
	 */
	public void transformFromObject(Object object, String tagName, Writer sb, boolean processExternals,Collection excludeProps_Collections, boolean first) {
		transformFromObject(object, tagName, sb, processExternals, false, excludeProps_Collections, first);
	}
	/**
	 * Passes first as false and no exclusions, and returns the name the object was written under.
	 */
	public String transformFromObject(Object object, String tagName, Writer sb, boolean processExternals,boolean skipClassName) {
		return transformFromObject(object, tagName, sb, processExternals, skipClassName, null, false);
	}
	public String transformFromObject(Object object, String tagName, Writer sb, boolean processExternals, boolean skipClassName,
			 Collection excludeProps_Collections, boolean first) {
		return transformFromObject(object, tagName, sb, processExternals, skipClassName, excludeProps_Collections, first, true);
	}
	/**
	 * Returns the tag name if one was given, otherwise the dotted xml name, or "" if an exception
	 * was logged before the end.
	 */
	public String transformFromObject(Object object, String tagName, Writer sb, boolean processExternals,
			boolean skipClassName, Collection excludeProps_Collections, boolean first, boolean inBrackets) {
		// cfirst tracks commas between members inside this object, while first only decides
		// whether a comma precedes the object itself.
		boolean cfirst = true;
		String name = "";
		try {
			ClassDescription cd = getClassDescription();
			String xmlName = "";
			// With inBrackets the tag is not written and only "{" appears; without it the object
			// is written as a member "tag":{...} of an enclosing object.
			if (tagName != null) {
				if (inBrackets){
					addOpenObjectChar(sb, first);
				}
				else {
					addObjectName(tagName, sb, first);
				}
			} else {
				// String.replace swaps every '$' at once, so the loop body runs a single time;
				// "Outer$Inner" becomes "Outer.Inner" and the innerClass flag is set.
				boolean innerClass = false;
				xmlName = cd.getXmlName();
				while (xmlName.indexOf('$') > -1) {
					xmlName = xmlName.replace('$', '.');
					innerClass = true;
				}
				if (inBrackets){
					addOpenObjectChar(sb, first);
				}
				else {
					addObjectName(xmlName, sb, first);
				}

				if (innerClass) {
					addAttribute(INNER_CLASS, "true", sb, cfirst, true);
					cfirst = false;
				}
			}

			// The class member is written unless the inherited SKP_CLASS_NAME flag or the
			// skipClassName argument suppresses it.
			if (!SKP_CLASS_NAME && !skipClassName) {
				addAttribute("class", cd.getClassName(), sb, cfirst, false);
				cfirst = false;
			}
			
			// The type name is upper-cased; listing "objectType" in the exclusions suppresses it.
			if (object instanceof ModelIDObject) {
				if (excludeProps_Collections == null
						|| !excludeProps_Collections.contains("objectType")) { 
					addAttribute("objectType", ((ModelIDObject) object)
							.getObjectTypeName().toUpperCase(), sb, cfirst, false);
					cfirst = false;
				}
			}

			
			// pk, uk and fk flags are written as bare JSON booleans unless the design's settings
			// import columns only; "fkElement" can be excluded by name.
			if (object instanceof ContainedObjectWithDomain) {
				ContainedObjectWithDomain co = (ContainedObjectWithDomain) object;
				cfirst = false;
				if (!co.getDesign().getSettings().isImportColumnsOnly()) {
					addAttribute("pkElement", String.valueOf(co.isPKElement()), sb, cfirst, true);
					addAttribute("ukElement", String.valueOf(co.isUnique()), sb, cfirst, true);
					if (excludeProps_Collections == null
							|| !excludeProps_Collections.contains("fkElement")) {
						addAttribute("fkElement", String.valueOf(co.isFKElement()), sb, cfirst, true);
					}
				}
			}
			
			// Only for an index kept outside its container that is neither primary key nor unique;
			// String.valueOf turns a missing schema or name into "null".
			if (object instanceof Index) {
				Index index = (Index) object;
				if (index.isOutsideContainer()
						&& !index.isPK()
						&& !index.isUnique()) {
					addAttribute("tableSchema", String.valueOf(index
							.getContainerWithKeyObject().getSchema()), sb,
							cfirst, false);
					cfirst = false;
					addAttribute("tableName", String.valueOf(index
							.getContainerWithKeyObject().getName()), sb,
							cfirst, false);
				}
			}


			// The class description's hooks run before any property value is read, and the
			// external hook only when externals are being processed.
			invokeMethod(object, cd.beforeTransform);
			if (processExternals) {
				invokeMethod(object, cd.beforeTransformExt);
			}

			// Properties are split into three groups: those flagged isAfterCollectionProcessing go
			// after all collections, those naming a beforeCollection or afterCollection are
			// written next to that collection, and the rest are written at once.
			List processingList = new ArrayList();
			List afterCollectionsProcessing = new ArrayList();
			List collectionDependentProcessing = new ArrayList();
			Iterator<ClassDescription.PropertyDescription> it = cd.getPropertiesList().iterator();
			while (it.hasNext()) {
				ClassDescription.PropertyDescription pd = it.next();
				// Here exclusions are matched against pd.name; processProperties later also
				// matches against pd.xmlName.
				if ((pd.isExternalProperty && !processExternals)
						|| (excludeProps_Collections != null && excludeProps_Collections.contains(pd.name))) {
					continue;
				}
				if (pd.isAfterCollectionProcessing) {
					afterCollectionsProcessing.add(pd);
				} else {
					if ((pd.beforeCollection != null && !"".equals(pd.beforeCollection))
							|| (pd.afterCollection != null && !"".equals(pd.afterCollection))) {
						collectionDependentProcessing.add(pd);
					} else {
						processingList.add(pd);
					}
				}
			}
			// Each step takes and returns the member flag, so the first member actually written
			// has no leading comma whichever step writes it.
			cfirst = processProperties(object, sb, cd, processingList, processExternals,
					excludeProps_Collections, cfirst);
			cfirst = processClassPropertyMap(object, sb, cd, cfirst);
			cfirst = processProxyProperties(object, sb, cd, processExternals, excludeProps_Collections, cfirst);
			// Receives the member flag but returns nothing.
			processCollections(object, sb, cd, processExternals, skipClassName, collectionDependentProcessing, afterCollectionsProcessing, excludeProps_Collections, cfirst);
			// Closes the object opened above, in both the bracketed and the named form.
			addCloseChar(sb);
			if (tagName != null) {
				name = tagName;
			} else {
				name = xmlName;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return name;
	}

/**
 * For each proxy group the value of proxyGetter is fetched, and its properties are written as
 * members of the current object; a null value skips the group.
 */
private boolean processProxyProperties(Object object, Writer sb, ClassDescription cd,
		boolean processExternals, Collection excludeProps_Collections, boolean first) {
	for (ClassDescription.ProxyProperties pp: cd.proxyProperties){
		if (pp.proxyGetter != null){
			Object obj = getObject(object, pp.proxyGetter);
			if (obj != null){
				// processProperty returns at once for attribute properties, so only element-style
				// proxy properties appear.
				for (ClassDescription.PropertyDescription pd:pp.proxyProperties){
					if (excludeProps_Collections != null && excludeProps_Collections.contains(pd.name)) {
						continue;
					}
					first = processProperty(obj, pd, 	sb, processExternals, excludeProps_Collections, first);
				}
			}
		}
	}
	return first;
}
	
	/**
	 * Writes a wrapper {"tag":{...}} with attribute properties only; collections and nested
	 * objects are not visited.
	 */
	public void transformFromObjectAttributesOnly(Object object, String tagName, Writer sb, boolean processExternals, boolean skipClassName,
			boolean skipDefaults) {
		String name = "";
		try {
			ClassDescription cd = getClassDescription();
			String xmlName = "";
			boolean cfirst = true;
			if (tagName != null) {
				// addOpenTag opens two objects, which is why two close braces are written at the
				// end.
				addOpenTag(tagName, sb);
			} else {
				boolean innerClass = false;
				xmlName = cd.getXmlName();
				while (xmlName.indexOf('$') > -1) {
					xmlName = xmlName.replace('$', '.');
					innerClass = true;
				}
				addOpenTag(xmlName, sb);
				if (innerClass) {
					addAttribute(INNER_CLASS, "true", sb, cfirst, true);
					cfirst = false;
				}
			}
			
			if (!SKP_CLASS_NAME && !skipClassName) {
				// Uses the four-argument addAttribute, so every value here is written in quotes,
				// including numbers and booleans.
				addAttribute("class", cd.getClassName(), sb, cfirst);
				cfirst = false;
			}
			
			invokeMethod(object, cd.beforeTransform);
			if (processExternals) {
				invokeMethod(object, cd.beforeTransformExt);
			}


			Iterator<ClassDescription.PropertyDescription> it = cd.getPropertiesList().iterator();
			while (it.hasNext()) {
				ClassDescription.PropertyDescription pd = it.next();
				if (!pd.isAttribute()
						|| (pd.isLoggingProp && !includeLoggingProps)
						|| (!includeID && "id".equalsIgnoreCase(pd.xmlName))
						|| (pd.isExternalProperty && !processExternals)) {
					continue;
				}
				String value = getProperty(object, pd);
				if (value == null) {
					continue;
				}
				// Default skipping here follows the inherited SKP_DEFAULTS flag, not the instance
				// field skipDefaults.
				if (SKP_DEFAULTS && value.equalsIgnoreCase(pd.defaultValue)) {
					continue;
				}
				addAttribute(pd.xmlName, value, sb, cfirst);
				cfirst = false;
			}
			if (tagName != null) {
				name = tagName;
			} else {
				name = xmlName;
			}
			// Two closes: one for the inner object and one for the wrapper from addOpenTag.
			addCloseChar(sb);
			addCloseChar(sb);

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Always writes a leading comma, so it needs a member before it.
	 */
	private void addAttribute(String name, String value, Writer sb) {
		addAttribute(name, value, sb, false);
	}

	private void addAttribute(String name, String value, Writer sb, boolean first) {
		addAttribute(name, value, sb, first, false);
	}

	/**
	 * Neither name nor value is escaped here; callers run encodeAttributeValueJSON first where
	 * needed. For example ("x","5",sb,false,true) writes ,\n"x":5 and the same call with numOrbool
	 * false writes ,\n"x":"5".
	 */
	private void addAttribute(String name, String value, Writer sb, boolean first, boolean numOrbool) {
		try {
			if (!first) {
				sb.write(',');
			}
			sb.write("\n\"");
			sb.write(name);
			if (!numOrbool) {
				sb.write("\":\"");
				sb.write(value);
				sb.write("\"");
			}
			else {
				sb.write("\":");
				sb.write(value);
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Opens two objects, {"tag":{, so the caller needs two addCloseChar calls.
	 */
	private void addOpenTag(String tagname, Writer sb) {
		try {
			sb.write("{\"");
			sb.write(tagname);
			sb.write("\":{");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes ",{" or "{" in a single write; used for array elements.
	 */
	private void addOpenObjectChar(Writer sb, boolean first) {
		try {
			StringBuilder s = new StringBuilder();
			if (!first){
				s.append(',');
			}
			s.append("{");
			String code = s.toString();
			sb.write(code);
		} catch (IOException e) {
			Logger.error(e);
		}
	}


	/**
	 * Same shape as addOpenTag but with an optional leading comma and a newline.
	 */
	private void addObjectOpenTag(String tagname, Writer sb, boolean first) {
		try {
			if (!first){
				sb.write(',');
			}
			sb.write("\n");
			sb.write("{\"");
			sb.write(tagname);
			sb.write("\":{");
		} catch (IOException e) {
			Logger.error(e);
		}
	}


	/**
	 * Writes a member "name":{ , so it needs an open enclosing object; close it with addCloseChar.
	 */
	private void addObjectName(String tagname, Writer sb, boolean first) {
		try {
			if (!first){
				sb.write(',');
			}
			sb.write("\n");
			sb.write("\"");
			sb.write(tagname);
			sb.write("\":{");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes a one-member object {"key":"value"} with both parts escaped; used for the entries of
	 * the propertyMap array.
	 */
	private void addKeyValueObject(String key, String value, Writer sb, boolean first) {
		try {
			if (!first){
				sb.write(',');
			}
			sb.write("\n");
			sb.write("{\"");
			sb.write(StringUtilities.encodeAttributeValueJSON(key));
			sb.write("\":\"");
			sb.write(StringUtilities.encodeAttributeValueJSON(value));
			sb.write("\"}");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes "name":[ as a member; the matching close is addCollectionCloseTag.
	 */
	private void addCollectionOpenTag(String tagname, Writer sb, boolean first) {
		try {
			if (!first){
				sb.write(',');
			}
			sb.write("\n\"");
			sb.write(tagname);
			sb.write("\":[");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Puts a comma and a newline before "[" when not first.
	 */
	private void addCollectionOpenChar(Writer sb, boolean first) {
		try {

			StringBuilder s = new StringBuilder();
			if (!first){
				s.append(",\n");
			}			
			s.append("[");
			String code = s.toString();
			sb.write(code);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * The tagname argument is not written; the output is always "\n]".
	 */
	private void addCollectionCloseChar(String tagname, Writer sb) {
		try {
			StringBuilder s = new StringBuilder();
			s.append("\n]");
			String code = s.toString();
			sb.write(code);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Same output as addCollectionCloseChar; the name is not part of JSON array syntax.
	 */
	private void addCollectionCloseTag(String tagname, Writer sb) {
		try {
			StringBuilder s = new StringBuilder();
			s.append("\n]");
			String code = s.toString();
			sb.write(code);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes a JSON array with one object per String[]; for an empty list the result is "[]"
	 * because the newline before "]" is added only when elements exist.
	 */
	public static void addListOfObjectsInArrays(List<String[]> list, Writer sb, boolean first) {
		try {
			StringBuilder s = new StringBuilder();
			if (!first){
				s.append(',');
			}
			
			s.append("[");
			String code = s.toString();
			sb.write(code);
			boolean mfirst = true;
			for (String[] obj: list){
				addObjectInArray(obj, sb, mfirst);
				mfirst = false;
			}
			if (list.size() > 0){
				s = new StringBuilder();
				s.append("\n");
				code = s.toString();
				sb.write(code);
			}
			s = new StringBuilder();
			s.append("]");
			code = s.toString();
			sb.write(code);
		} catch (IOException e) {
			Logger.error(e);
		}
	}


	/**
	 * Even indexes are names (escaped) and odd indexes are values written raw, so values must
	 * already be JSON literals. For {"a","1","b","\"x\""} the output is {\n"a":1,\n"b":"x"\n};
	 * with a length of 3 the loop stops after i=0, since 2 < 2 fails, and the last element is
	 * ignored.
	 */
	public static void addObjectInArray(String[] pairs, Writer sb, boolean first) {
		try {
			if (!first){
				sb.write(',');
			}			
			sb.write("{");
			for (int i=0; i< pairs.length-1; i=i+2){
				if (i > 0){
					sb.write(',');
				}
				sb.write("\n\"");
				String name = StringUtilities.encodeAttributeValueJSON(pairs[i]);
				String value = pairs[i+1];
				
				sb.write(name);
				sb.write("\":");
				sb.write(value);
			}
			sb.write("\n}");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes the value in quotes.
	 */
	private void addElement(String tagname, String value, Writer sb, boolean first) {
		addElement(tagname, value, sb, first, false);
	}

	/**
	 * Produces the same text as addAttribute; the value is written as given, so callers escape it
	 * first.
	 */
	private void addElement(String tagname, String value, Writer sb, boolean first, boolean numOrbool) {
		try {
			if (!first){
				sb.write(',');
			}
			sb.write("\n\"");
			sb.write(tagname);
			if (!numOrbool) {
				sb.write("\":\"");
				sb.write(value);
				sb.write("\"");
			}
			else {
				sb.write("\":");
				sb.write(value);
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private void addArrayOfStrings(String tagname, List<String> list, Writer sb, boolean first) {
		addArrayOfStrings(tagname, list, sb, first, false);
	}

	/**
	 * With an empty list nothing is written unless includeEmptyArray is set, in which case
	 * "name":[] appears; each value is put between quotes as given.
	 */
	private void addArrayOfStrings(String tagname, List<String> list, Writer sb, boolean first, boolean includeEmptyArray) {
		
		try {
			if (list.size() > 0 || includeEmptyArray){
			if (!first){
				sb.write(',');
			}
			sb.write("\n\"");
			sb.write(tagname);
			boolean lfirst = true;
			sb.write("\":[");
			for (String value: list){
				if (!lfirst){
					sb.write(",");
				}
				else {
					lfirst = false;
				}
			
				sb.write("\"");
				sb.write(value);
				sb.write("\"");
			}
			sb.write("]");
			
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * One brace per opened object; callers must pair opens and closes themselves.
	 */
	private void addCloseChar(Writer sb) {
		try {
			sb.write(CLOSE_CHAR);
		} catch (IOException e) {
			Logger.error(e);
		}
	}
	
	private void addCloseSlashChar(Writer sb) {
		try {
			sb.write(SLASH_CLOSE_CHAR);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Two passes keep all attribute members ahead of element members: the first writes attributes
	 * inline, the second sends the rest to processProperty.
	 */
	private boolean processProperties(Object object, Writer sb, ClassDescription cd, List properties,
			boolean processExternals, Collection excludeProps_Collections, boolean first) {
		
		Iterator<ClassDescription.PropertyDescription> it = properties.iterator();
		while (it.hasNext()) {
			ClassDescription.PropertyDescription pd = it.next();
			if (!pd.isAttribute()
					|| (excludeProps_Collections != null &&excludeProps_Collections.contains(pd.xmlName))
					|| (pd.isLoggingProp && !includeLoggingProps)
					|| (!includeID && "id".equalsIgnoreCase(pd.xmlName)) 
					|| (pd.isExternalProperty && !processExternals)) {
				continue;
			}
			// A null value is left out entirely rather than written as null.
			String value = getProperty(object, pd);
			if (value == null) {
				continue;
			}
			// The comparison ignores case, so a value of "FALSE" with a default of "false" is
			// omitted.
			if (skipDefaults && value.equalsIgnoreCase(pd.defaultValue)) {
				continue;
			}
			// Escaped before writing, and left unquoted when the property is boolean or numeric.
			value = StringUtilities.encodeAttributeValueJSON(value);
			addAttribute(pd.xmlName, value, sb, first, pd.isBoolean || pd.isNumeric);
			first = false;
		}
		it = properties.iterator();
		while (it.hasNext()) {
			ClassDescription.PropertyDescription pd = it.next();
			if (pd.isAttribute()) {
				continue;
			}
			first = processProperty(object, pd, sb, processExternals, excludeProps_Collections, first);
		}
		
		// For a table or index, the object's own tablespace name is added to the list returned by
		// the getter if it is absent; the array is written even when empty, but only when the
		// getter returns a list.
		if (object instanceof ContainerObject){ // array of existing tablespaces, including the object's own tablespace
			List<String> list = ((ContainerObject)object).getExistingTablespaces();
			if (list != null){
				TableSpaceOracle tblsp = null; 
				if (object instanceof Table) {
					tblsp = ((Table) object).getTableSpace();
				}
				else if (object instanceof Index) {
					tblsp = ((Index) object).getTableSpace();
				}
				if (tblsp != null) {
					if (!list.contains(tblsp.getName())) {
						list.add(tblsp.getName());
					}
				}
			}
			if (list != null) {
				addArrayOfStrings("existingTablespaces", list, sb, first, true);
				first = false;
			}
		}
		
		// A view lists its used tables and views only when the list is non-empty.
		if (object instanceof TableView) {
			List<String> list = ((TableView) object).getUsedTablesAndViewsList();
			if (list != null && list.size() > 0) {
				addArrayOfStrings("usedTablesAndViews", list, sb, first);
				first = false;
			}
		}
		else if (object instanceof Table) {
			if (excludeProps_Collections == null
					|| !excludeProps_Collections.contains("partitioned")) { 
				addAttribute("partitioned", String.valueOf(((Table) object).isPartitioned()), sb, first, true);
				first = false;
			}
			if (((Table) object).isMaterializedQueryTable()){
				List<String> list = ((Table) object).getUsedTablesAndViewsList();
				if (list != null && list.size() > 0) {
					addArrayOfStrings("usedTablesAndViews", list, sb, first);
					first = false;
				}
			}
		}
		return first;
	}

	/**
	 * True for the keys in refContained, that is segment, rollbackSegment and lobStorage.
	 */
	public static boolean isJSONNested(ClassDescription.PropertyDescription pd) {
		return refContained.get(pd.name) != null; 
	}	
	
	/**
	 * Writes one element-style property and returns the updated member flag; attribute properties
	 * return unchanged because processProperties writes them in its first pass.
	 */
	private boolean processProperty(Object object, ClassDescription.PropertyDescription pd, Writer sb,
			boolean processExternals, Collection excludeProps_Collections, boolean first) {
		if (pd.isAttribute()
				|| (pd.isLoggingProp && !includeLoggingProps)
				|| (!includeID && "id".equalsIgnoreCase(pd.xmlName)) 
				|| (pd.isExternalProperty && !processExternals)) {
			return first;
		}
		
		boolean isnested = isJSONNested(pd);
		boolean isnameAsID =   nameAsID.get(pd.name) != null;

		// The type flags are checked in this order, so a property marked both as a rectangle and
		// as a map is written as bounds.
		if (pd.isRectangle) {
			Object obj = getObjectForProperty(object, pd);
			if (obj != null && obj instanceof Rectangle) {
				appendBounds(sb, pd.xmlName, (Rectangle) obj, first);
				first = false;
			}
		} else if (pd.isPropertyMap) {
			first = processPropertyAsPropertyMap(object, sb, pd, first);
		} else if (pd.isMap) {
			first = processMapProperty(object, sb, pd, first);
		} else if (pd.isSimpleClass() || pd.isStringClass()
		           || (pd.isReferred() && !isnested) ) {
			String value =  getProperty(object, pd, isnameAsID);
			if (value != null) {
				if (!this.skipDefaults || !value.equalsIgnoreCase(pd.defaultValue)  ) {
					
					  // jsonDataGuide is always written in quotes, even when empty; other values
					  // are quoted unless boolean or numeric.
					  if (!"jsonDataGuide".equalsIgnoreCase(pd.xmlName)){
						  value = StringUtilities.encodeAttributeValueJSON(value);
						  if (!pd.isAttribute()) {
						  addElement(pd.xmlName, value, sb, first, pd.isBoolean || pd.isNumeric);
						  first = false;
						  }
					  }
					  else {
						  value = StringUtilities.encodeAttributeValueJSON(value);
						  if (!value.isEmpty()) {
						  addElement(pd.xmlName, value, sb, first, false);
						  }
						  else {
							  addElement(pd.xmlName,"", sb, first, false);
						  }
						  first = false;
					  }
				}
			}
		} else {
			// A nested object is written by its own class's transformer with inBrackets false,
			// giving "xmlName":{...} inside the current object; pd.skipClassName decides whether
			// it gets a class member.
			Object nested = getObjectForProperty(object, pd);
			if (nested != null) {
				MDTransformationManager.TrObjects tr = getTransformationManager().getTransformersFor(
						nested.getClass());
				if (tr != null
						&& tr.getFromObjectToJsonStreamTransformer() != null
						&& tr.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
					JSONObjToStreamTransformer xmltr = (JSONObjToStreamTransformer) tr
							.getFromObjectToJsonStreamTransformer();
					boolean skipDefaults = xmltr.isSkipDefaults();
					try {
						xmltr.setSkipDefaults(this.isSkipDefaults());
						xmltr.transformFromObject(nested, pd.xmlName, sb, processExternals, pd.skipClassName,
								excludeProps_Collections, first, false);
					} finally {
						xmltr.setSkipDefaults(skipDefaults);
					}
					// If no JSON transformer is registered for the nested class, nothing is
					// written and the flag stays unchanged.
					first = false;
				}
			}
		}
		
		return first;
	}

	
	
	/**
	 * Writes "xmlName":{...} holding the map's non-null String entries, escaped; a null or
	 * non-PropertyMap value writes nothing.
	 */
	private boolean processPropertyAsPropertyMap(Object object, Writer sb, ClassDescription.PropertyDescription pd, boolean first) {
		boolean res = first;
		if (pd.isPropertyMap) {
			Object obj = getObjectForProperty(object, pd);
			if (obj != null && obj instanceof PropertyMap) {
				boolean cfirst = true;
				PropertyMap pm = (PropertyMap) obj;
				addObjectName(pd.xmlName, sb, first);
				
				boolean pmadded = false;
				Iterator it = pm.getPropertyNames();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = pm.getProperty(key);
					if (value == null) {
						continue;
					}
					if (key == null) {
						continue;
					}
					if (value instanceof String && key instanceof String) {
						String k = StringUtilities.encodeAttributeValueJSON(key);
						String v = StringUtilities.encodeAttributeValueJSON(value);
						addElement(k, v, sb, cfirst);
						cfirst = false;
					}
				}
				addCloseChar(sb);
			}
		}
		return res;
	}
	
	/**
	 * Writes the map as "xmlName":{...}; only entries whose key and value are both non-null Strings
	 * are written, escaped.
	 */
	private boolean processMapProperty(Object object, Writer sb, ClassDescription.PropertyDescription pd,
			boolean first) {
		// Returns false once the member is written; a null or non-Map value writes nothing and
		// returns the incoming flag. An empty map gives "name":{}.
		boolean res = first;
		Object obj = getObjectForProperty(object, pd);
		if (obj instanceof Map) {
			boolean cmfirst = true;
			addObjectName(pd.xmlName, sb, first);
			res = false;
			Map map = (Map) obj;
			if (map.entrySet().size() > 0) {
				boolean mfirst = true;
				Iterator itm = map.entrySet().iterator();
				while (itm.hasNext()) {
					Map.Entry entry = (Map.Entry) itm.next();
					Object value = entry.getValue();
					Object key = entry.getKey();
					if (value != null && key != null) {
						if (value instanceof String && key instanceof String) {
							String k = StringUtilities.encodeAttributeValueJSON((String)key);
							String v = StringUtilities.encodeAttributeValueJSON((String)value);
							addAttribute(k, v, sb, mfirst);
							mfirst = false;
						}
					}
				}
			}
			addCloseChar(sb);
		}
		return res;
	}

	/**
	 * For a class marked as a property map, writes "propertyMap":[{"k":"v"},...], opening the
	 * array only at the first key so a map with no keys writes nothing. Keys a to "1" and b to
	 * null give ,\n"propertyMap":[\n{"a":"1"},\n{"b":""}\n] when not first.
	 */
	private boolean processClassPropertyMap(Object object, Writer sb, ClassDescription cd,
			boolean first) {
		boolean res = first;
		if (cd.isPropertyMap && object instanceof PropertyMap) {
			boolean cfirst = true;
			PropertyMap pmap = (PropertyMap) object;
			Iterator it = pmap.getPropertyNames();
			boolean pmadded = false;
			while (it.hasNext()) {
				String key = (String) it.next();
				if (skipProperty(key)) {
					continue;
				}
				String value = pmap.getProperty(key);
				// A null value becomes an empty string instead of dropping the key.
				if (value == null) {
					value = "";
				}
				if (!pmadded) {
					addCollectionOpenTag("propertyMap", sb, res);
					res = false;
					pmadded = true;
				}
				addKeyValueObject(key, value, sb, cfirst);
				cfirst = false;
			}
			if (pmadded) {
				addCollectionCloseTag("propertyMap", sb);
			}
		}
		return res;
	}

	/**
	 * Returns false for every name, so every key is written.
	 */
	private boolean skipProperty(String name) {
		return false;
	}

	/**
	 * For each collection in description order: skip it if excluded by name, write the properties
	 * tied to come before it, write the collection, then write the properties tied to come after
	 * it. Properties flagged to follow all collections are written last.
	 */
	private void processCollections(Object object, Writer sb, ClassDescription cd,
			boolean processExternals, boolean skipClassName,
			List collectionDependent, List afterCollections, Collection excludeProps_Collections, boolean first) {
		Iterator<ClassDescription.CollectionDescription> it = cd.getCollectionsList().iterator();
		while (it.hasNext()) {
			ClassDescription.CollectionDescription cold = it.next();

			if (excludeProps_Collections != null
					&& excludeProps_Collections.contains(cold.name)) {
				continue;
			}

			processBeforeCollection(object, sb, cold, collectionDependent, processExternals, excludeProps_Collections);
			if (!cold.isExternalCollection || processExternals) {

				// The raw collection is converted with getObjectList; a result that is not a
				// Collection is ignored.
				Object sourceCol = getCollection(object, cold);
				Object col = getObjectList(sourceCol, cold);
				if (col != null) {
					// Empty collections are written as [] unless skipDefaults is on.
					if (col instanceof Collection && (!skipDefaults || ((Collection) col).size() > 0) ) {
						if (cold.itemIsRef) {
							processCollectionWithRefs(object, (Collection) col, sb, cold, processExternals, first);
						}
						else {
							processCollectionWithContained((Collection) col, sb, cold, processExternals, skipClassName, excludeProps_Collections, first);
						first = false;
						}
					} 
				}
			}
			processAfterCollection(object, sb, cold, collectionDependent, processExternals, excludeProps_Collections);
		}
		Iterator itp = afterCollections.iterator();
		while (itp.hasNext()) {
			ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) itp.next();
			if (pd.isExternalProperty && !processExternals) {
				continue;
			}
			// Passes false, so each of these properties gets a leading comma.
			processProperty(object, pd, sb, processExternals, excludeProps_Collections, false);
		}
	}

	private void processBeforeCollection(Object container, Writer sb,
			ClassDescription.CollectionDescription cold, List props, boolean processExternals, Collection excludeProps) {
		Iterator it = props.iterator();
		while (it.hasNext()) {
			ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
			// Matched by exact collection name; the property is written with a leading comma
			// before the collection's output.
			if (pd.beforeCollection != null && cold.name != null && cold.name.equals(pd.beforeCollection)) {
				processProperty(container, pd , sb, processExternals, excludeProps, false);
			}
		}
	}

	private void processAfterCollection(Object container, Writer sb,
			ClassDescription.CollectionDescription cold, List props, boolean processExternals, Collection excludeProps) {
		Iterator it = props.iterator();
		while (it.hasNext()) {
			ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription) it.next();
			if (pd.afterCollection != null && cold.name != null && cold.name.equals(pd.afterCollection)) {
				processProperty(container, pd , sb, processExternals, excludeProps,false);
			}
		}
	}

	/**
	 * Writes items as IDs rather than nested objects: either "xmlName":["id1","id2"], or when
	 * listOfRefs is set a single member refsXMLName with space-separated IDs, e.g. IDs A and B
	 * give "refs":"A B".
	 */
	private void processCollectionWithRefs(Object object, Collection col, Writer sb,
			ClassDescription.CollectionDescription cold, boolean processExternals, boolean colfirst) {
		
		if (cold.isExternalCollection && !processExternals) {
			return;
		}

		Iterator itc;
		Object item;

		boolean cfirst = true;
			if (!cold.listOfRefs) {
				addCollectionOpenTag(cold.xmlName, sb, colfirst);
			itc = col.iterator();
			while (itc.hasNext()) {
				item = itc.next();
				if (item == null) {
					continue;
				}
				String id = null;
				// IDs come from ModelIDObject.getObjectID, or else from the container object when
				// it can translate items; items with no ID are skipped.
				if (item instanceof ModelIDObject) {
					id = ((ModelIDObject) item).getObjectID();
				} else if (object instanceof ID_ObjectPropertyTranslator){
					id = ((ID_ObjectPropertyTranslator)object).translateObjectToID(	null, item);
				} else {
					int k = 0;
					k++;
				}
				if (id == null) {
					continue;
				}
				try {
					if (!cfirst) {
						sb.write(',');
					}
					sb.write("\n\"");
					sb.write(id);
					sb.write("\"");
				} catch (IOException e) {
					Logger.error(e);
				}
				cfirst = false;
			}
				addCollectionCloseTag(cold.xmlName, sb);
			} else {
				StringBuffer sbi = new StringBuffer();
				boolean first = true;
				itc = col.iterator();
				while (itc.hasNext()) {
					item = itc.next();
					String id = null;
					if (item instanceof ModelIDObject) {
						id = ((ModelIDObject) item).getObjectID();
					}  else if (object instanceof ID_ObjectPropertyTranslator){
						id = ((ID_ObjectPropertyTranslator)object).translateObjectToID(	null, item);
					} else {
						int k = 0;
						k++;
					}
					if (id == null) {
						continue;
					}
					if (first) {
						sbi.append(id);
						first = false;
					} else {
						sbi.append(' ').append(id);
					}
				}
				String idrefs = sbi.toString();
			// The three-argument addAttribute always writes a leading comma.
			addAttribute(cold.refsXMLName, idrefs, sb);
			}
		}

	/**
	 * Writes "xmlName":[{...},...], each item written by its class's transformer with inBrackets
	 * true; itemXmlName is passed only as the name to return.
	 */
	private void processCollectionWithContained(Collection col, Writer sb, ClassDescription.CollectionDescription cold,
			boolean processExternals, boolean skipClassName, Collection excludeProps_Collections, boolean colfirst) {
		if (cold.isExternalCollection && !processExternals) {
			return;
		}
		addCollectionOpenTag(cold.xmlName, sb, colfirst);
		Iterator itc;
		Object item;
		if (cold.itemClassName != null && !"".equals(cold.itemClassName)) {
		}
		if (cold.isEngPropertyHolderItem) {
		}

		boolean cfirst = true;
		boolean first = true;
		boolean mapItem = cold.isMapItem;
		MDTransformationManager.TrObjects tr = null;
		Class currentClass = null;
		if (!mapItem) {
			itc = col.iterator();
			while (itc.hasNext()) {
				item = itc.next();

				// With "skipFKIndex" excluded, indexes in the states "Foreign Key", "Plain Index"
				// or "Unique Plain Index" are omitted.
				if (item instanceof Index && excludeProps_Collections != null
						&& excludeProps_Collections.contains("skipFKIndex")) {
					Index ind = (Index) item;
					if ("Foreign Key".equalsIgnoreCase(ind.getIndexState())
							|| "Plain Index".equalsIgnoreCase(ind.getIndexState())
							|| "Unique Plain Index".equalsIgnoreCase(ind.getIndexState())) {
						continue;
					}
				}
				// Seeing one Map item switches to map mode, which after this loop writes every Map
				// item in the collection as an object of its string entries.
				if (item instanceof Map) {
					mapItem = true;
				} else {
					// look up the transformer again only when the item class changes
					if (first || (currentClass != null
							&& !item.getClass().equals(currentClass))) {
						tr = getTransformationManager().getTransformersFor(
								item.getClass());
						first = false;
						currentClass = item.getClass();
					}
					String name1 = null;

					if (tr != null
							&& tr.getFromObjectToJsonStreamTransformer() != null
							&& tr.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
						JSONObjToStreamTransformer xmltr = (JSONObjToStreamTransformer) tr
								.getFromObjectToJsonStreamTransformer();
						boolean skipDefaults = xmltr.isSkipDefaults();
						try {
							xmltr.setSkipDefaults(this.isSkipDefaults());
							name1 = xmltr.transformFromObject(item,
									cold.itemXmlName, sb, processExternals,
									skipClassName, excludeProps_Collections,
									cfirst);
						} finally {
							xmltr.setSkipDefaults(skipDefaults);
						}
						// cfirst changes only when a transformer was found, so items with no
						// transformer produce no stray comma.
						cfirst = false;

					}
				}
			}
		}
		if (mapItem) {
			itc = col.iterator();
			boolean cmfirst = true;
			while (itc.hasNext()) {
				item = itc.next();
				if (item instanceof Map) {
					addOpenObjectChar(sb, cmfirst);
					cmfirst = false;
					mapItem = true;
					Map map = (Map) item;
					if (map.entrySet().size() > 0) {
						boolean mfirst = true;
						Iterator itm = map.entrySet().iterator();
						while (itm.hasNext()) {
							Map.Entry entry = (Map.Entry) itm.next();
							Object value = entry.getValue();
							Object key = entry.getKey();
							if (value != null && key != null) {
								// Only entries with both key and value as non-null Strings are
								// written, escaped.
								if (value instanceof String && key instanceof String) {
									String k = StringUtilities.encodeAttributeValueJSON(key.toString());
									String v = StringUtilities.encodeAttributeValueJSON(value.toString());
									addAttribute(k, v, sb, mfirst);
									mfirst = false;
								}
							}
						}
						addCloseChar(sb);
					}
				}
			}
		}
		addCollectionCloseTag(cold.xmlName, sb);
	}

	/**
	 * Writes "name":{"x":..,"y":..,"width":..,"height":..} with quoted values;
	 * Rectangle(10,20,100,50) gives
	 * "bounds":{\n"x":"10",\n"y":"20",\n"width":"100",\n"height":"50"}.
	 */
	private void appendBounds(Writer sb, String elemName,
			java.awt.Rectangle bounds, boolean first) {
		addObjectName(elemName, sb, first);
		addAttribute("x", String.valueOf(bounds.x), sb, true);
		addAttribute("y", String.valueOf(bounds.y), sb);
		addAttribute("width", String.valueOf(bounds.width), sb);
		addAttribute("height", String.valueOf(bounds.height), sb);
		addCloseChar(sb);
	}

	/**
	 * Returns an empty string; JSON is produced only through the Writer-based methods.
	 */
	@Override
	public String transformFromObjectToString(Object object, List excludeProps) {
		return "";
	}

	public boolean isSkipDefaults() {
		return skipDefaults;
	}

	/**
	 * Other instances call this to lend their setting for one nested write and then put the old
	 * value back.
	 */
	public void setSkipDefaults(boolean skipDefaults) {
		this.skipDefaults = skipDefaults;
	}
	
	/**
	 * "sourceObjSchema" on a container is quoted only when its schema object has a quoted name
	 * equal to the value (ignoring case); names listed in namesWithQuotes are quoted when the
	 * model object itself has a quoted name. For example EMP becomes "EMP" with the quotes added.
	 */
	@Override
	public String getQuotedNameProperty(Object object, ClassDescription.PropertyDescription pd, String value) {
		if ("sourceObjSchema".equalsIgnoreCase(pd.name) && object instanceof ContainerObject){
			SchemaObject so = ((ContainerObject)object).getSchemaObject();
			if (so != null && so.getNameHasQuotes() && so.getName().equalsIgnoreCase(value)){
				return "\"" + value + "\"";
			}
		}
		else if (object instanceof ModelObject && ((ModelObject)object).getNameHasQuotes() && namesWithQuotes.containsKey(pd.name) ){
			return "\"" +value + "\"";
		}
		return value;
	}
}
