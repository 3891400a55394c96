/*
 * Reads scheduler schedules from the dictionary. For each selected object of type
 * SCHEDULER_SCHEDULE, a fixed query bound to owner and name fills a new schedule from its single
 * row, and the schedule is then validated and added to the result. The SQL is chosen once from the
 * DBA answer, and the statement is prepared on first use and reused for every later schedule.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerSchedule;

/**
 * Schedule parser
 */
public class MOHSchedulerSchedule extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_SCHEDULE";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_SCHEDULES";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_SCHEDULES";

	public MOHSchedulerSchedule(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	@Override
	public List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
		boolean dba = isDBA(conn);
		String sql = getSQL(dba);
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					// When no schedule is selected, no statement is prepared and the result stays
					// empty.
					if (statement == null) {
						statement = conn.prepareStatement(sql);
					}
					statement.setString(1, dbo.getSchema());
					statement.setString(2, dbo.getName());
					rs = statement.executeQuery();
					// An object with no row adds nothing to the result.
					if (rs != null && rs.next()) {
						SchedulerSchedule sched = new SchedulerSchedule();
						readProperties(rs, sched);
						rs.close();
						sched.validate();
						res.add(sched);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			// Exceptions and errors leave unchanged, and only other Throwable subclasses are
			// wrapped in a new Exception, so callers see either an Exception or an Error.
			if (e instanceof Exception) {
				throw (Exception) e;
			}
			if (e instanceof Error) {
				throw (Error) e;
			}
			throw new Exception(e);
		} finally {
			Closeables.close(new AutoCloseable[] { rs, statement });
		}
		return res;
	}

	/**
	 * Bind order: 1 is the owner, 2 is the schedule name. Dates are formatted as text and aliased
	 * back to their column names so that getString(prop) finds them.
	 */
	String getSQL(boolean dba) {
		// The date format is year-month-day, a literal T, 24-hour time, then the time zone region
		// (TZR), so START_DATE and END_DATE are read as text.
		return "select \n" + "OWNER,\n" + "SCHEDULE_NAME,\n" + "SCHEDULE_TYPE,\n"
				+ "to_char(START_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as START_DATE,\n"
				+ "REPEAT_INTERVAL,\n" + "EVENT_QUEUE_OWNER,\n" + "EVENT_QUEUE_NAME,\n"
				+ "EVENT_QUEUE_AGENT,\n" + "EVENT_CONDITION,\n" + "FILE_WATCHER_OWNER,\n"
				+ "FILE_WATCHER_NAME,\n"
				+ "to_char(END_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as END_DATE,\n"
				+ "COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + " \n"
				+ "where owner = ? and SCHEDULE_NAME = ?";
	}
}
