/*
 * Reads Oracle Scheduler window groups and their member windows into SchedulerWindowGroup objects.
 * generate runs a lazily prepared group query per selected object, bound by name only, and copies
 * the row's columns into the model by property name. When the group reports member windows, a
 * second lazily prepared statement is handed to processMembers. That statement returns all member
 * names as one comma separated CLOB, and processMembers splits it into the group. Unlike the other
 * readers, these objects are not validated.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;
import oracle.dbtools.common.util.Closeables;

public class MOHSchedulerWindowGroup extends MOHSchedHandler {
	public static final String OBJECT_TYPE = "SCHEDULER_WINDOW_GROUP";
	public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_WINDOW_GROUPS";
	public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_WINDOW_GROUPS";
	public static final String DBA_WG_MEMBERS_TABLE = "SYS.DBA_SCHEDULER_WINGROUP_MEMBERS";
	public static final String ALL_WG_MEMBERS_TABLE = "SYS.ALL_SCHEDULER_WINGROUP_MEMBERS";

	public MOHSchedulerWindowGroup(DBMExtractionHandlerScheduling dbmeHandler) {
		super(dbmeHandler);
	}

	public List<SchedulerObject> generate(Connection conn,
			List<DBObject> selectedObjects) throws Exception {
		boolean dba = isDBA(conn);
		String sql = getSQL(dba);
		String membersSql = getMembersSQL(dba);
		List<SchedulerObject> res = new ArrayList<SchedulerObject>();
		PreparedStatement statement = null;
		ResultSet rs = null;
		PreparedStatement membersStatement = null;
		try {

			for (Iterator<DBObject> iterator = selectedObjects.iterator(); iterator
					.hasNext();) {
				DBObject dbo = iterator.next();
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					if (statement == null) {
						statement = conn.prepareStatement(sql);
					}
					// Only the group name is bound, because the query has a single placeholder;
					// the selected object's schema plays no part in the lookup.
					statement.setString(1, dbo.getName());
					rs = statement.executeQuery();
					if (rs != null) {
						if (rs.next()) {
							SchedulerWindowGroup prog = new SchedulerWindowGroup();
							for (Iterator<String> iterator2 = prog
									.getPropsList().iterator(); iterator2
									.hasNext();) {
								String prop = iterator2.next();
								String value = null;
								try {
									value = rs.getString(prop);
								} catch (Exception e) {
									e.printStackTrace();
									System.out.println("propname - " + prop);
								}

								prog.setProperty(prop, value);
							}
							// The group row is closed before the members query runs, and the group
							// is added even if member loading later fails.
							rs.close();
							res.add(prog);
							// Groups reporting zero windows skip the second query. The members
							// statement is prepared at most once, and only when some group needs
							// it.
							if (prog.getNumberOfWindows() > 0) {
								if (membersStatement == null) {
									membersStatement = conn
											.prepareStatement(membersSql);
								}
								processMembers(conn, membersStatement, prog, dbo);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} finally {
            Closeables.close(new AutoCloseable[] { rs, statement, membersStatement });
		}
		return res;
	}

	/**
	 * Adds the member windows of the group to prog.
	 */
	public void processMembers(Connection conn, PreparedStatement statement,
			SchedulerWindowGroup prog, DBObject dbo) {
		ResultSet rs = null;
		try {
			// The group name fills the argument of f1 in the members query.
			statement.setString(1, dbo.getName());
			rs = statement.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					String value = null;
					try {
						Clob clob = rs.getClob(1);
						if (clob != null) {
							// The whole CLOB is read from position 1. The int cast limits this to
							// lengths that fit an int.
							value = clob.getSubString(1, (int) clob.length());
							if (value != null && !value.isEmpty()) {
								// For example, a value of "A,B" adds window A and then window B. A
								// null CLOB, which the query returns for a group without members,
								// adds nothing.
								String vals[] = value.split(",");
								for (int i = 0; i < vals.length; i++) {
									prog.addWindow(vals[i]);
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Closeables.close(rs);
		}
	}

	String getSQL(boolean dba) {

		// OWNER is a literal SYS, so the model's owner property is always filled even though the
		// view is queried without it.
		String sql = "select \n" + "\'SYS\' as OWNER,\r\n"
				+ "WINDOW_GROUP_NAME,\r\n" + "ENABLED,\r\n"
				+ "NUMBER_OF_WINDOWS,\r\n" + "NEXT_START_DATE,\r\n"
				+ "COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + " \n"
				+ "where WINDOW_GROUP_NAME = ?";
		return sql;
	}

	// returns the group's member window names as one comma separated clob
	String getMembersSQL(boolean dba) {
		// The inline function accumulates names in a CLOB. CL1 starts as '', which Oracle treats
		// as NULL, so the first name is assigned without a leading comma. Members B and A, ordered
		// by name, yield "A,B".
		String sql = "with function f1(name in varchar2) return clob is\n"
				+ "cl1 clob;\n"
				+ "cursor ss( n varchar2) is  \n"
				+ "      select window_name  from "
				+ (dba ? DBA_WG_MEMBERS_TABLE : ALL_WG_MEMBERS_TABLE) + "  \n"
				+ "       where window_group_name = n  order by 1;\n" + "BEGIN\n"
				+ "    CL1 := '';\n" + "    FOR SR IN SS(NAME) LOOP\n"
				+ "        IF CL1 is null THEN\n"
				+ "            CL1 := SR.WINDOW_NAME;\n" + "        ELSE\n"
				+ "            CL1 := CL1 || ',' || SR.WINDOW_NAME;\n"
				+ "        END IF;\n" + "    END LOOP;\n"
				+ "    RETURN CL1;\n" + "END;\n"
				+ "select f1( ? ) from dual";
		return sql;
	}
}
