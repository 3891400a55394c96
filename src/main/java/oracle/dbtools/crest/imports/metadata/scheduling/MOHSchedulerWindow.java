/*
 * Reads Oracle Scheduler windows from the DBA or ALL dictionary view into SchedulerWindow objects,
 * using the same flow as the job class reader. One statement is prepared lazily and rebound per
 * selected window. An object without a schema is looked up under SYS. Each found row's columns are
 * copied into the model by property name, then the object is validated and collected. Errors end
 * the loop, and the partial list is returned.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerWindow;
import oracle.dbtools.common.util.Closeables;

public class MOHSchedulerWindow extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_WINDOW";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_WINDOWS";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_WINDOWS";
	public MOHSchedulerWindow(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	public List<SchedulerObject> generate(Connection conn,
			List<DBObject> selectedObjects) throws Exception {
		boolean dba = isDBA(conn);
		String sql = getSQL(dba);
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator
					.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					if (statement == null) {
						statement = conn.prepareStatement(sql);
					}
					// windows without a schema are owned by SYS
					String schema = dbo.getSchema();
					// For example, a selected window with schema null and name W1 is queried as
					// owner SYS, name W1.
					if (schema == null) {
						schema = "SYS";
					}
					statement.setString(1, schema);
					statement.setString(2, dbo.getName());
					rs = statement.executeQuery();
					if (rs != null && rs.next()) {
						SchedulerWindow sched = new SchedulerWindow();
						for (Iterator<String> iterator2 = sched
								.getPropsList().iterator(); iterator2
								.hasNext();) {
							String prop = iterator2.next();
							String value = null;
							try {
								// A property with no column of that name is logged and set to null
								// instead of aborting the window.
								value = rs.getString(prop);
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("propname - " + prop);
							}
							sched.setProperty(prop, value);
						}
						// Only a found row's result set is closed here. A miss leaves it open
						// until the next executeQuery on the same statement or the finally block.
						rs.close();
                        sched.validate();
						res.add(sched);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} finally {
            Closeables.close(new AutoCloseable[] { rs, statement });
		}
		return res;

	}

	/**
	 * START_DATE and END_DATE are converted to text in SQL as year-month-day, a literal T, 24-hour
	 * time and the time zone region, so the model receives a fixed string layout instead of a
	 * driver-formatted timestamp.
	 */
	String getSQL(boolean dba) {

		String sql = "select \r\n" + "OWNER,\r\n" + "WINDOW_NAME,\r\n"
				+ "RESOURCE_PLAN,\r\n" + "SCHEDULE_OWNER,\r\n"
				+ "SCHEDULE_NAME,\r\n" + "SCHEDULE_TYPE,\r\n"
				+ "to_char( START_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as START_DATE,\n"
				+ "REPEAT_INTERVAL,\r\n"
				+ "to_char(END_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as END_DATE,\n"
				+ "DURATION,\r\n" + "WINDOW_PRIORITY,\r\n" + "ENABLED,\r\n"
				+ "COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + " \n"
				+ "where owner = ? and WINDOW_NAME = ?";
		return sql;
	}
}
