/*
 * Reads scheduler jobs from the dictionary. For each selected object of type SCHEDULER_JOB, one
 * query bound to owner and name reads its single row into a new job's properties, and a second
 * query adds the job's arguments in position order when the job reports having some. The job's
 * select list is built from the job's own property list, so columns and properties match by name.
 * Both statements are prepared lazily and reused, and a failure is printed and rethrown after they
 * are closed.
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
import oracle.dbtools.crest.model.scheduling.JobArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

/**
 * Job parser: the job and the values it passes for its arguments.
 */
public class MOHSchedulerJob extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_JOB";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_JOBS";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_JOBS";
	public static final String DBA_ARGS_TABLE = "SYS.DBA_SCHEDULER_JOB_ARGS";
	public static final String ALL_ARGS_TABLE = "SYS.ALL_SCHEDULER_JOB_ARGS";

	/**
	 * Dates are read as text in this format and aliased back to their column names.
	 */
	private static final String[] DATE_COLUMNS = { "START_DATE", "END_DATE" };

	public MOHSchedulerJob(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	@Override
	public List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
		// The DBA answer is asked once and picks the DBA_ or ALL_ views for both the job query and
		// the arguments query.
		boolean dba = isDBA(conn);
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		PreparedStatement argsStatement = null;
		ResultSet rs = null;
		try {
			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					// The job is created before the statement is prepared because its property
					// list supplies the select columns.
					SchedulerJob job = new SchedulerJob();
					if (statement == null) {
						statement = conn.prepareStatement(getSQL(dba, job.getPropsList()));
					}
					statement.setString(1, dbo.getSchema());
					statement.setString(2, dbo.getName());
					rs = statement.executeQuery();
					// An object for which the query returns no row is left out of the result.
					if (rs != null && rs.next()) {
						readProperties(rs, job);
						rs.close();
						if (job.getNumberOfArguments() > 0) {
							if (argsStatement == null) {
								argsStatement = conn.prepareStatement(getArgumentsSQL(dba));
							}
							// Argument rows come back ordered by position, so the job receives its
							// arguments in that order.
							readRows(argsStatement, dbo, JobArgument::new, job::addArgument);
						}
						job.convertLoggingLevel();
						job.validate();
						res.add(job);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw e;
		} finally {
			Closeables.close(new AutoCloseable[] { rs, statement, argsStatement });
		}
		return res;
	}

	/**
	 * One column per property of the job; bind order: 1 is the owner, 2 is the job name.
	 */
	String getSQL(boolean dba, List<String> props) {
		StringBuilder sb = new StringBuilder("select \n");
		boolean first = true;
		for (String prop : props) {
			if (!first) {
				sb.append(",\n");
			}
			first = false;
			boolean date = false;
			for (String d : DATE_COLUMNS) {
				date |= d.equals(prop);
			}
			if (date) {
				// For the props JOB_NAME and START_DATE this gives select JOB_NAME,
				// to_char(START_DATE ,'...') as START_DATE from SYS.ALL_SCHEDULER_JOBS j where
				// j.owner = ? and j.JOB_NAME = ?; the alias keeps the column name that
				// readProperties looks up.
				sb.append("to_char(").append(prop).append(" ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as ").append(prop);
			} else {
				sb.append(prop);
			}
		}
		sb.append(" from ").append(dba ? DBA_TABLE : ALL_TABLE).append(" j\n");
		sb.append("where j.owner = ? and j.JOB_NAME = ?");
		return sb.toString();
	}

	/**
	 * Bind order: 1 is the owner, 2 is the job name.
	 */
	String getArgumentsSQL(boolean dba) {
		return "select \n" + "ARGUMENT_NAME,\n" + "ARGUMENT_POSITION,\n" + "ARGUMENT_TYPE,\n" + "VALUE,\n"
				+ "OUT_ARGUMENT from " + (dba ? DBA_ARGS_TABLE : ALL_ARGS_TABLE) + " \n"
				+ "where owner = ? and JOB_NAME = ? order by ARGUMENT_POSITION";
	}
}
