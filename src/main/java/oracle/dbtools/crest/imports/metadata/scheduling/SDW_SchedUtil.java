/*
 * Provides static entry points that turn scheduler object type strings into model objects and then
 * into DDL or JSON text. getNewObjectDDL builds an object from a JSON document.
 * getExistingObjectDDL loads one from the database through DBMExtractionHandlerScheduling, and
 * getCompareObjectDDL pairs both in a compare object and emits change DDL. addObjectDetails writes
 * an object's JSON, or chain data for the chain pseudo types, to a writer. isSupportedType matches
 * case-insensitively, but createObject and createObjectCompare match exact lowercase strings.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import jakarta.json.JsonObject;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.crest.exports.ddl.scheduling.SchedulerDDLMaker;
import oracle.dbtools.crest.exports.ddl.scheduling.SchedulingSchemaDDL;
import oracle.dbtools.crest.exports.ddl.scheduling.compare.SchedulerCDDLMaker;
import oracle.dbtools.crest.model.scheduling.JSONToPropertiesObject;
import oracle.dbtools.crest.model.scheduling.SchedulerChain;
import oracle.dbtools.crest.model.scheduling.SchedulerFileWatcher;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerJobClass;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerSchedule;
import oracle.dbtools.crest.model.scheduling.SchedulerWindow;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerJobCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerProgramCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerWindowGroupCompare;

public class SDW_SchedUtil {
	/**
	 * These pseudo types are not model objects. CHAIN_ALL_JSON and CHAIN_RULES are served only by
	 * addObjectDetails, and SCHEMA_DDL only by getExistingObjectDDL.
	 */
	public static String CHAIN_ALL_JSON = "chain_all_json";
	public static String CHAIN_RULES = "chain_rules";
	public static String SCHEMA_DDL = "schema_ddl";
	public static String SCHEDULER_CHAIN = "scheduler_chain";
	public SDW_SchedUtil() {
	}
	/**
	 * Matching ignores case, and a null type returns false. For example, "SCHEDULER_JOB" passes
	 * here.
	 */
	public static boolean isSupportedType(String type){
		if( type != null && (
				"scheduler_job".equalsIgnoreCase(type)||
				"scheduler_program".equalsIgnoreCase(type)||
				"scheduler_schedule".equalsIgnoreCase(type)||
				"scheduler_file_watcher".equalsIgnoreCase(type)||
				"scheduler_window".equalsIgnoreCase(type)||
				"scheduler_job_class".equalsIgnoreCase(type)||
				"scheduler_window_group".equalsIgnoreCase(type)||
				CHAIN_ALL_JSON.equalsIgnoreCase(type)||
				CHAIN_RULES.equalsIgnoreCase(type)||
				SCHEMA_DDL.equalsIgnoreCase(type)||
				SCHEDULER_CHAIN.equalsIgnoreCase(type)
				)
		){
			return true;
		}
		return false;
	}

	/**
	 * The object is populated from the JSON document and passed as a one-element list, because the
	 * DDL maker works on lists.
	 */
	public static String getNewObjectDDL(Connection conn, String objectType, JsonObject jdoc){
		SchedulerObject obj = createObject(objectType);
		JSONToPropertiesObject tr = new JSONToPropertiesObject();
		tr.processProperties(obj, jdoc);
		List<SchedulerObject> objects = new ArrayList<>();
		objects.add(obj);
		SchedulerDDLMaker ddlm = new SchedulerDDLMaker();
		ddlm.generateDDLContent(objects);
		return ddlm.getContent();
	}

	/**
	 * Matching is exact and case-sensitive. "SCHEDULER_JOB", the pseudo types chain_all_json,
	 * chain_rules and schema_ddl, and unknown strings all return null.
	 */
	static SchedulerObject createObject(String type) {
		SchedulerObject obj = null;
		if( type.equals("scheduler_job")) {
			return new SchedulerJob();
		}
		if( type.equals("scheduler_program")) {
			return new SchedulerProgram();
		}
		if( type.equals("scheduler_schedule")) {
			return new SchedulerSchedule();
		}
		if( type.equals("scheduler_file_watcher")) {
			return new SchedulerFileWatcher();
		}
		if( type.equals("scheduler_window")) {
			return new SchedulerWindow();
		}
		if( type.equals("scheduler_job_class")) {
			return new SchedulerJobClass();
		}
		if( type.equals("scheduler_window_group")) {
			return new SchedulerWindowGroup();
		}
		if( type.equals(SCHEDULER_CHAIN)) {
			return new SchedulerChain();
		}
		
		return obj;
	}

	/**
	 * Types without a specialised compare class share SchedulerObjectCompare. scheduler_chain is
	 * not listed, so it returns null here although createObject accepts it.
	 */
	static SchedulerObjectCompare createObjectCompare(String type, SchedulerObject source, SchedulerObject target) {
		SchedulerObjectCompare obj = null;
		if( type.equals("scheduler_job")) {
			return new SchedulerJobCompare(source, target);
		}
		if( type.equals("scheduler_program")) {
			return new SchedulerProgramCompare(source, target);
		}
		if( type.equals("scheduler_schedule")) {
			return new SchedulerObjectCompare(source, target);
		}
		if( type.equals("scheduler_file_watcher")) {
			return new SchedulerObjectCompare(source, target);
		}
		if( type.equals("scheduler_window")) {
			return new SchedulerObjectCompare(source, target);
		}
		if( type.equals("scheduler_window_group")) {
			return new SchedulerWindowGroupCompare(source, target);
		}
		if( type.equals("scheduler_job_class")) {
			return new SchedulerObjectCompare(source, target);
		}
		return obj;
	}
	public static String getExistingObjectDDL(Connection conn, String type, String schema, 
			String name, Logger log){
		// Schema DDL is produced directly for the schema before any handler is built; the name and
		// log arguments are not used on this path.
		if( SCHEMA_DDL.equals(type)){
			return SchedulingSchemaDDL.getSchemaDDL(conn, schema);
		}
		DBMExtractionHandlerScheduling handler = new DBMExtractionHandlerScheduling(conn);
		// The object comes from the database lookup, and the result is wrapped in a one-element
		// list for the DDL maker.
		SchedulerObject job = handler.getSchedulerObject(conn, type, schema, name);
		List<SchedulerObject> objects = new ArrayList<>();
		objects.add(job);
		SchedulerDDLMaker ddlc = new SchedulerDDLMaker();
		ddlc.generateDDLContent(objects);
		return ddlc.getContent();
	}
	
	public static String getCompareObjectDDL(Connection conn, String objectType, JsonObject jdoc, String schemaName, String objectName) {
		SchedulerObject source = createObject(objectType);
		JSONToPropertiesObject tr = new JSONToPropertiesObject();
		tr.processProperties(source, jdoc);

		DBMExtractionHandlerScheduling handler = new DBMExtractionHandlerScheduling(conn);
		SchedulerObject job = handler.getSchedulerObject(conn, objectType, schemaName, objectName);
		// The source is the state described by the JSON document and the target is the object
		// currently in the database, so the generated DDL expresses the change from one to the
		// other.
		SchedulerObjectCompare comp = createObjectCompare(objectType, source, job);
		List<SchedulerObjectCompare> objects = new ArrayList<>();
		objects.add(comp);
		SchedulerCDDLMaker ddlc = new SchedulerCDDLMaker();
		ddlc.generateDDLContent(objects);
		return ddlc.getContent();
	}

	public static boolean addObjectDetails(Connection conn, PrintWriter wr, String type, String schema, String name, Logger log) {
		// Type, schema and name must all be non-empty, otherwise nothing is written and false is
		// returned.
		if(schema != null && !schema.isEmpty() && name != null && !name.isEmpty() && type != null && !type.isEmpty()){
			DBMExtractionHandlerScheduling handler = new DBMExtractionHandlerScheduling(conn);
			// The two chain pseudo types are answered by MOHSchedulerChainAll and matched ignoring
			// case, unlike the general lookup below.
			if( CHAIN_ALL_JSON.equalsIgnoreCase(type)){
				MOHSchedulerChainAll moh = new MOHSchedulerChainAll(handler);
				wr.print(moh.getChainAllJSON(conn, schema, name));
				return true;
			}
			if( CHAIN_RULES.equalsIgnoreCase(type)){
				MOHSchedulerChainAll moh = new MOHSchedulerChainAll(handler);
				wr.print(moh.getChainValidationRules(conn, schema, name));
				return true;
			}
			// Any other type is looked up through the handler. A found object is written as JSON
			// and returns true; a missing one returns false.
			SchedulerObject job = handler.getSchedulerObject(conn, type, schema, name);
			if( job != null){
				wr.print(job.toJSONString(true));
				return true;
			}
		}
		return false;
	}
	
	
	public static void main(String[] args)  {
	}

}
