/*
 * Produces the scheduler DDL script for one owner, or for all owners when owner is null. It reads
 * object names from the dictionary views, using the DBA_ prefix when the connection has DBA access
 * and ALL_ otherwise, and wraps each name in a DBObject descriptor. The extraction handler turns
 * these descriptors into SchedulerObjects, which SchedulerDDLMaker renders as the script. The list
 * is assembled in this order: schedules, job-used windows and groups, job classes, file watchers,
 * programs, chains and jobs.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.scheduling.DBMExtractionHandlerScheduling;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public class SchedulingSchemaDDL {
	
	
	public static void main(String[] args) {
	}
	
	/**
	 * Runs the full pipeline with a fresh SchedulerDDLMaker, so each call returns only the DDL for
	 * this extraction.
	 */
	public static String getSchemaDDL(Connection conn, String owner) {
		new DBMExtractionHandlerScheduling(conn);
		List <SchedulerObject> objects = getSchedulerObjects(conn, owner);
		SchedulerDDLMaker ddlc = new SchedulerDDLMaker();
		ddlc.generateDDLContent(objects);
		String res = ddlc.getContent();
		return res;
		
	}

	public static List <SchedulerObject> getSchedulerObjects(Connection conn, String owner) {
		DBMExtractionHandlerScheduling eh = new DBMExtractionHandlerScheduling(conn);
		boolean dba = eh.hasDbaAccess(conn);
		List <DBObject> list = new ArrayList <DBObject>();
		// The view family depends on the privilege check, because the DBA_ views can be read only
		// with DBA access.
		String prefix = (dba) ? "SYS.DBA_" : "SYS.ALL_";
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_SCHEDULES", "SCHEDULE_NAME","SCHEDULER_SCHEDULE"));
		// windows and window groups used by jobs
		list.addAll(getUsedWindowsAndWindowsGroups(conn, owner, dba));
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_JOB_CLASSES", "JOB_CLASS_NAME","SCHEDULER_JOB_CLASS"));
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_FILE_WATCHERS", "FILE_WATCHER_NAME","SCHEDULER_FILE_WATCHER"));
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_PROGRAMS", "PROGRAM_NAME","SCHEDULER_PROGRAM"));
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_CHAINS", "CHAIN_NAME","SCHEDULER_CHAIN"));
		list.addAll(getListOfSchedObjets(conn, owner, prefix + "SCHEDULER_JOBS", "JOB_NAME","SCHEDULER_JOB"));
		List <SchedulerObject> res = eh.generateObjects(conn, list);
		return res;
	}
	
	
	/**
	 * The view and column names are concatenated into the SQL, since identifiers cannot be bind
	 * parameters; only the owner is bound. A null owner drops the WHERE clause. Any exception is
	 * printed, and the rows read before the failure are still returned.
	 */
	public static List <DBObject> getListOfSchedObjets (Connection conn, String owner, String view_name, String name_column, String object_type) {
		String sql = "select " +name_column+ " from "+ view_name +" where owner = ?";
		if (owner == null) {
			sql = "select "+name_column+" from "+view_name;
		}
		List <DBObject> res = new ArrayList <DBObject>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			if (owner != null ) {
				ps.setString(1, owner);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs != null) {
					while (rs.next()){
						String name = rs.getString(1);
						// The owner passed here is the filter argument, so in the unfiltered case
						// the descriptors carry a null owner.
						DBObject dbo = new DBObject(true, name, object_type, owner);
						res.add(dbo);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Selects only the windows and window groups that some job uses as its schedule, with
	 * duplicates removed. Ordering by SCHEDULE_TYPE puts WINDOW rows before WINDOW_GROUP rows,
	 * because WINDOW is a prefix of WINDOW_GROUP and therefore sorts first. Each descriptor takes
	 * its owner from SCHEDULE_OWNER rather than from the filter.
	 */
	public static List <DBObject> getUsedWindowsAndWindowsGroups(Connection conn, String owner, boolean dba){
		String view_name = (dba) ? "SYS.DBA_SCHEDULER_JOBS" : "SYS.ALL_SCHEDULER_JOBS";
		String ownerFilter = (owner != null) ? "owner = ?  \n and " : "";
		String sql = "select distinct SCHEDULE_OWNER, SCHEDULE_NAME, SCHEDULE_TYPE from "+view_name + 
				"\n where " + ownerFilter + "SCHEDULE_TYPE in ('WINDOW','WINDOW_GROUP') \n order by SCHEDULE_TYPE";
		List <DBObject> res = new ArrayList <DBObject>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			if (owner != null ) {
				ps.setString(1, owner);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs != null) {
					while (rs.next()){
						String sowner = rs.getString(1);
						String sname = rs.getString(2);
						String stype = rs.getString(3);
						// Any type other than WINDOW maps to a window group; the query admits only
						// these two types.
						String object_type = "WINDOW".equalsIgnoreCase(stype) ? "SCHEDULER_WINDOW": "SCHEDULER_WINDOW_GROUP";
						DBObject dbo = new DBObject(true, sname, object_type, sowner);
						res.add(dbo);
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
