/*
 * Answers a request whose first "oper" parameter is "dataguide" by reading the JSON data guide of
 * table columns from the database and writing all of them as JSON to the wrapper's writer.
 * processDataGuideRequest drives the flow. getTableHelpers turns the schema, table and column
 * parameters into TableHelper work items. isDBAUser is called once to choose between the DBA_ and
 * ALL_ dictionary views. Column lists are then filled from the dictionary when needed, and
 * getDataGuidesForColumns returns name/dataguide pairs. Columns with no stored guide are computed
 * with json_dataguide in one query, after the schema and table names pass DBMS_ASSERT checks.
 */
package oracle.dbtools.crest.imports.metadata;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.RequestManager.ContentWrapper;
import oracle.dbtools.crest.imports.metadata.RequestManager.RequestResult;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.metadata.JSONObjToStreamTransformer;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.common.util.Closeables;

public class DataGuideRequestProcessor {
	/**
	 * Returns null unless the first "oper" value is "dataguide" (case ignored), so
	 * RequestManager.handleRequest moves on to the next processor. Otherwise the result is always
	 * marked processed, even when no table matched or writing failed. returnedWriter is set only
	 * after the JSON array has been written and flushed.
	 */
	public static RequestResult processDataGuideRequest(Connection conn, String url, ContentWrapper cw, Map<String, Boolean> options) {
		String[] opers = cw.getParameterValues("oper");
		if ( opers != null && opers.length > 0 ) {
			String oper = opers[0];
			if ( oper != null &&  "dataguide".equalsIgnoreCase( oper  )  ) {
				List<String[]> guides = new ArrayList<>();
				RequestResult rr = new RequestResult();
				rr.contentType = RequestManager.CT_JSON_UTF8;
				String[] columns = cw.getParameterValues("column");
				List<TableHelper> list = getTableHelpers( conn, url, cw );
				boolean dbaUser = false;
				// The DBA check costs database round trips, so it runs only when there is at least
				// one table, and its single result is shared by every table's queries.
				if ( list.size() > 0 )  {
					dbaUser = isDBAUser(conn);
				}
				for ( TableHelper th : list ) {
					try {
						// The allColumns ("*") and declaredJsonColumns modes start with an empty
						// column list that must be filled from the dictionary first; explicit
						// columns were already listed by getTableHelpers.
						if ( th.allColumns ) {
							getCompatibleForJsonColumns( conn,  th, dbaUser);
							guides.addAll( getDataGuidesForColumns (conn,  th  , dbaUser ) );
						} else if  (  th.declaredJsonColumns) {
							getDeclaredJsonColumns( conn,  th, dbaUser);
							guides.addAll( getDataGuidesForColumns (conn,  th  , dbaUser ) );
						} else {
							guides.addAll( getDataGuidesForColumns (conn,  th  , dbaUser ) );
						}
					} catch ( Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				try {
					// Output happens once, after every table has been processed, so a client
					// receives either the whole array or nothing.
					JSONObjToStreamTransformer.addListOfObjectsInArrays(guides, cw.getWriter(), true);
					cw.getWriter().flush();
					rr.returnedWriter = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				rr.processed = true;
				return rr;
			}
		}
		return null;
	}
	
	/**
	 * With no non-empty schema or no table, the list is empty. Explicit columns are used only when
	 * exactly one table is given; with several tables each helper gets declaredJsonColumns and the
	 * column parameters are ignored. Example: schema=S, table=T, column=A, column=(B,C) gives two
	 * helpers for S.T, one with [A] and one with [B, C].
	 */
	static List<TableHelper> getTableHelpers(Connection conn, String url, ContentWrapper cw) {
		List<TableHelper> list = new ArrayList<>();
		String defSchema = cw.getParameter("schema");
		String[] tables = cw.getParameterValues("table");
		String[] columns = cw.getParameterValues("column");
		if (defSchema != null && ! defSchema.isEmpty() && tables != null && tables.length > 0) {
			if ( tables.length == 1 && columns != null && columns.length > 0 ) {
				String table = tables[0];
				for (String column : columns) {
					TableHelper th = new TableHelper();
					th.schema = defSchema;
					th.table = table;
					// A "*" anywhere among the columns discards the helpers built so far and
					// returns a single allColumns helper, so later column values are never read.
					if ( "*".equals(column) ) {
						if ( list.size() > 0 ) {
							list.clear();
						}
						th.allColumns = true;
						list.add(th);
						return list;
					} else  if (column.startsWith("(", 0) && column.endsWith(")")) {
						String comp = Token.getValBetweenBrackets(column);
						String[] parts = comp.split(",");
						for (String part : parts) {
							th.columns.add(part);
						}
					} else {
						th.columns.add(column);
					}
					list.add(th);
				}
			} else {
				for (String table : tables) {
					TableHelper th = new TableHelper();
					th.schema = defSchema;
					th.table = table;
					th.declaredJsonColumns =true;
					list.add(th);
				}
			}
		}
		return list;
	}

	/**
	 * Ignores all its arguments and returns one fixed four-element entry.
	 */
	public static List<String[]> getDataGuideForColumns(Connection conn, String url, ContentWrapper cw, Map<String, Boolean> options) {
		List<String[]> list = new ArrayList<>();
		String[] guide = {"name", "column1", "dataGude", "{\r\n" + 
				"\r\n" + 
				"    \"class\": \"oracle.dbtools.crest.model.design.storage.oracle.v10g.SequenceOraclev10g\",\r\n" + 
				"    \"objectType\": \"SEQUENCE\",\r\n" + 
				"    \"name\": \"DEF_SEQUENCE1\",\r\n" + 
				"    \"sourceObjSchema\": \"DMWTEST\",\r\n" + 
				"    \"sourceObjName\": \"DEF_SEQUENCE1\",\r\n" + 
				"    \"commentInRDBMS\": \"\",\r\n" + 
				"    \"cache\": \"20\",\r\n" + 
				"    \"cycle\": \"NO\",\r\n" + 
				"    \"incrementBy\": \"1\",\r\n" + 
				"    \"maxValue\": \"9999999999999999999999999999\",\r\n" + 
				"    \"minValue\": \"1\",\r\n" + 
				"    \"noCache\": \"NO\",\r\n" + 
				"    \"order\": \"NO\",\r\n" + 
				"    \"session\": \"NO\",\r\n" + 
				"    \"startWith\": \"1\",\r\n" + 
				"    \"user\": \"DMWTEST\",\r\n" + 
				"    \"userName\": \"DMWTEST\",\r\n" + 
				"    \"lastNumber\": \"1\",\r\n" + 
				"    \"synonyms\": [ ]\r\n" + 
				"\r\n" + 
				"}"};
		list.add(guide);
		return list;
	}

	/**
	 * Counts as DBA access when both dictionary queries can be prepared and executed; their rows
	 * are never inspected. Any exception or a null connection yields false.
	 */
	public static boolean isDBAUser ( Connection conn ) {
		if ( conn != null ) {
			PreparedStatement statement = null;
			ResultSet rs = null;
			try  {
				try {
					String sql = "SELECT 1 FROM DBA_USERS where username = 'SYSTEM'";
					statement = conn.prepareStatement(sql);
					rs = statement.executeQuery();
					// The first pair is closed here because the variables are reused, and the
					// finally block closes only the last pair.
					Closeables.close(rs, statement);
					sql = "SELECT count(*) FROM DBA_ALL_TABLES where owner = 'sYSt3478'";
					statement = conn.prepareStatement(sql);
					rs = statement.executeQuery();
					return true;
				} catch ( SQLException se ) {
					return false;
				} finally {
					Closeables.close(rs, statement);
				}
			} catch ( Exception ex) {
				return false;
			}
		}
		return false;
	}

	private static void initJSON_DataGuides(Connection sqlConnection, List<TableHelper> helpers) throws Exception {
		boolean dbaUser = isDBAUser(sqlConnection);
        String schemaName = "";
        String cur_schema = "";
        try{
            schemaName = sqlConnection.getMetaData().getUserName();
        } catch (Exception e) {
        }
		for ( TableHelper th : helpers ) {
			if ( th.allColumns ) {

			} else if  (  th.declaredJsonColumns ) {
			}
		}
		List<DBObject> flat_dgs = new ArrayList<>();
		List<DBObject> hier_dgs = new ArrayList<>();
        if(hier_dgs.size() > 0)
        {
            // Hierarchical guides come from DBMS_JSON.GET_INDEX_DATAGUIDE, which derives them from
            // the JSON search index on the column.
            String sql = "select DBMS_JSON.GET_INDEX_DATAGUIDE(?,?,DBMS_JSON.FORMAT_HIERARCHICAL, DBMS_JSON.PRETTY) from dual";
            try (final PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
                for ( DBObject dbo :  hier_dgs) {
                	Table table = dbo.getTable();
                	List<Column> columns = table.getJSONColumnsIndexed();
                	if ( columns.size() > 0 ) {
                		String tableName = table.getName();
		                for (Column col: columns) {
		                	try  {
				                statement.setString(1, tableName);
				                statement.setString(2, col.getName());
				                try (final ResultSet rs = statement.executeQuery()) {
				                	if (rs != null) {
				                        if (rs.next()) {
				                            final Clob clob = rs.getClob(1);
				                            if (clob != null) {
				                                final String json = clob.getSubString(1, (int)clob.length());
				                                if (json != null) {
				                                    col.setJsonDataGuide(json);
				                                }
				                            }
				                        }
				                        rs.close();
				                    }
				                }
		                	} catch ( Exception e) {
		                        Logger.error_("MOHTableOracle.initJSON_DataGuides(): hier dg", e);
					        }
		                }	
                	}
                }
            }
        }
        if(flat_dgs.size()>0)
        {
            // Flat guides are read from the json_dataguides dictionary view, with the DBA_ variant
            // when the DBA check passed.
            String sql = "select dataguide from all_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            if ( dbaUser ) {
                sql = "select dataguide from dba_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            }
            try (final PreparedStatement statement = sqlConnection.prepareStatement(sql))
            {
                for ( DBObject dbo :  flat_dgs) {
                	Table table = dbo.getTable();
                	List<Column> columns = table.getJSONColumnsIndexed();
                	if ( columns.size() > 0 ) {
                		String tableName = table.getName();
		                for (Column col: columns) {
		                	try  {
				                statement.setString(1,table.getSchema());
				                statement.setString(2, tableName);
				                statement.setString(3, col.getName());
				                try (final ResultSet rs = statement.executeQuery()) {
				                    if(rs!=null)
				                    {
				                        if(rs.next()) {
				                            Clob clob = rs.getClob(1);
				                            final String json = clob.getSubString(1, (int)clob.length());
				                            if(json!=null) {
				                                col.setJsonDataGuide(json);
				                            }
				                        }
				                        rs.close();
				                    }
				                }
		                	} catch ( Exception e) {
		                        Logger.error_("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
					        }
		                }	
                	}
                }
            }
        }
	}

	/**
	 * Appends to th.columns every column that the dictionary lists as a declared JSON column of
	 * th.schema/th.table. Query errors are logged and swallowed, so the list keeps whatever was
	 * read before the failure.
	 */
	private static void getDeclaredJsonColumns(Connection conn, TableHelper th, boolean dbaUser) throws Exception{
		if ( th.schema != null && th.table!=null ){	
            String sql = "select column_name from all_json_columns where owner = ? and table_name= ?";
            if ( dbaUser ) {
                sql = "select column_name from dba_json_columns where owner = ? and table_name= ? ";
            }
            try (final PreparedStatement statement = conn.prepareStatement(sql)) {
                try  {
		                statement.setString(1, th.schema);
		                statement.setString(2, th.table);
		                try (final ResultSet rs = statement.executeQuery()) {
		                    if(rs != null ) {
		                        while (rs.next())  {
		                            String column = rs.getString(1);
		                            th.columns.add(column);
		                       }
		                       rs.close();
		                    }
		                }
	            } catch ( Exception e) {
	                Logger.error_("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
		        }
        	}
    	}
	}

	private static void getCompatibleForJsonColumns(Connection conn, TableHelper th, boolean dbaUser) throws Exception {
		if ( th.schema != null && th.table!=null ){	
            // Candidate JSON columns are VARCHAR2 with data_length over 260, or BLOB, CLOB or JSON
            // type. Example: a VARCHAR2(4000) column qualifies and a VARCHAR2(200) column does
            // not.
            String sql = "select column_name from all_tab_columns where owner = ? and table_name = ? and ((data_type ='VARCHAR2' and data_length>260) or (data_type in ('BLOB','CLOB','JSON')))";
            if ( dbaUser ) {
                sql = "select column_name from dba_tab_columns where owner = ? and table_name = ? and ((data_type ='VARCHAR2' and data_length>260) or (data_type in ('BLOB','CLOB','JSON')))";
            }
            try (final PreparedStatement statement = conn.prepareStatement(sql)) {
                try  {
		                statement.setString(1, th.schema);
		                statement.setString(2, th.table);
		                try (final ResultSet rs = statement.executeQuery()) {
		                    if(rs != null ) {
		                        while (rs.next())  {
		                            String column = rs.getString(1);
		                            th.columns.add(column);
		                       }
		                       rs.close();
		                    }
		                }
	            } catch ( Exception e) {
	                Logger.error_("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
		        }
        	}
    	}
	}

	/**
	 * Returns {"name", quoted column, "dataguide", json} arrays, and nothing when the helper has
	 * no columns. The first pass reuses one prepared statement to read each column's stored guide.
	 * Columns without a row go to notprocessed for the second pass. A column whose query throws is
	 * logged and is neither listed nor retried.
	 */
	private static List<String[]> getDataGuidesForColumns(Connection conn, TableHelper th, boolean dbaUser) throws Exception {
		List<String[]> list = new ArrayList<>();
		if ( th.schema != null && th.table!=null && th.columns.size() > 0 ){	
            String sql = "select dataguide from all_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            if ( dbaUser ) {
                sql = "select dataguide from dba_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            }
            List<String> notprocessed = new ArrayList<>();
            try (final PreparedStatement statement = conn.prepareStatement(sql)) {
            	for ( String column : th.columns ) {
            		try  {
		                statement.setString(1, th.schema);
		                statement.setString(2, th.table);
		                statement.setString(3, column);
		                try (final ResultSet rs = statement.executeQuery()) {
                    		String json;
		                    if(rs != null ) {
		                        if(rs.next())  {
		                            final Clob clob = rs.getClob(1);
		                            // CLOB positions are 1-based, so starting at 1L with the full
		                            // length reads the whole guide.
		                            json = clob.getSubString(1L, (int)clob.length());
			                        if (json != null) {
			                        	String[] dg = {"name", enQuoteName(column), "dataguide", json};
			                        	list.add(dg);
			                    	} else {
			                    		notprocessed.add(column);
			                    	}
		                    	} else {
		                    		notprocessed.add(column);
		                    	}
		                        rs.close();
		                    } else {
		                    	notprocessed.add(column);
		                    }
		                }
		            } catch ( Exception e) {
		                Logger.error_("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
			        }
		        } 
	        }

	        // columns without a stored data guide: compute it with json_dataguide over the table
	        if (notprocessed.size() > 0) {
	        	// The second pass computes the missing guides from the table data itself.
	        	PreparedStatement statement = null;
	        	ResultSet rs = null;
	        	try {
	        		// isSchemaName and isObjectName throw when DBMS_ASSERT rejects a name. A bad
	        		// name therefore jumps to the catch and becomes an error entry instead of
	        		// reaching the concatenated SQL.
	        		boolean valid = isSchemaName(conn, th.schema);
	        		if ( valid ) {
	        			String tname = th.table;
	        			if ( tname != null ) {
	        				// Quoting keeps the table name's case. The qualified "S"."T" form is
	        				// then checked as a whole object name.
	        				tname = quoteIdentifier(tname);
	        			}
	        			String qualifiedName = quoteIdentifier(th.schema)+"."+tname;
	        			valid = isObjectName(conn, qualifiedName);
	        			if ( valid ) {
		        			// One query builds all the missing guides at once, with one
		        			// json_dataguide aggregate per column. Example: notprocessed [A, B] on
		        			// S.T gives select json_dataguide("A"), json_dataguide("B") from
		        			// "S"."T".
		        			sql = "select ";
		        			boolean first = true;
		        			for ( String column : notprocessed ) {
		        				if ( ! first ) {
		        					sql += ",";
		        				} else {
		        					first = false;
		        				}
		        				// quoted identifiers cannot contain double quotes
		        				sql +=" json_dataguide(\""+column.replace("\"", "")+"\") ";
		        			}
		        			sql +=" from "+qualifiedName;
		        			statement = conn.prepareStatement(sql);
		        			rs = statement.executeQuery();
		        			String json;
		        			if ( rs != null && rs.next() ) {
		        				// Result columns follow the order of notprocessed. k starts at 1
		        				// and advances for every column, including columns whose guide is
		        				// empty and is skipped.
		        				int k = 1;
		        				for ( String column : notprocessed ) {
		        					Clob clob = rs.getClob(k);
		        					if ( clob != null && clob.length() > 0) {
			       			            json = clob.getSubString(1L, (int)clob.length());
				                        if (json != null && ! json.isEmpty()) {
				                        	String[] dg = {"name", enQuoteName(column), "dataguide", json};
				                        	list.add(dg);
				                    	} 
			        				}
			        				k++;
		        				}
		        			}
		        		}
	        		}
	        	} catch (Exception e) {
	        		// The message is JSON-encoded and quoted into an {"error", message} entry, so
	        		// the client learns why the computed guides are missing. An exception without
	        		// a message adds nothing.
	        		String mes = e.getMessage();
	        		if ( mes != null && ! mes.isEmpty() ) {
						String[] er = {"error", enQuoteName( StringUtilities.encodeAttributeValueJSON(mes) ) };
		        		list.add(er);
					}
					e.printStackTrace();
				} finally {
                    Closeables.close(rs, statement);
                }
	        }
    	}
    	return list;
	}
	
	/**
	 * Wraps the value in double quotes unless it already starts and ends with one. A lone "\""
	 * counts as quoted and is returned unchanged.
	 */
	static String enQuoteName( String value) {
		if ( value.startsWith("\"") && value.endsWith("\"") ) {
			return value;
		}
		return "\""+value+"\"";
	}

	// quoted identifiers cannot contain double quotes
	private static String quoteIdentifier( String value) {
		// Strips one enclosing pair of quotes, removes any quotes left inside, and wraps the
		// result again. Example: "\"A\"B\"" becomes "\"AB\"" and "x" becomes "\"x\"". A lone quote
		// is shorter than 2, so it becomes "\"\"".
		String name = value;
		if ( name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"") ) {
			name = name.substring(1, name.length() - 1);
		}
		return "\""+name.replace("\"", "")+"\"";
	}
	
    /**
     * DBMS_ASSERT.SCHEMA_NAME raises an error unless the schema exists. That error is logged and
     * rethrown, so callers get either true or an exception, never false.
     */
    public static boolean isSchemaName(Connection conn, String name) throws Exception {
	    String sql = "SELECT sys.DBMS_ASSERT.SCHEMA_NAME( ? ) FROM dual";
	    PreparedStatement statement = null;
	    ResultSet rs = null;
	    try {
	        statement = conn.prepareStatement(sql);
	        statement.setString(1, name);
	        rs = statement.executeQuery();
	        return true;
	    } catch(Exception e) {
	        Logger.error_("Bad schema name - " + name, e);
	        throw e;
	    } finally {
	        Closeables.close(rs, statement);
	    }
	}

	/**
	 * DBMS_ASSERT.SQL_OBJECT_NAME raises an error unless the name resolves to an existing object.
	 * As with isSchemaName, the error is rethrown rather than turned into false.
	 */
	public static boolean isObjectName(Connection conn, String name) throws Exception {
        String sql = "SELECT sys.DBMS_ASSERT.SQL_OBJECT_NAME( ? ) FROM dual";
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);
            statement.setString(1, name);
            rs = statement.executeQuery();
            return true;
        } catch (Exception e) {
            Logger.error_("Bad object name - " + name, e);
            throw e;
        }
         finally {
            Closeables.close(rs, statement);
        }
    }

	public static void main(String[] args) {
	
	}
	
	/**
	 * Per-table work item. schema and table name the target, the two flags choose how columns gets
	 * filled, and columns lists the names whose guides are looked up.
	 */
	static class TableHelper {
		public String schema;
		public String table;
		public boolean allColumns;
		public boolean declaredJsonColumns;
		public List<String> columns = new ArrayList<>();
		public List<String[]> dguides = new ArrayList<>();
	}
}
