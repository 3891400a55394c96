/*
 * Drives the database-side DBMS_AV_AUTO package to find column hierarchies inside one table and
 * join candidates between a fact table and dimension tables, and reads per-column profile
 * statistics. The constructor installs the package when needed and reads its version, and that
 * version decides whether calls pass the newer BUSINESSMODEL and column-list arguments.
 * calculateRelationships returns source/relationship/target rows, which fillClassValues merges
 * with distinct counts into the o2m matrix and o2o array exposed by the getters. Failures are
 * logged, bump a shared atomic counter, and may turn PLSQL use off in GlobalEnv. JSON arguments
 * longer than one literal block are split into concatenated CLOB pieces.
 */
package oracle.schema.analysis.core;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

public class PLSQLAVPackage {
	/**
	 * Static, so each new instance overwrites the connection seen by every other instance.
	 */
	public static Connection currentConn = null;
    /**
     * Counts failed package calls; several threads may increment it, so it is atomic.
     */
    public final AtomicInteger plsqlErrorCounter = new AtomicInteger(0);
	
    /**
     * Order matters: installPackageIfNeeded may clear usePLSQL4O2M on an old server before the
     * flags are tested, and version stays null when every flag is off, which makes
     * pLSQLVersionErlierThen choose the older call forms.
     */
    public PLSQLAVPackage(Connection conn, String projectName) {
    	currentConn = conn;
		this.projectName=projectName;
		resetPlsqlErrorCounter();
		
		installPackageIfNeeded(conn, false);
		if (GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK || GlobalEnv.getUsePLSQL()) 
			version = getVersion(conn);
	}
	
    public void resetPlsqlErrorCounter() {
    	plsqlErrorCounter.set(0);
    }
    
    public int getPlsqlErrorCounter() {
    	return plsqlErrorCounter.get();
    }
    
    /**
     * Compare-and-set loop that retries whenever another thread changed the value between the read
     * and the write, so no increment is lost.
     */
    public void incrementPlsqlErrorCounter() {
    	int existingValue;
    	int newValue;
    	 do {
             existingValue =  getPlsqlErrorCounter();
             newValue = existingValue + 1;
         } while(! plsqlErrorCounter.compareAndSet(existingValue, newValue));
    }
	
	private static long sampleSizeInRows4O2M = PropEnv.getPropEnv("sampleSizeInRows",50000);
	/**
	 * Passed as the maxsize argument of findhier_tf in both query forms.
	 */
	private static long maxsize = PropEnv.getPropEnv("PLSQLAVPackageMaxSize",9999999);
	private long sampleSizeInRows4FK2PK = PropEnv.getPropEnv("SchemaBrowseSampleSize",100000);
	/**
	 * Package versions earlier than this threshold get the older call signatures without
	 * BUSINESSMODEL or columnlist.
	 */
	private static String PLSQLAVChangeVersion =  PropEnv.getPropEnv("PLSQLAVChangeVersion", "21.5.999.0.484");
	private String progressIndicatorName = "";
	
	public String getProgressIndicatorName() {
		return progressIndicatorName;
	}

	public void setProgressIndicatorName(String progressIndicatorName) {
		this.progressIndicatorName = progressIndicatorName;
	}

	/**
	 * Longest text embedded as a single quoted literal; anything from this length upward is split
	 * by convertToCLOBSIfNeeded.
	 */
	private static final int maxLiteralBlock = 3000;
	
	private static String getDDLString() {
		return PLSQLPackageDDLString.getDDLString();
	}

	// Doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * True when at least one row exists for package AUTOAV; any error, such as lacking access to
	 * the dictionary view, yields false, which leads the caller to attempt an install.
	 */
	private static boolean isPackageInstalled(Connection conn) {
		boolean installed = false;
		
		String query = "select * from SYS.DBA_PROCEDURES where object_type='PACKAGE' AND OBJECT_NAME ='AUTOAV'";
		try (Statement stmt = conn.createStatement()) {
			ResultSet rset = stmt.executeQuery(query);
			installed = rset.next();
		} catch (Exception e) {
			AnalysisLogger.log("Failed AUTOAVPLSQL (INSTALL) Query: "+query + " ; ERROR " + e.getMessage());
			installed = false;
		}
		
		return installed;
	}
	
	/**
	 * Returns false only when the install DDL fails; it returns true when no install was needed or
	 * attempted.
	 */
	public static boolean installPackageIfNeeded(Connection conn, boolean force) {
		boolean installed = true;		
		int majorVersion;
		int minorVersion;
		
		if (GlobalEnv.usePLSQL4O2M) {
			try {
				DatabaseMetaData dbMetaData = conn.getMetaData();
				majorVersion = dbMetaData.getDatabaseMajorVersion();
				minorVersion = dbMetaData.getDatabaseMinorVersion();
			
				// For example 12.1 disables O2M, 12.2 keeps it, and 11.2 disables it.
				if (majorVersion < 12 || (majorVersion == 12 && minorVersion<2)) {
					AnalysisLogger.log("populatePLSQLPackage: Oracle Version too old ("+majorVersion+"."+minorVersion+") - cannot use o2m plsql");
					GlobalEnv.usePLSQL4O2MDEBUG=false;
					GlobalEnv.usePLSQL4O2M=false;
				}
					
				
			} catch (Exception e) {
				AnalysisLogger.log("Failed populatePLSQLPackage: Cant read Oracle Server Version - cannot use o2m plsql");
				GlobalEnv.usePLSQL4O2MDEBUG=false;
				GlobalEnv.usePLSQL4O2M=false;
				// Only an unreadable server version also clears the usePLSQL system property.
				System.setProperty("usePLSQL", "false");
			}
			
		}
			
			
		AnalysisLogger.log("usePLSQL           :" + GlobalEnv.getUsePLSQL());
		AnalysisLogger.log("usePLSQLDEBUG      :" + GlobalEnv.usePLSQLDEBUG);
		// Each specific flag is logged only when it differs from the general setting.
		if (GlobalEnv.usePLSQL4O2M!=GlobalEnv.getUsePLSQL())
			AnalysisLogger.log("usePLSQL4O2M       :" + GlobalEnv.usePLSQL4O2M);
		if (GlobalEnv.usePLSQL4O2MDEBUG!=GlobalEnv.usePLSQLDEBUG)
			AnalysisLogger.log("usePLSQL4O2MDEBUG  :" + GlobalEnv.usePLSQL4O2MDEBUG);
		if (GlobalEnv.usePLSQL4FKPK!=GlobalEnv.getUsePLSQL())
			AnalysisLogger.log("usePLSQL4FKPK      :" + GlobalEnv.usePLSQL4FKPK);
		if (GlobalEnv.usePLSQL4FKPKDEBUG!=GlobalEnv.usePLSQLDEBUG)
			AnalysisLogger.log("usePLSQL4FKPKDEBUG :" + GlobalEnv.usePLSQL4FKPKDEBUG);

		if (GlobalEnv.getUsePLSQL()) {
			AnalysisLogger.log("AUTOAVPLSQLversion :" + getVersion(conn));
		}
		
		// The O2M flag tested here may already have been cleared by the version check above.
		if ((GlobalEnv.usePLSQL4O2M||GlobalEnv.usePLSQL4FKPK) && (force || !isPackageInstalled(conn))) {
			try (Statement stmt = conn.createStatement()) {
				String ddl = getDDLString();
				AnalysisLogger.log(ddl);
				stmt.executeUpdate(ddl);
			} catch (Exception e) {
				AnalysisLogger.log("Faild creating AUTOAV package, ERROR:"+e.getMessage());
				installed=false;
			}
		}
		
		return installed;
	}

	private static String createJsonTableObject(String owner, String tableName) {
		String template = "{\"DimOwner\":\"%s\",\"DimTable\":\"%s\"}";
		
		// Quotes are doubled because the JSON is later embedded in a SQL string literal; for owner
		// SALES and table ORDERS this yields {"DimOwner":"SALES","DimTable":"ORDERS"}.
		String res = String.format(template, escapeLiteral(owner), escapeLiteral(SQLOperations.removeDoubleQuoteForPrepareStatement(tableName)));
		
		return res;
	}

	private static String createJsonTableObjectList(String owner, String[] tableName) {
		StringBuilder jsonTableObjectList = new StringBuilder("[");
		
		boolean first=true;
		for (String name : tableName) {
			// Null or empty names are skipped, and commas go only between emitted objects, so
			// all-empty input gives [].
			if (name == null || name.isEmpty())
				continue;
			if (!first) {
				jsonTableObjectList.append(",");
			} else {
				first=false;
			}
			String tableObj = createJsonTableObject(owner, name);
			jsonTableObjectList.append(tableObj);
		}
		jsonTableObjectList.append("]");
		
		
		return convertToCLOBSIfNeeded(jsonTableObjectList);
	}
	
	/**
	 * Consumes the caller's builder by deleting each emitted chunk from it. A 7000-character text
	 * with no quotes at the cut points becomes to_clob of 3000 characters, then 3000, then 1000,
	 * joined with ||; a text of exactly 3000 characters ends with an empty to_clob('') piece.
	 */
	public static String convertToCLOBSIfNeeded(StringBuilder jsonTableObjectList) {
		if (jsonTableObjectList.length()<maxLiteralBlock) {
			return "'"+jsonTableObjectList.toString()+"'";
		}
		
		int split = literalSplitPoint(jsonTableObjectList);
		String tmp = jsonTableObjectList.substring(0,split);
		// Capacity adds room for the roughly 13 wrapper characters each chunk needs.
		StringBuilder newJsonTableObjectList = new StringBuilder(jsonTableObjectList.length()+(jsonTableObjectList.length()*14)/maxLiteralBlock+14);
		jsonTableObjectList.delete(0,split);
		newJsonTableObjectList.append("to_clob('"+tmp);
		while (jsonTableObjectList.length() > maxLiteralBlock) {
			split = literalSplitPoint(jsonTableObjectList);
			tmp = jsonTableObjectList.substring(0,split);
			newJsonTableObjectList.append("')||to_clob('"+tmp);
			jsonTableObjectList.delete(0,split);
		}
		newJsonTableObjectList.append("')||to_clob('");
		newJsonTableObjectList.append(jsonTableObjectList);
		newJsonTableObjectList.append("')");
		
		return newJsonTableObjectList.toString();
	}	
		
	/**
	 * Same chunking, but emits one DBMS_LOB.append statement per chunk on its own line, each
	 * appending to the LOB named by clobName, for use inside a PL/SQL block.
	 */
	public static String convertToCLOBSIfNeeded(StringBuilder jsonTableObjectList, String clobName) {
		if (jsonTableObjectList.length()<maxLiteralBlock) {
			return "'"+jsonTableObjectList.toString()+"'";
		}
		
		int split = literalSplitPoint(jsonTableObjectList);
		String tmp = jsonTableObjectList.substring(0,split);
		StringBuilder newJsonTableObjectList = new StringBuilder(jsonTableObjectList.length()+(jsonTableObjectList.length()*14)/maxLiteralBlock+14);
		jsonTableObjectList.delete(0,split);
		newJsonTableObjectList.append("DBMS_LOB.append("+clobName+",'"+tmp+"');");
		while (jsonTableObjectList.length() > maxLiteralBlock) {
			split = literalSplitPoint(jsonTableObjectList);
			tmp = jsonTableObjectList.substring(0,split);
			newJsonTableObjectList.append("\nDBMS_LOB.append("+clobName+",'"+tmp+"');");
			jsonTableObjectList.delete(0,split);
		}
		newJsonTableObjectList.append("\nDBMS_LOB.append("+clobName+",'");
		newJsonTableObjectList.append(jsonTableObjectList);
		newJsonTableObjectList.append("');");
		
		return newJsonTableObjectList.toString();
	}	

	// Keeps doubled single quotes within one literal block
	private static int literalSplitPoint(StringBuilder text) {
		int end = maxLiteralBlock;
		while (end > 1 && text.charAt(end - 1) == '\'')
			end--;
		return end;
	}

	/**
	 * o2m[i][j] is true while a one-to-many from column i to column j is still possible; the
	 * diagonal is always false.
	 */
	private boolean[][] o2m = null;
	/**
	 * o2o[j] holds the index of the column j is one-to-one with, and 0 means none, so column 0
	 * never takes part.
	 */
	private int[] o2o = null;
	private int nf = 0;
	private HashMap<String, Integer> columns = null;
	/**
	 * Distinct counts per column; the last element is read as the table's row count.
	 */
	private long[] columnStatisticsCD = null;
	private String projectName;

	private String version;

	

	// o2m [column numbers 0-n][column numbers 0 - n]

	public ArrayList<String[]> calculateRelationships(Connection conn, String _table, String projectName, Schema schema) throws Exception {
		if (!GlobalEnv.usePLSQL4O2M)
			return null;
		
		long st = System.currentTimeMillis();
		ArrayList<String[]> res = new ArrayList<String[]>();
		String user;
		String[] row = new String[3];

		String table = _table;
		
		// For SALES.ORDERS with owner SALES this leaves ORDERS, dropping the owner and the dot.
		user = SQLOperations.getUserFromTableName(table);
		if (user != null && !user.isEmpty()) {
			table = table.substring(user.length()+1);
		} else {
			user = conn.getSchema();
		}
		
		String query;
		String limitDimsColsString = generateLimitString(schema, table);
		
		
		if (pLSQLVersionErlierThen(PLSQLAVChangeVersion)) {
			query = "select source_col, relationship, target_col from table(DBMS_AV_AUTO.findhier_tf('%s', '%s', maxsize => %d)) test order by 1, 3, 2";
			query = String.format(query, escapeLiteral(user), escapeLiteral(table), maxsize);
		} else {
			query = "select source_col, relationship, target_col from table(DBMS_AV_AUTO.findhier_tf('%s', '%s', BUSINESSMODEL=>'%s', maxsize => %d"+limitDimsColsString+")) test order by 1, 3, 2";
			query = String.format(query, escapeLiteral(user), escapeLiteral(table), escapeLiteral(progressIndicatorName), maxsize);
		}
		System.out.println("Running: " + query);
		String err = null;
		try (Statement stmt = conn.createStatement()) {
			if (GlobalEnv.getBoolean("generateExceptioninCalculateRelationships"))
				throw new Exception("activated generateExceptioninCalculateRelationships");
			try (ResultSet rset = stmt.executeQuery(query)) {
				while (rset.next()) {
					row = new String[3];
					String col1 = rset.getString(1);
					String col2 = rset.getString(3);
	
					if (col1!=null && col2!=null) {
						row[0]=col1;
						row[1]=rset.getString(2);
						row[2]=col2;
						res.add(row);
					}
				}
			} catch (SQLException e) {
				err = "AUTOAVPLSQL Failed Executing (O2M) query: " + query + " ; " + e.getMessage();
				AnalysisLogger.log(err);
				incrementPlsqlErrorCounter();
				throw e;
			} catch (Exception e) {
				err = "AUTOAVPLSQL Failed Executing (O2M) query: " + query + " ; " + e.getMessage();
				AnalysisLogger.log(err);
				incrementPlsqlErrorCounter();
				if (! GlobalEnv.usePLSQL4O2MDEBUG) {
					throw new Exception(err);
				}
				
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// This is an error once we had an error of a query
			if (err!=null){
				GlobalEnv.avoidPLSQLPackage();
				throw e;	
			}
			
			// Otherwise, this is an error from failing invocating a Connection.createStatement()
			AnalysisLogger.log("Faild creating statement in AUTOAV package (O2M), error:"+e.getMessage());
			incrementPlsqlErrorCounter();
		}

		// Logs the query, elapsed milliseconds and every returned row tab-separated.
		StringBuilder queryLog = new StringBuilder(query + ";  -- findhier_tf(" + table + ") execution time:" + (System.currentTimeMillis() - st) + "[ms]\n");
		if (res!=null) {
			for (String[] r : res) {
				if (r!=null){
					for (String col : r) {
						if (col!=null) {
							queryLog.append(col+"\t");	
						}
					}
				}
				queryLog.append("\n");
			}			
		}
		commitIfPossible(conn);
		AnalysisLogger.log(queryLog.toString());
		return res;
	}

	private static void commitIfPossible(Connection conn) throws SQLException {
		// JDBC rejects commit while auto-commit is on, so the commit runs only in manual mode.
		if (!conn.getAutoCommit())
			conn.commit();
		
	}

	/**
	 * Returns an extra findhier_tf argument such as , columnlist=>'["A","B"]'; it is empty when
	 * the schema, the table or its columns are unknown. The trailing comma is replaced by the
	 * closing bracket and quote.
	 */
	private String generateLimitString(Schema schema, String table) {
		if (schema==null || schema.getTable(table)==null || schema.getTable(table).getColumns().size()==0) {
			return "";
		}
		
		StringBuilder retVal = new StringBuilder();
		retVal.append(", columnlist=>'[");
		for (Column c : schema.getTable(table).getColumns()) {
			String colName = c.getName();
			retVal.append("\"" + escapeLiteral(colName) + "\",");
		}
		retVal.replace(retVal.length()-1, retVal.length(), "]'");
		return retVal.toString();
	}

	/**
	 * Compares numeric dot-separated fields left to right. Null version or threshold gives true,
	 * and a missing dot gives false. Text from the first 'd' after position 0 is cut off. For
	 * example 21.5.999.0.480 against 21.5.999.0.484 is true, 23.1 is false, and 21.5 is true
	 * because it runs out of fields while still equal. A field that fails to parse is logged and
	 * treated as equal.
	 */
	private boolean pLSQLVersionErlierThen(String string) {
		if (version==null || (string==null))
			return true;
		
		if (!version.contains(".") || !string.contains("."))
			return false;
		
		String tmp = version.toLowerCase(); 
		int loc = tmp.indexOf("d");
		if (loc>0)
			tmp = tmp.substring(0,loc);
				
		String[] versionFields = tmp.split("\\.");
		String[] stringFields = string.split("\\.");
		
		int s,v,index=0;
		for (String str : stringFields) {
			if (index>=versionFields.length) {
				return true;
			}
			s=0;
			v=0;
			try {
				s = Integer.parseInt(str);
				v = Integer.parseInt(versionFields[index++]);
			} catch (Exception e) {
				AnalysisLogger.log("Failed to analyze AUTOAV PLSQL Package version number("+version+"): "+e.getMessage());
				v=s;
			}
			
			if (v<s)
				return true;
			if (v>s)
				return false;
		}
		return false;
	}

	/**
	 * Calls find_fact_joins with the dimension list, quoted owner, quoted table and an empty
	 * string, adding BUSINESSMODEL for newer packages, then json_table expands each returned array
	 * element into six columns.
	 */
	private String generateFindJoinQuery(String owner, String tableName, String[] dimTableName, String projectName) {
		StringBuilder query = new StringBuilder("select * from json_table(DBMS_AV_AUTO.find_fact_joins(");
		query.append(createJsonTableObjectList(owner, dimTableName));
		query.append(",'");
		query.append(escapeLiteral(owner));
		query.append("','");
		query.append(escapeLiteral(tableName));
		query.append("',''");

		if (!pLSQLVersionErlierThen(PLSQLAVChangeVersion))
			query.append(", BUSINESSMODEL=>'" + escapeLiteral(progressIndicatorName) + "'");		
		
		query.append("),'$[*]' columns (");
		query.append("DimOwner      varchar2(30) PATH '$.DimOwner',");
		query.append("DimTable      varchar2(30) PATH '$.DimTable',");
		query.append("DimColumn     varchar2(30) PATH '$.DimColumn',");
		query.append("col           varchar2(30) PATH '$.Column',");
		query.append("matchpct      number(22,3) path '$.MatchPercent',");
		query.append("DistinctRatio number(22,3) path '$.DistinctRatio'))");
		
		
		return query.toString();
	}

	/**
	 * Returns six-field rows: dimension owner, dimension table, dimension column, fact column,
	 * match percent and distinct ratio, each passed through addDoubleQuoteForOracle. Every failure
	 * path calls avoidPLSQLPackage; error counting, rethrowing and the empty-list fallback follow
	 * calculateRelationships.
	 */
	public ArrayList<String[]> calculateJoins(Connection conn, String schemaName, String _table, String[] dimTableName, String projectName) throws Exception {
		long st = System.currentTimeMillis();
		ArrayList<String[]> res = new ArrayList<String[]>();

		String[] row = new String[6];
		String table = _table;
		
		if (schemaName!=null && !schemaName.isEmpty()) {
			// The owner prefix is removed only when the table name starts with it plus a dot.
			if (table.startsWith(schemaName+".")) {
				table = table.substring(schemaName.length()+1);
			}
		} else {
			schemaName = conn.getSchema();
		}
		
		String query = generateFindJoinQuery(schemaName, table, dimTableName, projectName);
		if (GlobalEnv.usePLSQL4FKPKDEBUG)
			AnalysisLogger.log(query.toString());

		String err = null;
		try (Statement stmt = conn.createStatement()) {
			if (GlobalEnv.getBoolean("generateExceptioninCalculateJoins"))
				throw new Exception("activated generateExceptioninCalculateJoins");
			try (ResultSet rset = stmt.executeQuery(query)) {
				while (rset.next()) {
					row = new String[6];
					for (int i = 0; i < 6; i++) {
						row[i] = SQLOperations.addDoubleQuoteForOracle(rset.getString(i + 1));
					}
					res.add(row);
				}
			} catch (SQLException e) {
				GlobalEnv.avoidPLSQLPackage();
				throw e;
			} catch (Exception e) {
				GlobalEnv.avoidPLSQLPackage();
				err = "AUTOAVPLSQL (FK-PK) - Query: " + query + " ; " + e.getMessage();
				AnalysisLogger.log(err);
				incrementPlsqlErrorCounter();
				if (!GlobalEnv.usePLSQL4FKPKDEBUG) {
					throw new Exception(err);
				}
			}
		} catch (SQLException e) {
			GlobalEnv.avoidPLSQLPackage();
			throw e;
		} catch (Exception e) {
			// This is a second exception, so the error is that of a query and not of a
			// statement, so we throw it again
			GlobalEnv.avoidPLSQLPackage();
			if (err!=null)
				throw e;

			// This is error for invocation of Connection.createStatement() and are recoverable
			AnalysisLogger.log("Faild creating statement in AUTOAV package (FK-PK), error:"+e.getMessage());
			incrementPlsqlErrorCounter();
		}

		
		StringBuilder queryLog = new StringBuilder(query.toString() + ";  -- find_fact_joins(" + table + ") execution time:" + (System.currentTimeMillis() - st) + "[ms]\n");
		if (res!=null) {
			for (String[] r : res) {
				if (r!=null){
					for (String col : r) {
						if (col!=null) {
							queryLog.append(col+"\t");
						}			
					}
				}
				queryLog.append("\n");
			}
		}
		commitIfPossible(conn);
		
		AnalysisLogger.log(queryLog.toString());
		return res;
	}




	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the version string, or null when the query returns nothing or fails. A failed query
	 * turns off both PLSQL flags, clears the usePLSQL property and refreshes GlobalEnv; the
	 * exception thrown outside debug mode is caught and logged by the outer handler, so null is
	 * still returned.
	 */
	public static String getVersion(Connection conn) {
		String res = null;
		String err=null;
		String query = "select dbms_av_auto.get_version from sys.dual";
		try (Statement stmt = conn.createStatement()) {
			try (ResultSet rset = stmt.executeQuery(query)) {
				if (rset.next()) {
					res=rset.getString(1);
				}
				rset.close();
			} catch (Exception e) {
				err = "Failed AUTOAVPLSQL (Version) Query: "+query + " ; ERROR " + e.getMessage() + " -- Reverting to java only mode";
				GlobalEnv.usePLSQL4O2M=false;
				GlobalEnv.usePLSQL4FKPK=false;
				System.setProperty("usePLSQL", "false");
				GlobalEnv.reGetUsePLSQL();
				AnalysisLogger.log(err);
				if (!GlobalEnv.usePLSQLDEBUG)
					throw new Exception(err);
			}
		} catch (Exception e) {
			AnalysisLogger.log("Faild creating statement in AUTOAV package (Version), error:"+e.getMessage());
		}
		return res;
	}

	/**
	 * Does nothing if any argument is null. The matrix starts with every off-diagonal pair
	 * possible, distinct counts then prune it, and database rows override the result. Loops start
	 * at 1, so column 0 is never changed.
	 */
	public void fillClassValues(ArrayList<String[]> res, String[] columnName, long[] columnStatisticsCD) {
		if (res==null || columnName==null || columnStatisticsCD==null)
			return;
		
		this.nf = columnName.length;
		this.columnStatisticsCD = columnStatisticsCD;
		this.o2m = new boolean[nf][nf];
		for (int i = 0; i < nf; i++) {
			for (int j = 0; j < nf; j++) {
				o2m[i][j] = (i==j) ? false : true;
			}
		}
		o2o=new int[nf];
		columns = new HashMap<String, Integer>();
		int cId=0;
		for (String name : columnName) {
			columns.put(name, cId++);
		}

		// With rowCount 100, columns 1 and 2 both at 100 give o2o[2]=1, and column 1 at 100
		// against column 3 at 40 clears o2m[1][3].
		long rowCount=columnStatisticsCD[columnStatisticsCD.length - 1];
		for (int i = 1; i < nf; i++) {
			for (int j = 1; j < nf; j++) {
				if (columnStatisticsCD[i]<=1 && columnStatisticsCD[j]>1) {
					o2m[j][i]=false;
				} else if (columnStatisticsCD[i]==rowCount && columnStatisticsCD[j]<rowCount) {
					o2m[i][j]=false;
				} else if (i<j && columnStatisticsCD[i]==rowCount && columnStatisticsCD[j]==rowCount) { 
					// Points j at the earliest column of its chain, so equal columns all share one
					// representative.
					o2o[j]=(o2o[i]==0) ? i : o2o[i];
				} else if (i<j && columnStatisticsCD[i]<=1 && columnStatisticsCD[j]<=1) { 
					o2o[j]=(o2o[i]==0) ? i : o2o[i];
				}
			}
		}
		
		for (String[] row : res) {
			int i=-1,j=-1;
			// Names are normalized with addDoubleQuoteForOracle so they match the keys built from
			// columnName.
			String row0 = SQLOperations.addDoubleQuoteForOracle(row[0]);
			String row2 = SQLOperations.addDoubleQuoteForOracle(row[2]);
			if (row[1].equalsIgnoreCase("o2o")) {
				Integer iObj=columns.get(row0);
				if (iObj!=null) i=iObj;
				Integer jObj=columns.get(row2);
				if (jObj!=null) j=jObj;
				if (i>0 && j>0) {
					o2o[i]  = j;
					o2m[i][j] = false;
					o2m[j][i] = false;
				}
			} else {
				Integer iObj=columns.get(row0);
				if (iObj!=null) i=iObj;
				Integer jObj=columns.get(row2);
				if (jObj!=null) j=jObj;
				if (i>0 && j>0) {
					if (row[1].equalsIgnoreCase("o2m")) {
						o2m[j][i] = false;
						o2m[i][j] = true;
					} else if (row[1].equalsIgnoreCase("m2o")) {
						o2m[i][j] = false;
						o2m[j][i] = true;
					} else {
						AnalysisLogger.log("Unknown PLSQL package table Analaysis return columnId "+row[1]);
					}
				} else {
					AnalysisLogger.log("Unknown PLSQL package table Analaysis return type "+row[1]);	
				}
			}
		}
	}

	public boolean[][] getO2m() {
		return o2m;
	}

	public int[] getO2o() {
		return o2o;
	}

	/**
	 * Depends on fillClassValues having stored the counts; an index past the end gives -1.
	 */
	public long getCD(int colId) {
		if (colId >= columnStatisticsCD.length)
			return -1;
		
		return columnStatisticsCD[colId];
	}
	
	/**
	 * Returns -1 for a name that is not among the names given to fillClassValues.
	 */
	public long getCD(String name) {
		long cd=-1;
		
		Integer cId=columns.get(name);
		
		if (cId!=null) 
			cd = columnStatisticsCD[cId];
		
		return cd;
	}
	

	/**
	 * For fact SALES and a row whose fields 1, 2 and 3 are CUST, ID and CUST_ID, this builds
	 * SALES.CUST_ID=CUST.ID, one string per row in order.
	 */
	public String[] fillClassValues(String factTable, ArrayList<String[]> relTbl, ConcurrentHashMap<String, String[]> columnNames, ConcurrentHashMap<String, long[]> columnDistinctCounts) {
		String[] joins = new String[relTbl.size()];
		
		int rId=0;		
		for (String[] row : relTbl) {
			joins[rId++] = factTable+"."+row[3]+"="+row[1]+"."+row[2]; 				
		}
		
		return joins;
	}

	/**
	 * Owner and table are bound parameters, and the filters switch off constraint, relation and
	 * value details so each element of columnDetails gives only name, type, distinct count and
	 * null count.
	 */
	private static String query = "select * from json_table(dbms_data_profile.get_table_json(?, ?, 5, filters=>'{\"columnConstraints\":false,\"columnRelations\":false,\"columnValues\":false}'), '$.columnDetails[*]' columns (columnName varchar2(130), dataType varchar2(130), numDistinct number, numNulls number))";
	/**
	 * Returns one [name, dataType, numDistinct, numNulls] string array per column.
	 * gotResultSetException keeps a read failure from being logged a second time as a statement
	 * failure, and both failures are rethrown.
	 */
	public static ArrayList<String[]> fillStatistics(Connection conn, String user, String tableName) throws SQLException {
		ArrayList<String[]> list = new ArrayList<String[]>();
		
		boolean gotResultSetException =false;
		try (PreparedStatement preparedStatement = conn.prepareStatement(query,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY)) {
			preparedStatement.setString(1,SQLOperations.removeDoubleQuoteForPrepareStatement(user));
			preparedStatement.setString(2,SQLOperations.removeDoubleQuoteForPrepareStatement(tableName));
			
			try (ResultSet rs = preparedStatement.executeQuery()) {
				while (rs.next()) {
					String[] sts = new String[4];
					sts[0] =rs.getString(1);
					sts[1] =rs.getString(2);
					sts[2] =rs.getString(3);
					sts[3] =rs.getString(4);
					list.add(sts);
				}
			} catch (SQLException e) {
				AnalysisLogger.log("Failed AUTOAVPLSQL ResultSet (dbms_data_profile.get_table_json) Query: "+query + " ; ERROR " + e.getMessage());
				gotResultSetException=true;
				throw e; 
			}
		} catch (SQLException e) {
			if (!gotResultSetException) 
				AnalysisLogger.log("Failed AUTOAVPLSQL PreparedStatement (dbms_data_profile.get_table_json) Query: "+query + " ; ERROR " + e.getMessage());
			
			throw e; 
		}

		commitIfPossible(conn);
		
		return list;
	}

}
