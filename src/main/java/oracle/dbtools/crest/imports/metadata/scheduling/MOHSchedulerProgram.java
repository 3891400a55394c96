/*
 * Reads scheduler programs from the dictionary. For each selected object of type
 * SCHEDULER_PROGRAM, a fixed query bound to owner and name fills a new program from its single
 * row. Programs that declare arguments get them from a second query, in position order, through
 * readRows. The SQL text is chosen once from the DBA answer, and the statements are prepared on
 * first use and reused. A failure is printed and rethrown, and both statements and the last result
 * set are closed.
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
import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;

/**
 * Program parser: the program and its arguments.
 */
public class MOHSchedulerProgram extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_PROGRAM";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_PROGRAMS";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_PROGRAMS";
	public static final String DBA_ARGS_TABLE = "SYS.DBA_SCHEDULER_PROGRAM_ARGS";
	public static final String ALL_ARGS_TABLE = "SYS.ALL_SCHEDULER_PROGRAM_ARGS";

	public MOHSchedulerProgram(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	@Override
	public List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
		boolean dba = isDBA(conn);
		// The main query text is built before the loop, while the arguments statement is prepared
		// only when a program first needs it.
		String sql = getSQL(dba);
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		PreparedStatement argsStatement = null;
		ResultSet rs = null;
		try {
			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					if (statement == null) {
						statement = conn.prepareStatement(sql);
					}
					statement.setString(1, dbo.getSchema());
					statement.setString(2, dbo.getName());
					rs = statement.executeQuery();
					// An object with no row in the view adds no program to the result.
					if (rs != null && rs.next()) {
						SchedulerProgram prog = new SchedulerProgram();
						readProperties(rs, prog);
						rs.close();
						// the arguments are read only for programs that declare some
						String num = prog.getProperty("NUMBER_OF_ARGUMENTS");
						// A NUMBER_OF_ARGUMENTS of null, "" or "0" skips the arguments query; "3"
						// runs it.
						if (num != null && !num.isEmpty() && !"0".equals(num)) {
							if (argsStatement == null) {
								argsStatement = conn.prepareStatement(getArgumentsSQL(dba));
							}
							readRows(argsStatement, dbo, SchedulerArgument::new, prog::addArgument);
						}
						prog.validate();
						res.add(prog);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw e;
		} finally {
			Closeables.close(new AutoCloseable[] { rs, statement, argsStatement });
		}
		return res;
	}

	/**
	 * Bind order: 1 is the owner, 2 is the program name.
	 */
	String getSQL(boolean dba) {
		// Each column is read by readProperties under the property of the same name, and a
		// property with no column here stays null.
		return "select \n" + "OWNER,\n" + "PROGRAM_NAME,\n" + "PROGRAM_TYPE,\n" + "PROGRAM_ACTION,\n"
				+ "NUMBER_OF_ARGUMENTS,\n" + "ENABLED,\n" + "DETACHED,\n" + "SCHEDULE_LIMIT,\n"
				+ "PRIORITY,\n" + "WEIGHT,\n" + "MAX_RUNS,\n" + "MAX_FAILURES,\n" + "MAX_RUN_DURATION,\n"
				+ "HAS_CONSTRAINTS,\n" + "COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + " p\n"
				+ "where p.owner = ? and p.PROGRAM_NAME = ?";
	}

	/**
	 * Bind order: 1 is the owner, 2 is the program name.
	 */
	String getArgumentsSQL(boolean dba) {
		// Ordering by ARGUMENT_POSITION makes readRows add the arguments in position order.
		return "select \n" + "ARGUMENT_NAME,\n" + "ARGUMENT_POSITION,\n" + "ARGUMENT_TYPE,\n"
				+ "METADATA_ATTRIBUTE,\n" + "DEFAULT_VALUE,\n" + "OUT_ARGUMENT from "
				+ (dba ? DBA_ARGS_TABLE : ALL_ARGS_TABLE) + " \n"
				+ "where owner = ? and PROGRAM_NAME = ? order by ARGUMENT_POSITION";
	}
}
