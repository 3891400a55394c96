/*
 * Lists the result columns of a SQL query as response parameters by running a PL/SQL block that
 * parses the query with DBMS_SQL and returns a JSON description of its columns. The public
 * getSQLParameters fetches that JSON, extracts cursor sub-queries with CursorParser, and hands
 * both to buildParametersFromJSON, which makes one OUT parameter per column. For each CURSOR
 * column, it re-enters the private depth-checked getSQLParameters with the cursor's sub-query, so
 * nested cursor columns get their own column lists. The recursion is bounded by
 * MAX_CURSOR_INTROSPECTION, and every call shares the single injected connection and prepared call
 * statement.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.parsers.CursorParser;
import oracle.dbtools.rest.metadata.catalog.swagger.parsers.CursorQuery;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;

@Provides
public class SQLParameters {
	
	/**
	 * Connection on which every describe call runs; it is shared by all recursive calls.
	 */
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final JSONObjects jsonObjects;
	private final Log log;
	/**
	 * Prepared once in the constructor and reused for each describe call.
	 */
	private final Statement querycolumnsMeta;
    private final ORDSTypes types;

	/**
	 * Depth limit checked by the private getSQLParameters: top-level columns use depth 0, a
	 * cursor's columns arrive there with depth 1 (allowed), and a cursor nested inside that
	 * arrives with 3 and yields an empty list.
	 */
	private static final int MAX_CURSOR_INTROSPECTION = 1;
	private static final String CURSOR_TYPE = "CURSOR";

	@Inject
	public SQLParameters(Connection conn, JDBCStatements jdbc, Statements stmts, JSONObjects jsonObjects, Log log, ORDSTypes types) {
		this.conn = conn;
		this.jdbc = jdbc;
		// The bind names match :json_columns and :query in QUERY_COLUMNS_META, so the JSON comes
		// back through the OUT parameter.
		this.querycolumnsMeta = stmts.call()
				.append(QUERY_COLUMNS_META)
				.parameter("json_columns", String.class, ParameterAccess.OUT)
				.parameter("query", String.class)
				.build();

		this.jsonObjects = jsonObjects;
		this.log = log;
		this.types = types;
	}

	/**
	 * Entry point: describes the query's columns and starts cursor expansion at depth 0.
	 */
	public List<Parameter> getSQLParameters(String source) {
		String rawJSON = getJSONSQLParameters(source);
		Map<String, CursorQuery> cursorMap = new CursorParser().extractCursorsFromQuery(source);

		return buildParametersFromJSON(rawJSON, cursorMap, 0);
	}

	/**
	 * Recursive form used only for cursor columns; it returns an empty list once depth exceeds
	 * MAX_CURSOR_INTROSPECTION.
	 */
	private List<Parameter> getSQLParameters(String source, int depth) {
		if (depth > MAX_CURSOR_INTROSPECTION) {
			this.log.finest("Max cursor introspection reached for SQL Parameters.");
			return new ArrayList<>();
		}
		String rawJSON = getJSONSQLParameters(source);
		Map<String, CursorQuery> cursorMap = new CursorParser().extractCursorsFromQuery(source);
		
		// Incrementing here as well as at the call site makes depth rise by two per cursor level.
		return buildParametersFromJSON(rawJSON, cursorMap, depth+1);
	}

	/**
	 * Returns the JSON text, or an empty string if the database call fails, which the caller turns
	 * into an empty parameter list.
	 */
	private String getJSONSQLParameters(String source) {
		String rawJSON = "";
		try (BindableCall query = this.jdbc.call(this.conn, this.querycolumnsMeta)) {
			ImmutableMap<String, Object> parameters = Immutables.maps().builder()
					.add("query",source)
					.add("json_columns",rawJSON)
					.build();

			query.bind(parameters);
			BindableCallResults result = query.execute();
			rawJSON = result.get("json_columns", String.class);
		} catch (SQLException e) {
			this.log.warning("Could not retrieve column information.");
		}
		
		return rawJSON;
	}

	private List<Parameter> buildParametersFromJSON(String rawJSON, Map<String, CursorQuery> cursorMap, int depth) {
		List<Parameter> paramList = new ArrayList<>();

		// Empty JSON means the describe failed, so no parameters are produced.
		if (!NullOrEmpty.nullOrEmpty(rawJSON)) {
			JSONObject root = (JSONObject) this.jsonObjects.read(rawJSON);
			JSONArray columns = (JSONArray) root.get("cols");
	
			for (Object columnObject : columns.values()) {
				JSONObject column = (JSONObject) columnObject;
				Parameter param = new Parameter();
				param.isAutoREST = false;
				param.name = (String) column.get("col_name");
				// The lowercased name is the display name, while bindName keeps the column name
				// exactly as described.
				if (param.name != null) {
					param.name = param.name.toLowerCase();
				}
				param.bindName = (String) column.get("col_name");
				param.sourceType = "RESPONSE";
				param.accessMethod = "OUT";
				param.paramType = (String) column.get("col_type_name");
				// When the database gives no type name, the generic name derived from the numeric
				// type code in the PL/SQL block is normalized instead.
				if (NullOrEmpty.nullOrEmpty(param.paramType)) {
					param.paramType = this.types.normalizeComplexType((String) column.get("col_type_gen_name"));
				}
				if (param.paramType.equals(CURSOR_TYPE)) {
					String cursorKey = (String) column.get("col_name");
					// CursorParser results are keyed by the column name as described, not the
					// lowercased name.
					CursorQuery cursorQuery = cursorMap.get(cursorKey);

					if (cursorQuery != null) {
						String cursorWhereLessSource = cursorQuery.getWhereLess();
						param.cursorColumns = getSQLParameters(cursorWhereLessSource, depth+1);
						// If the cursor query with its WHERE clause removed yields no columns, its
						// super-join form is tried next; a missing cursor entry leaves
						// cursorColumns unset.
						if ((param.cursorColumns == null) || (param.cursorColumns.size() == 0)) {
							this.log.finest("Cursor introspection falling back to superjoin");
							String cursorSuperJoin = cursorQuery.getSuperJoin();
							param.cursorColumns = getSQLParameters(cursorSuperJoin, depth+1);
						}
					}
				}
				param.accessMethod = "OUT";
				param.comments = "";
				paramList.add(param);
			}
		}

		return paramList;
	}
	
	/**
	 * Parses :query without executing it, describes every column with DESCRIBE_COLUMNS3, and
	 * builds {"cols":[...]} with one object per column, escaping double quotes in names. The
	 * trailing comma of the last object is cut off before ']}' is appended. Any error closes the
	 * cursor and is re-raised to the Java caller.
	 */
	private final static String QUERY_COLUMNS_META = "DECLARE\n" + 
			" c           NUMBER;\n" + 
			" d           NUMBER;\n" + 
			" col_cnt     INTEGER;\n" + 
			" f           BOOLEAN;\n" + 
			" rec_tab     DBMS_SQL.DESC_TAB3;\n" + 
			" col_num    NUMBER;\n" + 
			" l_json     varchar2(32000) :='{\"cols\":[';\n" + 
			" function print_rec(rec in DBMS_SQL.DESC_REC3) return varchar2 as\n" + 
			" BEGIN\n" + 
			"   return '{'||\n" + 
			"   '\"col_name\" : \"'||REPLACE(rec.col_name, '\"', '\\\"')||'\",'\n" + 
			"   || '\"col_type_name\" : \"'||rec.col_type_name||'\",'\n" + 
			"   ||'\"col_type_name_len\" : \"'|| rec.col_type_name_len||'\",'\n" + 
			"   ||'\"col_type\" : \"'||rec.col_type||'\",'\n" + 
			"   ||'\"col_type_gen_name\" : \"'||case\n" +
			"   when rec.col_type = 1 then 'VARCHAR2'\n" + 
			"   when rec.col_type = 2 then 'NUMBER'\n" + 
			"   when rec.col_type = 8 then 'LONG'\n" +
			"   when rec.col_type =  9 then 'VARCHAR'\n" +
			"   when rec.col_type =  11 then 'ROWID'\n" +
			"   when rec.col_type =  12 then 'DATE'\n" +
			"   when rec.col_type =  23 then 'RAW'\n" +
			"   when rec.col_type =  69 then 'ROWID'\n" +
			"   when rec.col_type =  96 then 'CHAR'\n" +
			"   when rec.col_type =  100 then 'BINARY_FLOAT'\n" +
			"   when rec.col_type =  101 then 'BINARY_DOUBLE'\n" +
			"   when rec.col_type =  102 then 'CURSOR'\n" +
			"   when rec.col_type =  105 then 'MLSLABEL'\n" +
			"   when rec.col_type =  106 then 'MLSLABEL'\n" +
			"   when rec.col_type =  112 then  'CLOB'\n" +
			"   when rec.col_type =  113 then 'BLOB'\n" +
			"   when rec.col_type =  114 then 'BFILE'\n" +
			"   when rec.col_type =  115 then 'CFILE'\n" +
			"   when rec.col_type =  178 then 'TIME'\n" +
			"   when rec.col_type =  179 then 'TIME WITH TIME ZONE'\n" +
			"   when rec.col_type =  180 then 'TIMESTAMP'\n" +
			"   when rec.col_type =  181 then 'TIMESTAMP WITH TIME ZONE'\n" +
			"   when rec.col_type =  208 then 'UROWID'\n" +
			"   when rec.col_type =  231 then 'TIMESTAMP WITH LOCAL TIME ZONE'\n" +
			"   when rec.col_type =  182 then 'INTERVAL YEAR TO MONTH'\n" +
			"   when rec.col_type =  183 then 'INTERVAL DAY TO SECOND'\n" +
			"   when rec.col_type =  119 then 'JSON'\n" +
			"   else 'OTHER'\n" + 
			"end||'\",'\n" + 
			"   ||'\"col_null_ok\" : \"'|| case when rec.col_null_ok then 'true' else'false' end || '\"'\n" + 
			"   ||'},';\n" + 
			" END;\n" + 
			"BEGIN\n" + 
			" c := DBMS_SQL.OPEN_CURSOR;\n" + 
			" DBMS_SQL.PARSE(c, :query, DBMS_SQL.NATIVE);\n" + 
			" --d := DBMS_SQL.EXECUTE(c);\n" + 
			" DBMS_SQL.DESCRIBE_COLUMNS3(c, col_cnt, rec_tab);\n" + 
			"/*\n" + 
			"* Following loop could simply be for j in 1..col_cnt loop.\n" + 
			"* Here we are simply illustrating some PL/SQL table\n" + 
			"* features.\n" + 
			"*/\n" + 
			" col_num := rec_tab.first;\n" + 
			" IF (col_num IS NOT NULL) THEN\n" + 
			"   LOOP\n" + 
			"     l_json := l_json || print_rec(rec_tab(col_num));\n" + 
			"     col_num := rec_tab.next(col_num);\n" + 
			"     EXIT WHEN (col_num IS NULL);\n" + 
			"   END LOOP;\n" + 
			" END IF;\n" + 
			"l_json := substr(l_json,0,length(l_json)-1) || ']}';\n" + 
			" DBMS_SQL.CLOSE_CURSOR(c);\n" + 
			" :json_columns := l_json;\n" + 
			"EXCEPTION\n" +
			" WHEN OTHERS THEN\n" +
			"   IF DBMS_SQL.IS_OPEN(c) THEN\n" +
			"     DBMS_SQL.CLOSE_CURSOR(c);\n" +
			"   END IF;\n" +
			"   RAISE;\n" +
			"END;\n";
}
