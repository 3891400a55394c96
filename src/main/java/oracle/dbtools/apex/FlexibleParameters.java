package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.jdbc.JDBCArrays;

/**
 * Flexible parameter passing: a procedure requested as {@code !name} takes every parameter of the
 * request in two arrays, {@code name_array} and {@code value_array}, a name repeated for each of
 * its values.
 */
final class FlexibleParameters {

	private FlexibleParameters() {
	}

	static void execute(ModApexContext ctx) throws SQLException, IOException {
		// names and values grow together, so the i-th name always belongs to the i-th value. A
		// parameter sent with three values puts its name in names three times.
		final List<String> names = new ArrayList<>();
		final List<String> values = new ArrayList<>();
		for (String name : ctx.getParameterNames()) {
			for (String value : ctx.getParameterValues(name)) {
				names.add(name);
				values.add(value);
			}
		}
		final String block = String.format(FLEXIBLE_CALL, ctx.getProcedureName());
		ctx.debug("\n-----\n" + block + "\n");
		try (CallableStatement stmt = ctx.getConnection().prepareCall(block);
				JDBCArrays arrays = JDBCArrays.arrays(stmt)) {
			// Indexes 1 and 2 follow the order of the placeholders in FLEXIBLE_CALL.
			arrays.setStringArray(1, names);
			arrays.setStringArray(2, values);
			ctx.debugParameters();
			// The timer starts after binding, so the DB time covers only execute, which includes
			// the commit inside the block.
			ctx.startTimer("Exec");
			stmt.execute();
			ctx.getRequest().setDBTime(ctx.getElapsedTime("Exec"));
			ctx.printElapsedTime("Exec");
		}
	}

	/**
	 * %s is the name of the procedure, checked as a database identifier before the request gets
	 * here.
	 */
	private static final String FLEXIBLE_CALL = "begin \n %s(name_array=>?,\nvalue_array=>?);\ncommit;\n  end;";
}
