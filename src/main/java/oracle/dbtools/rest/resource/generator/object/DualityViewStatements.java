/*
 * Generates the SQL and PL/SQL text for REST operations on a JSON duality view: collection and
 * item queries, insert, upsert, and JSON merge patch updates. Each statement method assembles its
 * text in a StringBuilder, collects bind parameters into a map, and returns a rebuilt copy of the
 * metadata with the text set as its content. Key columns are read from the view's JSON data column
 * with json_value or json_exists, after their names are stripped of the leading "$.id" and one
 * separator. A RESID key falls back to relational column handling, and a view with no keys falls
 * back to ROWID. Every key condition built here ends with an etag_matches check against the
 * If-Match parameter.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.sql.RowId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata.CompatibilityHelper;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Defines the statements generated for duality views
 */
public class DualityViewStatements extends ObjectGenericStatements{

	/**
	 * Package-private; callers use the shared INSTANCE declared at the end of the class.
	 */
	DualityViewStatements(){}
	
	/**
	 * Returns the statement as a JSON Collection statement
	 * @param tabularMetadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata tabularMetadata) {
		// Key fields are excluded from the rebuilt metadata with includeKeyFields(false), since
		// the select built by the overload below adds its own key expressions.
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		JDBCDualityViewGeneratorMetadata.Builder<?> modified = metadata.modify().includeKeyFields(false);
		StringBuilder stmt = new StringBuilder();
		collectionQuery(stmt, metadata);
		return modified.content(stmt.toString()).build();
	}

	/**
	 * Appends the text of the query to build a JSON collection
	 * @param stmt target statement
	 * @param metadata initial metadata
	 */
	protected void collectionQuery(StringBuilder stmt, JDBCDualityViewGeneratorMetadata metadata) {
		// Builds "select <columns> from <view>" with no trailing newline, so itemQuery can append
		// a where clause directly. colCount is shared across all three sections so that a comma
		// precedes every entry after the first. For example, non-key columns DATA and $.etag plus
		// key $.id.empno give: select DATA, <etag column> $.etag, json_value(DATA,'$.empno')
		// $.id.empno from the view.
		Column dataColumn = metadata.dataColumn();
		int colCount = 0;
		stmt.append("select\n");
		for (Column column : metadata.nonKeyColumns()) {
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append(' ');
			/* the etag field is selected from the relational etag column */
			if ("$.etag".equals(column.name())) {
				// The relational etag column is written first and the JSON name after a space, so
				// the etag value is selected under the $.etag alias.
				stmt.append(colId(metadata.getCompatibilityHelper().getColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.ETAG)));
				stmt.append(' ');
			}
			stmt.append(id(column));
		}
		int keyCount = 0;
		for (Column column : metadata.keyColumns()) {
			if (colCount > 0) stmt.append(",\n");
			keyCount++;
			colCount++;
			stmt.append(' ');
			stmt.append(keyId(metadata.getCompatibilityHelper(), column, dataColumn));
		}
		// With no key columns, the ROWID is selected under the alias $.id so each row still
		// carries an identifier. keyCount is only used to detect this case.
		if (keyCount == 0) {
			if (colCount > 0) stmt.append(",\n");
			keyCount++;
			colCount++;
			stmt.append(' ');
			stmt.append(rowIdId("ROWID"));
			stmt.append(" ");
			stmt.append(colId("$.id"));
		}
		stmt.append("\nfrom\n ");
		stmt.append(objId(metadata.objectName()));
	}
	
	/**
	 * Returns the statement as a single record INSERT statement
	 * @param tabularMetadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata tabularMetadata) {
		// Produces an anonymous PL/SQL block that inserts the updatable non-key columns and
		// returns the new row's identity into OUT binds.
		Map<String, ResourceGeneratorParameter> params = new HashMap<>();
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		JDBCDualityViewGeneratorMetadata.Builder<?> modified = metadata.modify();
		final String residColumnName = metadata.getCompatibilityHelper().getColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.RESID);
		Column dataColumn = metadata.dataColumn();
		boolean hasKeys = !metadata.keyFields().isEmpty();
		// hasRootKeys is true only when key fields exist and none of them is the RESID column. For
		// example, keys [$.id.empno] give true. Keys that include RESID give hasKeys true but
		// hasRootKeys false. No keys make both false.
		boolean hasRootKeys = hasKeys  && !metadata.keyFields().contains(residColumnName);
		StringBuilder stmt = new StringBuilder();
		stmt.append("begin\n");
		stmt.append(" insert into ");
		stmt.append(objId(metadata.objectName()));
		stmt.append(" (\n");
		Iterator<Column> columns = metadata.nonKeyColumns().iterator();
		int colCount = 0;
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("  ");
			stmt.append(id(column));
		}
		stmt.append("\n )\n");
		stmt.append(" values (\n");
		// The value list walks nonKeyColumns again with the same updatable test, so the n-th bind
		// lines up with the n-th column named above. Changing one filter without the other breaks
		// this pairing.
		columns = metadata.nonKeyColumns().iterator();
		colCount = 0;
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("  ");
			stmt.append(bv(column));
			addParameter(params, p(column));		
		}
		stmt.append("\n )\n");
		stmt.append(" returning\n");
		// The returning and into lists are built side by side so their entries stay in the same
		// order.
		StringBuilder returnings = new StringBuilder();
		StringBuilder intos = new StringBuilder();
		// Root keys: each key is read back from the inserted data column with json_value into an
		// OUT bind for that key column.
		if (hasRootKeys) {
			colCount = 0;
			Iterator<Column> keys = metadata.keyColumns().iterator();
			while (keys.hasNext()) {
				Column column = keys.next();
				if (colCount > 0) {
					returnings.append(",\n");
					intos.append(",\n");
				}
				colCount++;
				returnings.append("  ");
				returnings.append(jsonKeyValue(id(dataColumn), column));
				intos.append("  ");
				intos.append(bv(column));
				addParameter(params, p(column).access(ParameterAccess.OUT));
			}
		} else if (hasKeys) {
			returnings.append("  ");
			returnings.append(colId(residColumnName));
			intos.append("  ");
			intos.append(colBv(residColumnName));
			addParameter(params, p().name(residColumnName).type(String.class).access(ParameterAccess.OUT));
		} else {
			returnings.append("  ");
			returnings.append(rowIdId("ROWID"));
			intos.append("  ");
			intos.append(rowIdBv("ROWID"));
			addParameter(params, p().name("ROWID").type(RowId.class).access(ParameterAccess.OUT));
		}
		stmt.append(returnings.toString());
		stmt.append("\n into\n");
		stmt.append(intos.toString());
		stmt.append(";\n");
		stmt.append("end;");
		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}
	
	/**
	 * Returns the statement as a single record selection statement
	 * @param tabularMetadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata tabularMetadata) {
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		// Reuses the collection select and appends the inherited where clause at indentation 1.
		// The id parameter is removed from the rebuilt metadata, and the parameters bound by the
		// filter are added.
		JDBCDualityViewGeneratorMetadata.Builder<?> modified = metadata.modify().includeKeyFields(false).remove("id");
		Map<String, ResourceGeneratorParameter> params = new HashMap<>();
		StringBuilder stmt = new StringBuilder();
		collectionQuery(stmt, metadata);
		generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(1).build());
		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}
	
	/**
	 * Returns the statement as a single record upsert statement
	 * @param metadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
		// With no key fields, the upsert is delegated to the inherited updateItem statement.
		// Otherwise it is built as an update with an insert fallback.
		if (metadata.keyFields().isEmpty()) {
			return updateItem(metadata);
		}
		Map<String, ResourceGeneratorParameter> params = new HashMap<>();
		JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
		/* the id parameter is not bound by this statement */
		modified.remove("id");
		StringBuilder stmt = new StringBuilder();
		// Every bind value is selected once from dual as the row "incoming". The update and the
		// insert then refer to these values by column name rather than binding them again. Dual
		// yields one row, so the loop body runs once.
		stmt.append("begin\n");
		stmt.append(" for incoming in (\n");
		stmt.append("  select\n");
		int colCount = 0;
		Iterator<Column> columns = metadata.columns().iterator();
		while (columns.hasNext()) {
			Column column = columns.next();
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("   ");
			stmt.append(bv(column));
			stmt.append(" ");
			stmt.append(id(column));
			addParameter(params, p(column));
		}
		stmt.append("\n  from dual\n");
		stmt.append(" ) loop\n");
		stmt.append("  update ");
		stmt.append(objId(metadata.objectName()));
		stmt.append(" set\n");
		colCount = 0;
		columns = metadata.nonKeyColumns().iterator();
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("   ");
			stmt.append(id(column));
			stmt.append(" = ");
			stmt.append(id("incoming.", column));
		}
		// The rightPrefix "incoming." makes the key condition compare against the incoming row's
		// columns instead of registering new bind parameters.
		generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(2).rightPrefix("incoming.").build());
		stmt.append(";\n");
		// sql%notfound is true when the update matched no row, and only then is the row inserted.
		stmt.append("  if sql%notfound then\n");
		stmt.append("   insert into ");
		stmt.append(objId(metadata.objectName()));
		stmt.append(" (\n");
		colCount = 0;
		// Unlike the update's non-key list, the insert walks all columns, keys included, so a new
		// row receives its key values. Both insert loops use the same updatable test to keep names
		// and values aligned.
		columns = metadata.columns().iterator();
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("    ");
			stmt.append(id(column));
		}
		stmt.append("\n");
		stmt.append("   ) values (\n");
		colCount = 0;
		columns = metadata.columns().iterator();
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append("    ");
			stmt.append(id("incoming.", column));
		}
		stmt.append("\n");
		stmt.append("   );\n");
		stmt.append("  end if;\n");
		stmt.append(" end loop;\n");
		stmt.append("end;\n");
 		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}

	/**
	 * Returns the statement as a single record JSON merge patch statement
	 * @param tabularMetadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata patchItem(JDBCTabularGeneratorMetadata tabularMetadata) {
		// Builds "update <view> set col = JSON_MERGEPATCH(col, :bind)" for each updatable non-key
		// column, followed by the inherited where clause with no indentation.
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		Map<String, ResourceGeneratorParameter> params = new HashMap<>();
		JDBCDualityViewGeneratorMetadata.Builder<?> modified = metadata.modify();
		/* the id parameter is not bound by this statement */
		modified.remove("id");
		StringBuilder stmt = new StringBuilder();
		stmt.append("update ");
		stmt.append(objId(metadata.objectName()));
		stmt.append(" set\n");
		Iterator<Column> columns = metadata.nonKeyColumns().iterator();
		int colCount = 0;
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append(' ');
			addJSONMergePatchOperation(stmt, params, column);
		}
		generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(0).build());
		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}

	/**
	 * Returns the statement as a collection JSON merge patch statement
	 * @param tabularMetadata initial metadata
	 * @return updated metadata
	 */
	@Override
	public JDBCTabularGeneratorMetadata patchCollection(JDBCTabularGeneratorMetadata tabularMetadata) {
		// Same shape as patchItem, except that the filter options turn includeKeys off and the id
		// parameter is kept in the metadata.
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		Map<String, ResourceGeneratorParameter> params = new HashMap<>();
		JDBCDualityViewGeneratorMetadata.Builder<?> modified = metadata.modify();
		StringBuilder stmt = new StringBuilder();
		stmt.append("update ");
		stmt.append(objId(metadata.objectName()));
		stmt.append(" set\n");
		Iterator<Column> columns = metadata.nonKeyColumns().iterator();
		int colCount = 0;
		while (columns.hasNext()) {
			Column column = columns.next();
			if (!column.updatable())
				continue;
			if (colCount > 0) stmt.append(",\n");
			colCount++;
			stmt.append(' ');
			addJSONMergePatchOperation(stmt, params, column);
		}
		generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(0).includeKeys(false).build());
		modified.add(params.values());
		return modified.content(stmt.toString()).build();
	}

	/**
	 * Generates the key properties conditions followed by the etag check
	 * @param tabularMetadata initial metadata
	 * @param stmt target statement
	 * @param params parameters collected for the statement
	 * @param options filter generation options
	 */
	@Override
	protected void generateKeyCondition(JDBCTabularGeneratorMetadata tabularMetadata, StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, ObjectFilterGeneratorOptions options) {
		// Overrides the generic key condition. Non-RESID keys are matched inside the JSON data
		// column, and the etag check is always appended afterwards.
		JDBCDualityViewGeneratorMetadata metadata = (JDBCDualityViewGeneratorMetadata)tabularMetadata;
		CompatibilityHelper compatibilityHelper = metadata.getCompatibilityHelper();
		final String etagColumnName = compatibilityHelper.getColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.ETAG);
		Iterator<Column> keys = metadata.keyColumns().iterator();
		Column dataColumn = metadata.dataColumn();
		StringBuilder passing = new StringBuilder();
		int keyCount = 0;
		while (keys.hasNext()) {
			Column column = keys.next();
			// Drops the first five characters, which is the length of "$.id" plus one separator.
			// For example, $.id.empno gives empno.
			String fieldName = column.name().substring("$.id".length() + 1);
			/* a RESID key is filtered on through the generic key condition */
			if (compatibilityHelper.matchesColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.RESID, column.name())) {
				keyCount = 0;
  			    break;
			}
			// For keys $.id.a and $.id.b this builds: json_exists(<data>,'$?((@.a == $P0) && (@.b
			// == $P1))' passing <value a> as P0, <value b> as P1. The passing list is collected
			// separately and appended once the path string is closed.
			if (keyCount == 0) { 
				passing.append(" passing ");
				if (options.indenting()) stmt.append(options.indentation());
				stmt.append("json_exists(" + id(options.leftPrefix(), dataColumn) + ",'$?(");
			} else {
				stmt.append(" && ");
				passing.append(", ");
			}
			stmt.append("(@." + fieldName + " == $P" + keyCount + ")");
			// With a right prefix, such as the upsert's "incoming.", the key value comes from that
			// row and no bind parameter is registered.
			if (options.rightPrefix() != null) {
				passing.append(id(options.rightPrefix(), column));
			} else {
				passing.append(bv(column));
				addParameter(params, p(column));
			}
			passing.append(" as P" + keyCount);
			keyCount++;
		}
		// keyCount is still 0 here when there are no key columns or when a RESID key was found.
		if (keyCount == 0) {
			super.generateKeyCondition(metadata, stmt, params, options);
		} else {
			stmt.append(")'");
			stmt.append(passing);
			stmt.append(")");
		}
		// The etag check is appended in every case. When the If-Match bind is null, nvl falls back
		// to the row's own etag column. The "error on mismatch" clause asks the database to raise
		// an error when the etags differ.
		if (options.indenting()) stmt.append(" and\n").append(options.indentation());
		else                     stmt.append(" and ");
		stmt.append("etag_matches(");
		stmt.append(colId(options.leftPrefix(), etagColumnName));
		stmt.append(", nvl(");
		stmt.append(bv(ImplicitParameter.IF_MATCH_ETAG.toString(), BasicAction.P_DEFAULT));
		stmt.append(", ");
		stmt.append(colId(options.leftPrefix(), etagColumnName));
		stmt.append(") error on mismatch)");
		addParameter(params, ImplicitParameter.IF_MATCH_ETAG.asParameter());
	}
	
	/**
	 * Defines the jsonKeyValue
	 * @param context JSON expression the key is read from
	 * @param column target column
	 * @return representation of the key value
	 */
	protected String jsonKeyValue(String context, Column column) {
		StringBuilder sb = new StringBuilder();
		// Uses the same five-character strip as generateKeyCondition. For example, context DATA
		// and column $.id.empno give json_value(DATA,'$.empno').
		String fieldName = column.name().substring("$.id".length() + 1);
		sb.append("json_value(" + context + ",'$." + fieldName + "')");
		return sb.toString();
	}
	
	/**
	 * Defines the key for an identifier
	 * @param compatibilityHelper compatibilityHelper
	 * @param column target column
	 * @param dataColumn data column
	 * @return representation of a key clause entry
	 */
	private String keyId(CompatibilityHelper compatibilityHelper, JDBCTabularGeneratorMetadata.Column column, JDBCTabularGeneratorMetadata.Column dataColumn) {
		// Delegates with a null prefix, giving unqualified identifiers.
		return keyId(compatibilityHelper, null, column, dataColumn);
	}

	/**
	 * Defines the key for an identifier
	 * @param compatibilityHelper compatibilityHelper
	 * @param prefix table identifier prefix, may be null
	 * @param column target column
	 * @param dataColumn data column
	 * @return representation of a key clause entry
	 */
	private String keyId(CompatibilityHelper compatibilityHelper, String prefix, JDBCTabularGeneratorMetadata.Column column, JDBCTabularGeneratorMetadata.Column dataColumn) {
		StringBuilder sb = new StringBuilder();
		// A RESID key is selected as its own column. Every other key is read from the data column
		// with json_value and followed by the key column identifier as its alias.
		if (!compatibilityHelper.matchesColumnName(JDBCDualityViewGeneratorMetadata.RelationalColumn.RESID, column.name())) {
			sb.append(jsonKeyValue(id(prefix, dataColumn), column));
			sb.append(' ');
		}
		sb.append(id(prefix, column));
		return sb.toString();
	}

	/**
	 * Appends "col = JSON_MERGEPATCH(col, :bind)" through addBinaryOperation and registers the
	 * column's bind parameter. Shared by patchItem and patchCollection.
	 */
	static void addJSONMergePatchOperation(StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, Column column) {
		String leftOperand = id(column);
		String rightOperand = "JSON_MERGEPATCH(" + leftOperand + ", " + bv(column) + ")";
		addBinaryOperation(stmt, leftOperand, "=", rightOperand);
		addParameter(params, p(column));
	}
	
	/**
	 * Each statement method builds its own StringBuilder and parameter map, so this one instance
	 * keeps no state between calls.
	 */
	public static DualityViewStatements INSTANCE = new DualityViewStatements();
	
	
}
