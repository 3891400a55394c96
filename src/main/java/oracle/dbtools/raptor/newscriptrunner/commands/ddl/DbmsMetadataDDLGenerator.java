/*
 * Fetches an object's DDL and writes it to the script output or to a file. processDDL splits the
 * name, then holds the connection's lock while it fills in a missing schema and type from the
 * dictionary and calls DBMS_METADATA.GET_DDL. Each query goes through one, a single-row lookup
 * with string binds. SQL and file errors are written to the output, not thrown.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.ddl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Writes the DDL of a database object, read with DBMS_METADATA.GET_DDL.
 */
public class DbmsMetadataDDLGenerator {

	private final Connection conn;
	private final ScriptRunnerContext ctx;

	public DbmsMetadataDDLGenerator(Connection conn, ScriptRunnerContext ctx) {
		this.conn = conn;
		this.ctx = ctx;
	}

	/**
	 * Writes the DDL of the object ([schema.]name; unquoted parts are upper case), of the type
	 * given or else the type the dictionary has for it, to the output, or to the file when one is
	 * named (appended to it with append).
	 */
	public void processDDL(String object, String objectType, String filename, boolean append) {
		String[] parts = splitName(object);
		String owner = parts[0];
		String name = parts[1];
		// When the lock cannot be taken, the method returns without writing anything.
		if (!LockManager.lock(conn)) {
			return;
		}
		try {
			if (owner == null) {
				// An object given without a schema part is looked up in the session's current
				// schema, which can differ from the login user.
				owner = one("select sys_context('USERENV', 'CURRENT_SCHEMA') from dual");
			}
			String type = objectType == null ? null : objectType.trim().toUpperCase(Locale.US);
			if (type == null) {
				// Body types are excluded, so a package name yields PACKAGE; when several types
				// share the name, the alphabetically first is used, since one reads only the first
				// row.
				type = one("select object_type from all_objects where owner = ? and object_name = ?"
						+ " and object_type not in ('PACKAGE BODY', 'TYPE BODY') order by object_type", owner, name);
				if (type == null) {
					ctx.write(MessageFormat.format(Messages.getString("DDL_NOT_FOUND"), object) + "\n");
					return;
				}
			}
			// GET_DDL expects underscores in type names, so "MATERIALIZED VIEW" becomes
			// MATERIALIZED_VIEW; the binds go in the order type, name, schema.
			String ddl = one("select dbms_metadata.get_ddl(?, ?, ?) from dual", type.replace(' ', '_'), name, owner);
			if (ddl == null) {
				ctx.write(MessageFormat.format(Messages.getString("DDL_NOT_FOUND"), object) + "\n");
			} else if (filename == null) {
				ctx.write(ddl.trim() + "\n");
			} else {
				// The name is resolved against the script's current directory and written in the
				// context's encoding; with append false, the file is overwritten.
				File file = new File(ctx.prependCD(filename));
				try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), ctx.getEncoding()))) {
					out.write(ddl.trim());
					out.newLine();
				}
				ctx.write(MessageFormat.format(Messages.getString("DDL_SAVED"), object, file.getPath()) + "\n");
			}
		} catch (SQLException | IOException e) {
			ctx.write(e.getLocalizedMessage() + "\n");
		} finally {
			// Runs on every path after the lock is taken, including the early not-found return and
			// any errors.
			LockManager.unlock(conn);
		}
	}

	private String one(String sql, String... binds) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < binds.length; i++) {
				stmt.setString(i + 1, binds[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Object value = rs.getObject(1);
				// CLOB results, such as the DDL itself, are read in full through DataTypesUtil;
				// other values use toString.
				return value instanceof Clob ? DataTypesUtil.stringValue(value, conn) : value == null ? null : value.toString();
			}
		}
	}

	/**
	 * {owner or null, name}; quoted parts keep their case, others are upper case.
	 */
	private static String[] splitName(String object) {
		String text = object.trim();
		int dot = -1;
		boolean quoted = false;
		// Only a dot outside double quotes splits the name, so "A.B".C gives schema A.B and name
		// C.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '.' && !quoted) {
				dot = i;
				break;
			}
		}
		String owner = dot < 0 ? null : identifier(text.substring(0, dot));
		String name = identifier(dot < 0 ? text : text.substring(dot + 1));
		return new String[] { owner, name };
	}

	private static String identifier(String part) {
		String trimmed = part.trim();
		// The length check keeps a lone quote from counting as a quoted identifier; "Emp" stays
		// Emp while emp becomes EMP.
		if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
			return trimmed.substring(1, trimmed.length() - 1);
		}
		return trimmed.toUpperCase(Locale.US);
	}
}
