/*
 * Writes relational Table model objects as JSON text to a Writer, either as a bare array or as an
 * array wrapped in an object under a given key. Both entry points fetch the object-to-JSON stream
 * transformer registered for Table. They then hand it each table in iteration order, together with
 * a skip list made from the transformer's own properties to skip plus the static set below. When a
 * bracket write fails with an IOException, the error is logged and the method carries on rather
 * than throwing.
 */
package oracle.dbtools.jdv.dbimport;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.metadata.JSONObjToStreamTransformer;
import oracle.dbtools.crest.model.metadata.MDTransformationManager;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.util.logging.Logger;

public class Transform { 
	// Properties left out of the generated JSON
	static Collection<String> exclude = new HashSet<String>();
	/**
	 * Also placed in the exclude set by the static block, so physical properties are skipped along
	 * with the names that follow.
	 */
	static String PHYS_PROPS = "physicalProperties";
	
	static {

		exclude.add(PHYS_PROPS);
		exclude.add("class");
		exclude.add("sourceObjSchema");
		exclude.add("sourceObjName");
		exclude.add("commentInRDBMS");
		
		exclude.add("allowTypeSubstitution");
		exclude.add("typeID");
		exclude.add("dwhType");
		exclude.add("abbreviation");
		exclude.add("oidIsPK");
		exclude.add("spatialTable");
		exclude.add("userDefinedOid");
		exclude.add("onPrebuiltTable");
		exclude.add("tableSpace");
		exclude.add("logging");
		exclude.add("organization");
		exclude.add("oracleLogTable");
		exclude.add("rowArchival");
		exclude.add("partitioned");
		exclude.add("impliedFKeys");
		exclude.add("materializedQueryTable");
		exclude.add("partitioned");
		exclude.add("formulaDesc");
		exclude.add("sourceType");
		exclude.add("allowSubtypeSubstitution");
		exclude.add("use");
		exclude.add("reference");
		exclude.add("restrictedTypeSubstitution");
		exclude.add("defaultValue");
		exclude.add("defaultOnNull");
		exclude.add("computed");
		exclude.add("maskingType");
		exclude.add("previousColumn");
		exclude.add("autoIncrementColumn");
		exclude.add("identityColumn");
		exclude.add("autoIncrementMinValue");
		exclude.add("autoIncrementMaxValue");
		exclude.add("nncDeferrable");
		exclude.add("nncInitiallyImediate");
		exclude.add("nncEnable");
		exclude.add("nncValidate");
		exclude.add("checkDeferrable");
		exclude.add("checkInitiallyImediate");
		exclude.add("checkEnable");
		exclude.add("listOfRanges");
		exclude.add("checkValidate");
		exclude.add("jsonColumn");
		exclude.add("jsonDataGuide");
		exclude.add("nestedColumns");
		exclude.add("constraintName");
		exclude.add("notNullConstraintName");	
		exclude.add("fkElement");
		exclude.add("oidKey");
		exclude.add("dimensionsNumber");
		exclude.add("geodetic");
		exclude.add("indexExpression");
		exclude.add("isSurrogateKey");
		exclude.add("constraintDeferrable");
		exclude.add("constraintInitiallyImediate");
		exclude.add("constraintEnable");
		exclude.add("constraintRely");
		exclude.add("constraintValidate");
		exclude.add("bitmapIndex");
		exclude.add("proxyProperties");
		exclude.add("indexType");
		exclude.add("indexDomainParameters");
		exclude.add("containerLongName");
		exclude.add("deleteRule");
		exclude.add("transferable");
		exclude.add("rely");
		exclude.add("skipFKIndex");
		exclude.add("validTimeDimensions");
		exclude.add("spatialDefinitions");
	}
	
	
	/**
	 * Asks the singleton XMLTransformationManager for the transformer group of the given class and
	 * returns its object-to-JSON-stream transformer only when it is a JSONObjToStreamTransformer;
	 * a missing group, a missing transformer or another transformer type all give null.
	 */
	static JSONObjToStreamTransformer getToJsonTransformer(Class clazz){
		
		
		 MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
		 MDTransformationManager.TrObjects trs = trMan.getTransformersFor(clazz);
		 if (trs!=null && trs.getFromObjectToJsonStreamTransformer()!=null &&
				 trs.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer){
			 return (JSONObjToStreamTransformer)trs.getFromObjectToJsonStreamTransformer();
		 }
		 return null;
		
	}
	
	/**
	 * Builds a new list on each call, with the transformer's own skip names first and then the
	 * entries of the exclude set, so the caller can change the result without touching either
	 * source.
	 */
	static List<String> getExcludeProperties() {
		List<String>res = new ArrayList<String>(JSONObjToStreamTransformer.POPERTIES_TO_SKIP);
		res.addAll(exclude);
		
		return res;
	}
	/**
	 * For propName "tables" and two tables the output is {"tables":[ followed by both tables and
	 * then ]}; an empty list yields {"tables":[]} and the transformer is never called.
	 */
	public static  void transformFromListOfObjects(List<Table> list, String propName, Writer sb, boolean processExternals){
		try {
			sb.write("{\""+propName+"\":[");
		} catch (IOException e) {
			Logger.error(e);
		}
		boolean first = true;

		JSONObjToStreamTransformer trans = getToJsonTransformer(Table.class);
		for (Table tbl: list){
			trans.transformFromObject(tbl,  
					null,  sb, processExternals, true, getExcludeProperties(), first); 
					    
			// Cleared after the first call, so only the first table is passed first = true and
			// every later one gets false.
			first=false;
	    }	
		try {
			// Written even if an earlier write failed, since each write has its own try block.
			sb.write("]}");
		} catch (IOException e) {
			Logger.error(e);
		}
	}		

	/**
	 * Same loop as above but with no enclosing object: an empty collection gives [] and
	 * saveReferences goes in the argument slot that the other method fills with processExternals.
	 */
	public static void transformListOfObjectsToJSON_Array(Collection<Table> list, Writer sb, boolean saveReferences) {
		try {
			sb.write("[");
		} catch (IOException e) {
			Logger.error(e);
		}
		boolean first = true;
		JSONObjToStreamTransformer trans = getToJsonTransformer(Table.class);
		for (Table tbl : list) {
			trans.transformFromObject(tbl, null, sb, saveReferences, true, getExcludeProperties(), first);
			first = false;
		}
		try {
			sb.write("]");
		} catch (IOException e) {
			Logger.error(e);
		}
	}
	
}
