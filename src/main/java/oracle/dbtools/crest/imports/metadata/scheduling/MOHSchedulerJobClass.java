/*
 * Reads Oracle Scheduler job class definitions from the data dictionary into SchedulerJobClass
 * model objects. generate picks the DBA or ALL view once, then reuses one prepared statement for
 * every selected object of this type, binding owner and name in turn. For each row found, every
 * property named by the model is copied from the column of the same name, and the object is
 * validated and collected. Objects with no matching row are skipped. Any failure stops the loop,
 * but the objects collected so far are still returned.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerJobClass;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.common.util.Closeables;

/**
 * 
 * Job Class parser
 * 
 */
public class MOHSchedulerJobClass extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_JOB_CLASS";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_JOB_CLASSES";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_JOB_CLASSES";
	public MOHSchedulerJobClass(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	/* (non-Javadoc)
	 * @see oracle.dbtools.crest.imports.metadata.scheduling.MOHSchedHandler#generate(java.sql.Connection, java.util.List)
	 */
	public List<SchedulerObject> generate( Connection conn, List<DBObject> selectedObjects) throws Exception {
		// The connection's privilege decides which dictionary view is queried, and with it whether
		// other schemas' job classes are visible.
		boolean dba = isDBA(conn);
		String sql = getSQL(dba);
		
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		PreparedStatement auxStatement = null;
		try {
            
			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					// The statement is prepared on the first matching object only and is rebound
					// for each later one, so a list with no job classes never prepares one.
					if( statement == null) {
						statement =conn.prepareStatement(sql);
					}
                    statement.setString(1, dbo.getSchema());
                    statement.setString(2, dbo.getName());
					rs = statement.executeQuery();
					if( rs != null && rs.next()) {
						SchedulerJobClass prog = new SchedulerJobClass();
						for (Iterator<String> iterator2 = prog.getPropsList().iterator(); iterator2.hasNext();) {
							String prop = iterator2.next();
							String value=null;
							try {
								// Columns are looked up by property name, so a property missing
								// from the select list is logged and stored as null rather than
								// failing the object.
								value=rs.getString(prop);
							} catch( Exception e) {
								e.printStackTrace();
								System.out.println("propname - " + prop);
							}
							
							prog.setProperty(prop, value);
						}
                        prog.validate();
						res.add(prog);
					}
					// The result set is closed after every lookup, found or not, so each object's
					// cursor is released before the next query runs.
					rs.close();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println( e.getMessage());
		} finally {
            Closeables.close(new AutoCloseable[] { rs, statement,auxStatement });
		}
		return res;
	}
	/**
	 * The two placeholders are owner then job class name, matching the setString order in
	 * generate. Column names must match the model's property names.
	 */
	String getSQL(boolean dba) {
		String sql = "select \n" + 
				"OWNER,\r\n" +
				"JOB_CLASS_NAME,\r\n" + 
				"RESOURCE_CONSUMER_GROUP,\r\n" + 
				"SERVICE,\r\n" + 
				"LOGGING_LEVEL,\r\n" +
				"LOG_HISTORY,\r\n" + 
				"COMMENTS \r\n"+
				"from " + 
				(dba?DBA_TABLE:ALL_TABLE) +
				" p\n"+
				"where p.owner = ? and p.JOB_CLASS_NAME = ?";
		return sql;
	}
	
}
