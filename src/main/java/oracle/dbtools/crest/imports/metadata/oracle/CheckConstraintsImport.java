/*
 * Reads the check constraints of each imported table from the dictionary and adds them to that
 * table in the model as table level constraints. initCHECK_Constraints walks the given objects,
 * skips any without a model table, and runs one prepared query per table. isNotNullCheck decides
 * which rows are plain column NOT NULL checks, and those are dropped.
 */
package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Imports the check constraints of the imported tables as table level constraints. The NOT NULL
 * checks the database keeps as constraints are left out: the columns' mandatory flag has them.
 */
public class CheckConstraintsImport {

	private static final Logger LOGGER = new Logger(CheckConstraintsImport.class);

	private final StorageDesign storageDesign;
	/**
	 * Chooses DBA_CONSTRAINTS over ALL_CONSTRAINTS in the query.
	 */
	private final boolean dbaUser;
	private final AbstractDBMExtractionHandler handler;

	public CheckConstraintsImport(StorageDesign storageDesign, boolean dbaUser, AbstractDBMExtractionHandler handler) {
		this.storageDesign = storageDesign;
		this.dbaUser = dbaUser;
		this.handler = handler;
	}

	public void initCHECK_Constraints(Connection sqlConnection, List dbos) {
		String sql = "select constraint_name, search_condition, generated from "
				+ (dbaUser ? "dba_constraints" : "all_constraints")
				+ " where owner = ? and table_name = ? and constraint_type = 'C'";
		PreparedStatement ps = null;
		try {
			for (Object o : dbos) {
				DBObject dbo = (DBObject) o;
				Table table = dbo.getTable();
				if (table == null) {
					continue;
				}
				// Prepared once, on the first object that has a table, then rebound for each later
				// one; the finally block closes it.
				if (ps == null) {
					ps = sqlConnection.prepareStatement(sql);
				}
				ps.setString(1, dbo.getSchema());
				ps.setString(2, dbo.getName());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String name = rs.getString(1);
						String condition = rs.getString(2);
						if (condition == null || isNotNullCheck(condition)) {
							continue;
						}
						// A name the database generated (the GENERATED column reads GENERATED
						// NAME) is passed as empty, so the model does not keep the system name.
						// The source name set below still records it.
						TableLevelConstraint constraint = table.createCheckConstraint(
								"GENERATED NAME".equalsIgnoreCase(rs.getString(3)) ? "" : name, condition.trim());
						if (handler != null && constraint != null) {
							constraint.setSourceObjSchema(dbo.getSchema());
							constraint.setSourceObjName(name);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure anywhere ends the whole loop, so tables after the failing one get no check
			// constraints and only the log shows it.
			LOGGER.error("CheckConstraintsImport.initCHECK_Constraints():", e);
		} finally {
			Closeables.close(ps);
		}
	}

	/**
	 * True for the form the database gives a NOT NULL column: "COL" IS NOT NULL.
	 */
	static boolean isNotNullCheck(String condition) {
		// Example: '"SAL" is not null ' becomes '"SAL" IS NOT NULL'; its first space is where ' IS
		// NOT NULL' begins, so the result is true. 'SAL > 0 AND BONUS IS NOT NULL' has an earlier
		// space, gives false, and is kept as a constraint.
		String c = condition.trim().toUpperCase();
		return c.endsWith(" IS NOT NULL") && c.indexOf(' ') == c.indexOf(" IS NOT NULL");
	}

	public StorageDesign getStorageDesign() {
		return storageDesign;
	}
}
