package oracle.analysis.relational;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.MostCommonSubStr;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.util.BloomFilter;
import oracle.schema.analysis.util.BloomFilter2;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.SQLOperations;
import oracle.schema.analysis.util.WordDistance;

public class SchemaBrowse 
{
	private final static int INIT_SIZE = 1;
	public SchemaBrowseData data = null;
	private ParallelFactAnalysis [] fa;

	public SchemaBrowse(ParallelFactAnalysis f, Connection conn2, String projectName, String user) 
	{
		this(new ParallelFactAnalysis [] {f}, conn2, projectName, user);
	}
	
	public SchemaBrowse(ParallelFactAnalysis[] fa_, Connection conn2, String projectName, String user) 
	{
		// The data arrays start at INIT_SIZE, and the PK and FK arrays grow on demand.
		this.data = new SchemaBrowseData(null, null, null, null,"",INIT_SIZE);
		this.fa = fa_;
		// The Oracle flag is set when the first analysis reports Oracle or when a connection is
		// given.
		if (fa != null && fa[0] != null && (fa[0].isOracleDB()|| conn2!=null))
			this.data.setOracleDB();
		
		this.data.conn = conn2;
		this.data.setProjectName(projectName);
		this.data.schema = user;
	}

	public long getMaxDimsRowCount() {
		return data.maxDimsRowCount;
	}
	/***
	 * analyze all relationship using PLSQL on the database side, 
	 * the relationship is needed to locate joins and parallelize tests (i.e. if join is already found,
	 * no need to test it.
	 * @param factTable
	 * @param dimTable - can be null, then will use heuristic to find matches
	 * @param dimAndColumnFilterSchema 
	 * @param useNewFilter 
	 * @return - found join strings
	 */
	public String[] multiTableTest(String[] factTable, String [] dimTable, 
			           Schema dimAndColumnFilterSchema, boolean useNewFilter, PLSQLAVPackage pLSQLResults) throws SQLException
	{
		this.data.factTableName = new ArrayList<>(Arrays.asList(factTable));  
		this.data.dimTable = dimTable;
		this.data.dimAndColumnFilterSchema = dimAndColumnFilterSchema;
		this.data.useNewFilter = useNewFilter;
		String [] res = null;
		

		CubeToDot.displayInfoStatistics(data);
		try
		{
			data.initConnection(); 
			
			//create tables list
			ArrayList<String []> relTbl = null;
			// In DEBUG mode both the PLSQL path and the bloom filter path run. The bloom filter
			// result at 188 then replaces the PLSQL result.
			if (GlobalEnv.usePLSQL4FKPK||GlobalEnv.usePLSQL4FKPKDEBUG)
			{
				// This exclusive connection is handed back at the end of the block.
				Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
				Connection conn = p.getKey();
				Statement stmt = p.getValue(); 
				DatabaseMetaData dbMetaData = conn.getMetaData();
				
				try
				{
	
					//identify all tables in the schema
					CollectPotentialPKInAllTables.generateFactTableNameList(data);
					// dimTable is reassigned to the generated list, and later steps here use that
					// list. data.dimTable still holds the caller's argument, which
					// fillDimTableConstrains reads.
					dimTable = CollectPotentialPKInAllTables.generateTableList(data, dimTable, dbMetaData);
					for (String name:dimTable)
					{
						// Called only to load the column names for each table.
						data.getTableColumnNames(name);
					}
					String[] columnName = data.getTableColumnNames(factTable[0]);
					long[] cnts = SQLOperations.getTableColumnDistinctCounts(conn,data.schema,factTable[0],columnName, -1); 
					data.columnDistinctCounts.put(factTable[0], cnts);

					try
					{
						relTbl = pLSQLResults.calculateJoins(conn, data.schema, factTable[0], dimTable, data.getProjectName());
					}
					catch(Exception expJoin)
					{
						AnalysisLogger.log("pLSQLResults.calculateJoins " + expJoin.getMessage());
						// A failure disables the PLSQL package globally before rethrowing. Non-SQL
						// errors are then logged by the catch below.
						GlobalEnv.avoidPLSQLPackage();
						throw expJoin;
					}
					
					// The package may close the connection. It is reopened once; if it is still
					// closed, the method gives up and returns null.
					if (conn.isClosed())
					{
						AnalysisLogger.log("plsql code closed connection - trying to reopen it");
						p = data.getExclusiveRollingConnection();
						conn = p.getKey();
						stmt = p.getValue(); 
					}					
					if (conn.isClosed())
					{
						AnalysisLogger.log("attempt to reopen failed - aborting");
						return null; //There is no point to continue without connection
					}
					
					// stmt must be the statement of the possibly reopened connection.
					fillPKListFromStatisticsAndPLSQL(dimTable, stmt,relTbl);												
				}
				catch (SQLException e)
				{
					throw e;
				}
				catch (Exception e) 
				{ 
					AnalysisLogger.log("PLSQLPackage "+ e.getMessage());  
					e.printStackTrace();  
				}
				if (relTbl != null)
				{
					for (String[] row : relTbl) 
					{
						StringBuilder sbRows = new StringBuilder();
						for (int i = 0; i < row.length; i++)
						{
							sbRows.append(row[i]).append(" ");
						}
						
						AnalysisLogger.log(sbRows.toString());
					}
				}
				else
				{
					AnalysisLogger.log("No relationshp found by PLSQL package");
				}
				
				data.returnExclusiveConnection(p);
			} 
			
			if (!GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG)
			{
				//collect potential PK candidates
				@SuppressWarnings("unused")
				CollectPotentialPKInAllTables cPKToAllTables = new CollectPotentialPKInAllTables(data, dimTable);
				//load all collected information to bloomFilter
				LoadAllPKColumnsToBloomFilter lpk = new LoadAllPKColumnsToBloomFilter(data);
				data.bf = lpk.loadAllPKColumnsToBloomFilter();
			}
			CubeToDot.displayInfoStatistics(data);
			//wait for fact table parallel scans to end
			if (fa != null)
			{
				// The fact scan threads must finish first, because they fill factColumnsValues and
				// append FK entries.
				multiTestFinishFactsExecution();
			}
			
			CubeToDot.displayInfoStatistics(data);
			
			if (GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG)
			{
				//find matching column pairs within tables whose names has been selected by PLSQL
				res = pLSQLResults.fillClassValues(factTable[0], relTbl, data.columnNames, data.columnDistinctCounts);  
				fillMasksInFK(res);
			}
			
			if (!GlobalEnv.usePLSQL4FKPK || GlobalEnv.usePLSQL4FKPKDEBUG)
			{ //if option GlobalEnv.usePLSQL4FKPK is set, ignore original analysis and use PLSQL 
				//check each FK against PKs using BloomFilter
				res = checkAllFKColumnWithBloomFilter();
			}
			
			//find constraints
			res = fillDimTableConstrains(res);
			printJoinSelections("After constraint", res);
		}
		catch (SQLException e)
		{
			throw e; 
		}
		catch (Exception e) { AnalysisLogger.log("Schema analysis problem: "+ e.getMessage());  e.printStackTrace();  }
		data.joins = res;
		//recalculate?
		if (res != null && res.length == 0)
		{
			if (fa[0].autoCubeData.dimDesignationMode == AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
			{
				System.out.println("===>>> recalculate ===>>> fa[0].autoCubeData.dimDesignationMode="+fa[0].autoCubeData.dimDesignationMode);
				//no joins, try to process as starts with attributes
				fa[0].autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
				try 
				{
					fa[0].autoCubeData.generateCubeData(null, null, useNewFilter);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}

	private void printJoinSelections(String string, String[] res) 
	{
		AnalysisLogger.log(string);
		if (res != null) for (String s : res) AnalysisLogger.log(s);
		for (int fKId = 0; fKId < data.fk.length; fKId++)
		{
			if (data.fk[fKId] != null)
			{
				String st = data.fk[fKId].FKColumnName+"."+data.fk[fKId].FKTableName+" -->: ";
				CheckFKColumnWithBloomFilter.printFK2PKSelection(st, data.fk[fKId].FKMasks, data);
			}
		}
	}

	/**
	 * Each FK carries a bit mask with one bit per PK. The word count is ceil(PKColumnCount/64):
	 * 130 PKs need 3 words. With 0 PKs the integer division gives 0+1, so 1 word.
	 */
	private void fillMasksInFK(String [] joins) 
	{
		int wordSizeBits = 64;
		int maxBit = data.PKColumnCount;
		int words = (maxBit - 1) / wordSizeBits + 1;

		for (String join : joins) 
		{
			if (join != null) 
			{
				String tableName = JoinString.getTable1(join);
				String columnName = JoinString.getColumn1(join);
				int fKId = data.findFKId(tableName, columnName); 
				int pKId = -1;
				// A join whose left side is not a known FK is appended as a new FK and flagged
				// wasNotInOriginalList.
				if (fKId < 0) 
				{ //should not happen fill isLookup may not work for the column in that case
					AnalysisLogger.log("FK not found: " + join + " adding to list");
					data.increaseFKArrays();
					data.fk[data.FKColumnCount] = new FK(tableName, columnName);
					data.FKColumnCount++;
					fKId = data.findFKId(tableName, columnName);
					data.fk[fKId].wasNotInOriginalList = true;
				}
				
				// The mask is allocated only once. An existing mask keeps its earlier bits and its
				// original size.
				if (data.fk[fKId].FKMasks == null)
					data.fk[fKId].FKMasks = new long[words];
				
				tableName = JoinString.getTable2(join);
				columnName = JoinString.getColumn2(join);				
				pKId = data.findpKId(tableName, columnName);
				// Example: pKId 70 sets bit 6 of word 1.
				long mask = 1L << (pKId % wordSizeBits);
				int offset = pKId / wordSizeBits;
				data.fk[fKId].FKMasks[offset] |= mask;
				data.fk[fKId].idByPLSQL = true;
				if ( pKId >= 0 && pKId < data.pk.length && data.pk[pKId] != null)
					data.pk[pKId].idByPLSQL = true;
				
				AnalysisLogger.log(join+", fKId="+fKId+", pKId="+pKId);
			}
			
		}
	}

	/**
	 * Registers as PK candidates the columns of one table whose distinct counts are close to its
	 * row count. It returns early for empty tables, tables with two or fewer columns, tables in
	 * skipNames, oversized tables and tables at or below minimalCd rows.
	 */
	private void getBestCandidateForPK(String table, Statement stmt, double factRowCount) throws SQLException
	{
		int potentialPKs = 0;
		int columnCount =0;
		long rowCount = -1L;

		if (table == null || table.isEmpty()) return;
		
		String [] columnName = null;
		long [] cnts = null;

		
		try
		{
			if (data.rowCounts != null && data.rowCounts.containsKey(table))
				rowCount = data.rowCounts.get(table);
			
			// A cached count of zero or less is queried again. A fresh zero ends the analysis for
			// this table.
			if (rowCount<=0)
			{
				rowCount = SQLOperations.getRowCount(stmt, data.schema,table);
			
				if (!data.rowCounts.containsKey(table))
				data.rowCounts.put(table, rowCount);

				if (rowCount==0)
					return;
			}
			
			columnName = data.getTableColumnNames(table, stmt);
			columnCount = columnName.length;
			if (columnCount<=2)
				return; //no interesting columns
		
			Connection conn = stmt.getConnection();
			cnts = SQLOperations.getTableColumnDistinctCounts(conn,data.schema,table,columnName, rowCount); 
			data.columnDistinctCounts.put(table, cnts);			
			
			// removeEmptyColumns can change the column list and counts, so both are read again.
			data.removeEmptyColumns(stmt, table);
			cnts = data.columnDistinctCounts.get(table);
			columnName = data.columnNames.get(table);
			columnCount = columnName.length;
		} catch (Exception e)
		{
			AnalysisLogger.logError(e.getMessage());
		}
		if (cnts == null || data.skipNames.contains(table))
			return;

		
		// A dim table is dropped only if all four conditions hold. Example: ratio 0.5, 1,000,000
		// fact rows and dimAlwaysAllowedRows 10,000 exclude a 600,000-row table but keep a
		// 400,000-row one. Tables at or below dimAlwaysAllowedRows are always kept.
		if (  data.dimAlwaysAllowedRows > 0 
				&& rowCount > data.dimAlwaysAllowedRows 
				&& data.getFactDimRatio()>0.0
				&& rowCount > data.getFactDimRatio() * factRowCount)
		{
			data.excludedDimTableList.add(table);
			AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table "+table+" too large (" + rowCount+")");
			return; //table is too large 
		}
		//look for distinct counts = number of records or missing count >1 indicating unique count = number of records
		rowCount = cnts[cnts.length-1];
		if (!data.rowCounts.containsKey(table))
			data.rowCounts.put(table, rowCount);
		else
		{
			long r = data.rowCounts.get(table);
			if (r < rowCount)
				data.rowCounts.put(table, rowCount);
		}
		

		//found candidates for primary keys
		long vrc = rowCount;
		long distinctRowCount = 0;
		String [] resultColumnName = new String[columnCount+1];
		// At most two passes: after a pass with no candidate, the next pass returns. A pass that
		// finds candidates breaks at once, so resultColumnName, sized columnCount+1, is filled by
		// one pass only.
		do //try again if query was not accurate enough (i.e. we have big order difference between the number of distinct key tuples and the number of distinct values in individual columns)
		{
			if (vrc  <= data.minimalCd)
				return;
			
			long mx = 0;
			for (int i=1; i<columnCount; i++)
			{ 
				long cnt = cnts[i];
				{
					// A column is a candidate when its distinct count is close enough to the row
					// count. Example: accuracy 0.99 and vrc 10,000 accept 9,950 distinct values
					// but not 9,800. Index 0 is never tested.
					if (cnt/(vrc*1.0) >= data.getAccuracy())
					{
						resultColumnName[potentialPKs++] = columnName[i]; // may need to look for duplicates by halves (rows vs. column)				
					}
					else if (mx < cnt) mx=cnt;
				}
			}
			if (potentialPKs>0)
			{//keys found
				break;
			}
			
			if (distinctRowCount>0)
			{ //still no unique columns after ignoring duplicates
				return;
			}
			
			// All non-candidate columns have at most one distinct value. The loop ends with no
			// candidates, but the table still feeds maxDimsRowCount.
			if (mx <= 1)
			{ //probably there are no duplicates anyway
				break;
			}
			
			long tt = System.nanoTime();
			distinctRowCount = rowCount;
			if (distinctRowCount == mx)
			{
				//ignore duplicates
				cnts[0] = rowCount; 
				vrc = cnts[cnts.length-1] = distinctRowCount;
				
				AnalysisLogger.log("Table "+table+" has "+(rowCount - distinctRowCount)+" duplicate rows: ignoring duplicates");
			}
		}while (distinctRowCount>0 && potentialPKs<=0 );
		
		long maxDistinctMemberCount = 0;
		for (int i=1; i< (cnts.length-1); i++)
		{
			if (maxDistinctMemberCount  < cnts[i])
				maxDistinctMemberCount = cnts[i];
		}
		synchronized (data.maxDimsRowCount) 
		{
			if (data.maxDimsRowCount < maxDistinctMemberCount)
				data.maxDimsRowCount = maxDistinctMemberCount; 
		}
		
		// Add the table-columns that are potential primary keys to the hash map.
		String [] pkColNameList = Arrays.copyOfRange(resultColumnName, 0, potentialPKs);
		AnalysisLogger.log("getTableColumnsDistinctCount: Query CD from table "+table+" ("+pkColNameList.length+" PKs) --> "+Arrays.toString(cnts));
		for (int i = 0; i < pkColNameList.length; i++) 
		{
			if (pkColNameList[i] != null && !pkColNameList[i].isEmpty()) 
			{

				// The PK array doubles when full. New entries are marked idByPLSQL.
				if (data.pk.length<=data.PKColumnCount)
					data.pk = Arrays.copyOfRange(data.pk, 0, data.pk.length*2);
				
				data.pk[data.PKColumnCount] = new PK(table, pkColNameList[i], null, data);
				data.pk[data.PKColumnCount++].idByPLSQL = true;
			}
		}

	}
	
	/**
	 * Collects PK candidates for every dim table, then adds any PK that a PLSQL relation names
	 * (row[1] table, row[2] column) but statistics missed. The fact table's row count must already
	 * be cached. An SQL error on one table is logged and the next table is processed.
	 */
	private void fillPKListFromStatisticsAndPLSQL(String[] dimTable, Statement stmt, ArrayList<String[]> relTbl) 
	{
		long factRowCount = data.rowCounts.get(data.factTableName.get(0));			
		//collect PK candidates from every dim table

		for(int tId = 0; tId < dimTable.length; tId++)
		{
			String name = dimTable[tId];
			try
			{
				getBestCandidateForPK(name, stmt, factRowCount);
			} catch (SQLException e)
			{
				// catch if the table was deleted.
				AnalysisLogger.logError(e.getMessage());
			}
		}

		for (String[] row : relTbl)
		{
			int pKId = data.findpKId(row[1], row[2]);
			if (pKId<0)
			{
				if (data.pk.length<=data.PKColumnCount)
					data.pk = Arrays.copyOfRange(data.pk, 0, data.pk.length*2);
				
				//inserting items
				data.pk[data.PKColumnCount++] = new PK(row[1], row[2], null, data);					
			}
		}		
	}
	
	

	/***
	 * The main program for the fact analysis test. There is no dimension tables
	 * @param factTable
	 * @return
	 */
	public String[] noTableTest(String[] factTable)
	{
		data.factTableName = new ArrayList<>(Arrays.asList(factTable));  
		CubeToDot.displayInfoStatistics(data);
		try
		{
			data.initConnection(); 			
			if (fa != null)
			{
				multiTestFinishFactsExecution();
			}
		}
		catch (Exception e) { AnalysisLogger.log("Denorm schema analysis problem: "+e.getMessage()); e.printStackTrace(); }
		return null;
	}
	
	private void multiTestFinishFactsExecution() throws InterruptedException, Exception 
	{
		for(ParallelFactAnalysis f:fa)
		{
			if (f!=null && f.thread!=null) 
				f.thread.join(); //query stopped by someone?
		}
		AnalysisLogger.log("fact analysis threads joinned");
		for(ParallelFactAnalysis f:fa)
		{
			if (f!=null && f.autoCubeData!=null)
			{
				// When several analyses are present, the last one with cube data wins.
				data.factColumnsValues = f.autoCubeData.columnsValues;
			}
			
		}
		data.factAnalyzed.getAndIncrement();
		// timeForFactAnalysis must hold the start nanoTime. After this line it holds the elapsed
		// time.
		data.timings.timeForFactAnalysis = System.nanoTime() - data.timings.timeForFactAnalysis;
		String err="";
		// Scan errors from all fact tables are joined into one exception.
		for(ParallelFactAnalysis f:fa)
		{
			if (f.err!=null && f.err.length()!=0) 
				err += "Problem with "+f.getFactTable()+" table scan: "+f.err+"\n";
		}
		if (err.length()>0)
			throw new Exception(err); //return summary error to caller

		//make sure we have a cube?
		AutoCubeBuild autoCubeBuild = fa[0].autoCubeBuild;
		if (autoCubeBuild != null)
		{
			AnalysisLogger.log(autoCubeBuild.printCube(false)); //call this method to make sure cubes dimensions are defined
		}
		
		
		//estimate the FK tables only for fact tables that have valid dim tables lists
		for (ParallelFactAnalysis f:fa)
		{
			// FK entries are added only for fact tables with a dim list. The FK names are limited
			// by the estimated maximum dim size.
			if (!f.emptyDimList && f!=null )
			{
				long estMaxSize = estimateMaxDimSizeForAV(f);
				AutoCubeBuild ab = f.autoCubeBuild;
				if (ab != null)
					copyAndShrinkFKArrays(f.getFactTable(),ab.getFKNames(true, estMaxSize), ab.getFKColId(true, estMaxSize)); //specifically designated FK tables				
			}
		}
	}

	/**
	 * The table list comes from data.dimTable. Without it, the list is built from join targets and
	 * known constraints. Database constraints are appended to constrainsList and merged per table
	 * pair, and SQL errors are only logged.
	 */
	private String[] fillDimTableConstrains(String[] joins) 
	{
		Pair<Connection,Statement> p = data.getExclusiveRollingConnection();

		ArrayList<String> tableList = new ArrayList<>();
		
		if (data.dimTable != null)
		{
			for (String tbl : data.dimTable)
			{
				if (!tableList.contains(tbl))
					tableList.add(tbl);
			}
		}
		else //we have no dim table information - collect 
		{
			for (String join : joins)
			{
				if (join != null)
				{
					String tbl = JoinString.getTable2(join);
					if (!tableList.contains(tbl))
						tableList.add(tbl);
				}
			}
			if (data.constrainsList != null)
			{
				for (String constr : data.constrainsList)
				{
					if (constr == null)  continue;
					String tbl = JoinString.getTable2(constr);
					if (!tableList.contains(tbl))
					{
						tableList.add(tbl);
						AnalysisLogger.log("Constraint("+constr+") table "+tbl+" was not identified by the analysis, adding it to the list");
					}
				}
			}
		}
		try
		{
			ArrayList<String> constraints = JDBCScans.getTableConstraints(data.schema, p.getKey(), tableList);
			data.constrainsList.addAll(constraints);
			//merge constraints between the same pair of tables into composite joins
			data.constrainsList = mergeComposite(data.constrainsList);
		} catch (SQLException e)
		{
			AnalysisLogger.logError(e.getMessage());
		}
		
		joins = mergeConstraintsWithJoins(tableList, joins);
		
		data.returnExclusiveConnection(p);
		return joins;
	}

	/**
	 * Groups constraints by table pair. Example: "F.A=D.X" and "F.B=D.Y" become "F.A=D.X and
	 * F.B=D.Y". The list is changed in place, and its new order follows the HashMap, not the
	 * input.
	 */
	private ArrayList<String> mergeComposite(ArrayList<String> constraints) 
	{
		HashMap<String,String> mapConstr = new HashMap<>();
		for (String constraint : constraints)
		{
			String table1 = JoinString.getTable1(constraint);
			String table2 = JoinString.getTable2(constraint);
			String key = table1+".."+table2;
			String curr = mapConstr.get(key);
			if (curr == null || curr.isEmpty())
			{
				mapConstr.put(key, constraint);
				continue;
			}
				
			mapConstr.put(key, curr+" and "+constraint);
		}
		constraints.clear();
		constraints.addAll(mapConstr.values());
		return constraints;
	}

	/**
	 * Keeps one join per fact column. Constraints are placed first and never replaced. A found
	 * join only fills a gap or replaces a join with a worse name distance. PK and FK flags are set
	 * for every constraint, even ones that are then skipped.
	 */
	private String [] mergeConstraintsWithJoins(ArrayList<String> tableList, String [] joins)
	{
		HashMap<String,String> mergeHash = new HashMap<>();
		HashMap<String,Boolean> hasConstrain = new HashMap<>();

		//list constraints merge with joins, priority for constraints
		for (String cnstr : data.constrainsList)
		{ //1st step, add all constrains to the joins list
			if (cnstr == null) continue;
			String joinStr = JoinString.getTableColumn2(cnstr);
			String factAndColumn = JoinString.getTableColumn1(cnstr);
			String dimTableName = JoinString.getTable2(cnstr);
			String dimColumnName = JoinString.getColumn2(cnstr);
			int pKId = data.findpKId(dimTableName, dimColumnName);
			
			if (pKId >= 0 && data.pk[pKId] != null)
				data.pk[pKId].idByConstraint = true; //this PK is confirmed by constraint
			
			String factTableName = JoinString.getTable1(cnstr);
			String factColumnName = JoinString.getColumn1(cnstr);
			int fKId = data.findFKId(factTableName, factColumnName);
			
			if (fKId >= 0 && data.fk[fKId] != null)
				data.fk[fKId].idByConstraint = true; //this FK is confirmed by constraint
			
			if (!tableList.contains(dimTableName)
					||data.excludedDimTableList.contains(dimTableName)
					||!factTableName.equals(data.factTableName.get(0)))  //if it is a different fact table let it be (merge and priorities decided on the final step
			{
				continue;
			}
			
			if (mergeHash.containsKey(factAndColumn))
			{ //sanity check
				continue;
			}
			mergeHash.put(factAndColumn, cnstr); //no reason to check if this is better match or not, in case of constraints the answer is always yes
			hasConstrain.put(factAndColumn, true);
		}
		
		//step 2, add or replace joins if necessary
		for (String join : joins)
		{
			if (join != null)
			{
				String factAndColumn = JoinString.getTableColumn1(join);
				String curr = mergeHash.get(factAndColumn);
				
				if (curr == null || (!hasConstrain.containsKey(factAndColumn)&& isBetterMatch(join,curr)) )
					mergeHash.put(factAndColumn, join);
			}
		}
		//step 2.5, composite join - delete and related
		//if this is a composite join - delete all simple joins done by the same columns
		//keys for the map to delete
		ArrayList<String> keysToDelete = new ArrayList<String>(); 

		for (String join : mergeHash.values() )
		{	//step 1, find composite key
			if (!JoinString.isCompositeJoin(join))
				continue;
			//step 2, find joins that are used in the composite key 
			for(String key : mergeHash.keySet()) {
			    //find joins involved into composite join
				String join2 = mergeHash.get(key);  
				if (JoinString.isCompositeJoin(join2))
					continue;
				String c1 = JoinString.getTableColumn1(join2);
				String c2 = JoinString.getTableColumn2(join2);
				// A composite join removes every simple join whose table.column appears next to
				// '=' in it. Example: "F.A=D.X and F.B=D.Y" removes "F.A=D.Z".
				if (join.contains("="+c1) || join.contains("="+c2) || join.contains(c1+"=") || join.contains(c2+"="))
					keysToDelete.add(key);
			}
		}
		for (String key : keysToDelete)
			mergeHash.remove(key); //not to use because we have another (composite) join instead
		
		
		// The result order is HashMap order.
		String [] res = new String[mergeHash.size()];
		int i=0;
		for (String join : mergeHash.values())
			res[i++] = join;
		
		return res;
	}
	
	/**
	 * A smaller name distance wins; a tie keeps the current join.
	 */
	private boolean isBetterMatch(String join, String curr) 
	{
		String factTableName = JoinString.getTable1(curr);
		String factColumnName = JoinString.getColumn1(curr);
		String currTableName = JoinString.getTable2(curr);
		String currColumnName = JoinString.getColumn2(curr); 
		String joinTableName = JoinString.getTable2(join);
		String joinColumnName = JoinString.getColumn2(join);
		
		double currDist = WordDistance.getbestOfTwoDist(factColumnName, currColumnName, factTableName, currTableName);
		double joinDist = WordDistance.getbestOfTwoDist(factColumnName, joinColumnName, factTableName, joinTableName);
		
		return currDist > joinDist; 
	}
	
	/**
	 * Appends one FK per non-empty name under syncFK. Column types and nullability are looked up
	 * by the column id from fkColIdList.
	 */
	public void copyAndShrinkFKArrays(String tableName, String[] fkNameList, int[] fkColIdList)
	{
		synchronized (data.syncFK) 
		{			
			for (int i = 0; i < fkNameList.length; i++)
			{
				String [] fkTypeList = data.getTableColumnTypes(tableName);
				boolean [] fkNullAbleList = data.getTableColumnNullAbles(tableName);
				int cId = fkColIdList[i];
				if (fkNameList[i] != null && !fkNameList[i].isEmpty())
				{ //what if such FK is already there?
					data.increaseFKArrays(1);
					data.fk[data.FKColumnCount++] = new FK(tableName, fkNameList[i], fkColIdList[i], fkTypeList[cId], fkNullAbleList[cId]);					
				}
			}
		}
	}
	
	/**
	 * Starts from fa[0]'s row count, but the ratio is applied based on f's row count. Example:
	 * 2,000,000 rows with ratio 0.25 gives 500,000.
	 */
	public long estimateMaxDimSizeForAV(ParallelFactAnalysis f) 
	{
		long maxDimRowCount = fa[0].factTableRowCount;
		if (data.getFactDimRatio() > 0.0 && f.factTableRowCount > data.dimAlwaysAllowedRows)
			maxDimRowCount = (long)(maxDimRowCount*data.getFactDimRatio());
 
		return maxDimRowCount;
	}	
	public long estimateMaxDimSizeForAV() 
	{
		return  estimateMaxDimSizeForAV(fa[0]);
	}

	public void generateViewFromSelect(String view, String sql) throws SQLException
	{
		Pair<Connection,Statement> p = data.getExclusiveRollingConnection();
		Statement stmt = p.getValue();
		// The view name is double-quoted, which keeps its case in SQL. sql is appended as given.
		String query = "create or replace view \""+view+"\" as " + sql;

		stmt.executeUpdate(query);
		
		data.returnExclusiveConnection(p);
	}

	/**
	 * Each matched entry has the form fact.col=dim.col. The query selects all dim columns first,
	 * then the fact columns that are not the left side of any join, and joins the tables through a
	 * comma list with the equalities ANDed in WHERE.
	 */
	public String generateDeNormSQL(String[] matched, String factTable)
	{
		String coma = "";
		String [] cols = null;
		String sql = "select ";
		
		//first dim columns
		coma = " ";
		for (String eq : matched)
		{
			if (eq == null || eq.isEmpty()) continue;			
			//select
			int start = eq.indexOf("=")+1;
			String table = eq.substring(start, eq.lastIndexOf("."));
			cols  = data.getTableColumnNames(table);
			for (String f : cols)
			{
				if (f == null || f.isEmpty()) continue;
				String field = table+"."+f;
				// Aliases are quoted and cut to 30 characters by legalAliasName.
				sql += coma+field+" as \""+legalAliasName(table, f)+"\"";
				coma = ", ";
			}
		}
		
		//then fact table columns if not already in FK (near every FK is a dim table key
		cols = data.getTableColumnNames(factTable);
		for (String f : cols)
		{
			if (f == null || f.isEmpty()) continue;
			String field = factTable+"."+f;
			if (!isContained(field, matched))
			{
				sql += coma+factTable+"."+f+" as \""+legalAliasName(factTable, f)+"\"";
				coma = ", ";
			}				
		}
		
		sql += " from "+factTable+" ";
		
		for (String eq : matched)
		{
			if (eq == null || eq.isEmpty()) continue;			
			sql += " ,"+eq.substring(eq.indexOf("=")+1,eq.lastIndexOf("."));
		}
		
		//where
		sql += " WHERE ";
		int start = 0;
		for (String eq : matched)
		{
			if (eq == null || eq.isEmpty()) continue;
			sql += (start++==0 ? "":" AND ") + eq;
		}
		
		return sql;
	}

	private static String checkAndStripOne(String table, String perPostFix) 
	{
		String newTable = table;
		if (table.toLowerCase().startsWith(perPostFix.toLowerCase()))
			newTable = table.substring(perPostFix.length()+1);
		if (table.toLowerCase().endsWith(perPostFix.toLowerCase()))
			newTable = table.substring(0,table.length()-perPostFix.length());
		return newTable;
	}
	
	private static String checkAndStripPreFix(String name, String perFix) 
	{
		String newName = name;
		if (name.toLowerCase().startsWith(perFix.toLowerCase()))
			newName = name.substring(perFix.length());
		return newName;
	}

	private static String checkAndStripPostFix(String name, String postFix) 
	{
		String newName = name;
		if (name.toLowerCase().endsWith(postFix.toLowerCase()))
			newName = name.substring(0,name.length() - postFix.length());
		return newName;
	}

	//strip postfix that are default names for dim tables  _tbl, _dim, _tab, _table, _dimension, _d
	private static String stripDimPrePostFix(String table) 
	{
		String newTable = table.toLowerCase();
		if (    newTable.endsWith("_tbl") 
			 || newTable.endsWith("_dim") 
			 || newTable.endsWith("_tab") 
			 || newTable.endsWith("_table") 
			 || newTable.endsWith("_dimension")
			 || newTable.endsWith("_d")) 			
			newTable = table.substring(0,table.lastIndexOf("_"));
		return newTable;
	}

	private String legalAliasName(String table, String field)
	{
		String alias = (stripDimPrePostFix(table)+"."+field);
		if (alias.length()>30)
			alias = alias.substring(0, 30);
		return alias;
	}

	/**
	 * A fact column counts as joined when some join string starts with table.column.
	 */
	private boolean isContained(String field, String[] matched)
	{
		for (String eq : matched)
		{
			if (eq == null || eq.isEmpty()) continue;			
			if (eq.startsWith(field))
				return true;
		}
		return false;
	}

	/**
	 * Scores a PK column as a target for an FK column, lower is better. A PK column with no
	 * distinct count scores 1.0, the worst value. Three scores are tried and the smallest is kept:
	 * the name distance, the name distance after stripping the PK table's column prefix, and 0.05
	 * when the unstripped FK column name is almost equal to the PK column name.
	 */
	private double composedPKFKdistance(long fkcd, String fkc, String pkc, String fkt, String pkt, String pKtable, String fKColumnName) 
	{
		long pkcd = data.getCD(pkc, pKtable); //pkcd
		if (pkcd <= 0) return  1.0;
		String pkTableColumnPrefix = data.getPKTableColumnPrefix(pKtable);
		String npkc = "";
		//check basic hybrid distance
		double dist1 = WordDistance.getbestOfTwoDist(fkc, pkc, fkt, pkt)*(1-0.2*fkcd/pkcd);
		double dist2 = 1.0;
		double dist3 = (WordDistance.getDist(fKColumnName, pkc) < 0.1) ? 0.05 : 1.0;   
		if (pkTableColumnPrefix.length() > 0)
		{
			if (pkc.startsWith(pkTableColumnPrefix))
			{
				npkc = pkc.substring(pkTableColumnPrefix.length()); 
				dist2 = WordDistance.getbestOfTwoDist(fkc, npkc, fkt, pkt)*(1-0.2*fkcd/pkcd);
			}
		} 
		double dist = Double.min(dist1,Double.min(dist2, dist3));
		
		//adjust for cd
		if (fkcd*100 < pkcd)	
			dist = Math.pow(dist,(fkcd*100.0/pkcd));

		return dist * ("MBR".equals(pkc) ? 0.9 : 1.0);
	}

	int lastFKAnalyzed = 0;
	int lastFKCollected = 0;

	/**
	 * Works incrementally: only FKs added since the last call are checked and collected. FKs with
	 * no distinct values are skipped and do not advance lastFKAnalyzed. Checks run inline when the
	 * pool size is 1, otherwise on threads that are joined below.
	 */
	public String[] checkAllFKColumnWithBloomFilter() throws SQLException, InterruptedException
	{
		String [] res = new String[data.fk.length - lastFKAnalyzed]; //may need to increase for new columns?
		
		
		long totCD = -1;
		ArrayList<CheckFKColumnWithBloomFilter> cFKCWBFList = new ArrayList<>();
		for (int fKId = lastFKAnalyzed; fKId < data.FKColumnCount;fKId++) {
			if (data.fk[fKId]==null) continue;
			long cd = data.getCD(data.fk[fKId].FKColumnName, data.fk[fKId].FKTableName);
			totCD = (totCD == -1 ? cd : cd + totCD); 
			if (cd == 0) continue;
			
			lastFKAnalyzed = fKId + 1;
			CheckFKColumnWithBloomFilter cFKCWBF = new CheckFKColumnWithBloomFilter(data, fKId);
			if (SchemaBrowseData.MaxThreadPoolSize == 1)
				cFKCWBF.run();
			else
			{
				cFKCWBF.start();
				cFKCWBFList.add(cFKCWBF);
			}
		} //end for fKid
		
		if (SchemaBrowseData.MaxThreadPoolSize > 1)
		{//wait for threads
			for(CheckFKColumnWithBloomFilter cFKCWBF : cFKCWBFList)
				cFKCWBF.join();
		}
		if (totCD == -1)
			AnalysisLogger.log("No FK columns found");
		else if (totCD == 0)
			AnalysisLogger.log("No values found in FK columns, fact table may be empty");


		
		//assign a best counterpart for every fact fk column
		res = findBestSchemaMatch(lastFKCollected);		
		lastFKCollected = lastFKAnalyzed;
		

		return stripNulls(res);
	} //bloom filters done

	/**
	 * Same steps as checkAllFKColumnWithBloomFilter, and it shares the same lastFKAnalyzed and
	 * lastFKCollected counters.
	 */
	public String[] checkAllFKColumnWithPLSQL() throws SQLException, InterruptedException
	{
		String [] res = new String[data.fk.length - lastFKAnalyzed]; //may need to increase for new columns?
		
		
		long totCD = -1;
		ArrayList<CheckFKColumnWithBloomFilter> cFKCWBFList = new ArrayList<>();
		for (int fKId = lastFKAnalyzed; fKId < data.FKColumnCount;fKId++) {
			if (data.fk[fKId]==null) continue;
			long cd = data.getCD(data.fk[fKId].FKColumnName, data.fk[fKId].FKTableName);
			totCD = (totCD == -1 ? cd : cd + totCD); 
			if (cd == 0) continue;
			
			lastFKAnalyzed = fKId + 1;
			CheckFKColumnWithBloomFilter cFKCWBF = new CheckFKColumnWithBloomFilter(data, fKId);
			if (SchemaBrowseData.MaxThreadPoolSize == 1)
				cFKCWBF.run();
			else
			{
				cFKCWBF.start();
				cFKCWBFList.add(cFKCWBF);
			}
		} //end for fKid
		
		if (SchemaBrowseData.MaxThreadPoolSize > 1)
		{//wait for threads
			for(CheckFKColumnWithBloomFilter cFKCWBF : cFKCWBFList)
				cFKCWBF.join();
		}
		if (totCD == -1)
			AnalysisLogger.log("No FK columns found");
		else if (totCD == 0)
			AnalysisLogger.log("No values found in FK columns, fact table may be empty");


		
		//assign a best counterpart for every fact fk column
		res = findBestSchemaMatch(lastFKCollected);		
		lastFKCollected = lastFKAnalyzed;
		

		return stripNulls(res);
	} //bloom filters done


	/**
	 * Compacts in place, keeping order, then returns a trimmed copy.
	 */
	private String[] stripNulls(String[] res) 
	{
		int cId = 0;
		for (String join : res)
			{
				if (join != null) res[cId++] = join;
			}
		res = Arrays.copyOf(res, cId); //cut the rest
		return res;
	}

	private String getCommonFKPrefix(MostCommonSubStr mcs) 
	{
		return mcs.getMostCommonPrefix();				
	}

	private String getCommonFKPostfix(MostCommonSubStr mcs) 
	{
		return mcs.getMostCommonPostfix();				
	}
	
	private String[] findBestSchemaMatch(int lastFKCollected) 
	{
		String []res1 = new String[data.fk.length - lastFKCollected];
		
		//remove prefix\postfix if common
		MostCommonSubStr mcs; 
		String [] names = data.getFKColumnNamesArray();
		mcs = new MostCommonSubStr(names);
		data.fKprefix = getCommonFKPrefix(mcs);
		data.fKpostfix = getCommonFKPostfix(mcs);

		// The PK prefix and postfix are computed over distinct PK table names, and only when there
		// are at least two. Otherwise they are empty, so nothing gets stripped.
		names = new HashSet<>(Arrays.asList(data.getPKTableNamesArray())).toArray(new String[0]);
		if (names.length > 1)
		{
			mcs = new MostCommonSubStr(names);
			data.pKpostfix = getCommonFKPostfix(mcs);
			data.pKprefix = getCommonFKPrefix(mcs);
		}
		else
		{
			data.pKprefix = "";
			data.pKpostfix = "";
		}
		double grade1=0.0;
		for (int fKId = lastFKCollected; fKId < data.FKColumnCount; fKId++)
		{
			long cd = data.getCD(data.fk[fKId].FKColumnName, data.fk[fKId].FKTableName);
			if (cd==0) continue;//skip columns with no distinct values here
			
			//string distance
			grade1 += getBestFKPKMatchDefault(data.fk[fKId].FKMasks, res1, cd, fKId, data.bf, lastFKCollected);
		}
		return res1;
	}


	/**
	 * find best match FK-PK among the list fp[fKId] - integer 'pointers' to PK array
	 * @param mask - mask with bits where each bit is responsible for one pk
	 * @param res  - result array
	 * @param cd   - cardinality of the FK
	 * @param fKId - id of the FK
	 * @param bf   - bloom filter limiting the bits to check
	 * @param lastFKCollected - id of the first FK stored in res
	 */
	private double getBestFKPKMatchDefault(long[] mask, String[] res, long cd, int fKId, BloomFilter bf, int lastFKCollected) 
	{
		int bit = -1;
		double lastDist = 2.0; 
		double currDist = 1; double currDist1=1, currDist2 = 1, currDist3 = 1;

		int essbaseToAVExportPKId = data.findEssbaseToAVExportPKId(data.fk[fKId].FKColumnName);
		String fkc = checkAndStripPreFix(data.fk[fKId].FKColumnName,data.fKprefix);
		fkc = checkAndStripPostFix(fkc, data.fKpostfix);
		String fkt = data.fk[fKId].FKTableName; 
		
		while( ((bit = BloomFilter2.nextBitLocation(mask, bit)) >= 0) && (bit < bf.getMaxBits()))
		{
			//Check that is pk is defined
			if (!(bit >= 0)) continue;
			if (data.pk[bit].PKTableName.equals(fkt)) continue; //self join filtered
			
			String pkc =  data.pk[bit].PKColumnName;
			String pkt = checkAndStripPostFix(data.pk[bit].PKTableName, data.pKpostfix);
			pkt = checkAndStripPreFix(pkt,data.pKprefix);

			data.fk[fKId].FKCompetitors++;
			String primaryKeyDefined = null;
			if (data.tablePrimaryKey != null)
				primaryKeyDefined = data.tablePrimaryKey.get(data.pk[bit].PKTableName);

			currDist1 = typFKPK(fKId, bit,primaryKeyDefined);
			currDist2 = composedPKFKdistance(cd, fkc, pkc, fkt, pkt,data.pk[bit].PKTableName, data.fk[fKId].FKColumnName);
			
			// A PK that matches the FK's Essbase-to-AV export id gets a 0.3 factor.
			currDist3 = essbaseToAVExportPKId == bit ? 0.3 : 1.0;			
			
			long pkcd = data.getCD(pkc,data.pk[bit].PKTableName); 
			// The same under-1% cardinality exponent as in composedPKFKdistance is applied here to
			// the type and export factors. The name score already had it applied.
			if (cd*100 < pkcd)	
			{
				currDist1 = Math.pow(currDist1, (cd*100.0/pkcd));
				currDist3 = Math.pow(currDist3,(cd*100.0/pkcd));
			}
			
			// Example: 0.42 type score times 0.5 name score times 1.0 gives 0.21, which is
			// accepted.
			currDist = currDist1 * currDist2 * currDist3;

			
			//check matched columns t in descending order - if we have A=r, B=r, take A=r
			if( currDist <= 0.35 && currDist < lastDist )
			{  //a new best match found
				lastDist = currDist;
				// res is indexed relative to lastFKCollected, matching how findBestSchemaMatch
				// sizes it.
				res[fKId-lastFKCollected] = getJoinOf(fKId,bit);
				
				data.fk[fKId].FKGrade = lastDist;
			}			
		} //end for each pk in the list

		return data.fk[fKId].FKGrade;
	}

	/**
	 * Builds a multiplicative score, lower is better. With no constraint, the same type and both
	 * columns not nullable, the score is 0.75^3, about 0.42. A null PK type sets the score to 10
	 * and overrides everything above, including a confirming constraint.
	 */
	private double typFKPK(int fKId, int pKId, String pkd) 
	{
		double match = 1;
		String pkColumnName = data.pk[pKId].PKColumnName;
		String fkColumnName = data.fk[fKId].FKColumnName;
		if (areConstraint(fkColumnName, data.fk[fKId].FKTableName, pkColumnName, data.pk[pKId].PKTableName))
		{ //confirmed by constraint
			// An exact constraint between these two columns divides the score by 100. Otherwise a
			// constraint that sends this FK elsewhere multiplies it by 10, and a constraint that
			// reaches this PK from elsewhere halves it.
			match *= 0.01;
		}
		else if (hasConstraintFK(fkColumnName, data.fk[fKId].FKTableName))
		{ //non confirming constraints
			match *= 10.0;
		}
		else if (hasConstraintPK(pkColumnName, data.pk[pKId].PKTableName))
		{ //non confirming constraints
			match *= 0.5;
		}
		
		String pkType  = data.pk[pKId].PKColumnType;
		boolean pkNullAble = data.pk[pKId].PKColumnNullAble; 
		String fkType  = data.fk[fKId].FKColumnType;
		boolean fkNullAble = data.fk[fKId].FKColumnNullAble; 

		if (pkType!=null && pkType.equals(fkType))
			match *= 0.75;
		if (fkNullAble==pkNullAble)
			match *= 0.75;

		if (!pkNullAble) 
			match *= 0.75;
		if (pkd != null && pkd.equals(data.pk[pKId].PKColumnName))
			match *= 0.75;
		if (data.fKpostfix != null && !data.fKpostfix.isEmpty())
		{
			if (pkColumnName.endsWith(data.fKpostfix))
				match *= 0.75;
		}
		if (pkType == null)
			match = 10.0;

		return match;
	}

	/**
	 * Exact string match only. A composite constraint merged with " and " never equals a
	 * single-column pair. hasConstraintFK can still match it by its first part, and
	 * hasConstraintPK by its last part.
	 */
	private boolean areConstraint(String fkColumnName,String fkTableName, String pkColumnName, String pkTableName) 
	{
		if (data.constrainsList!=null )  
		{
			String r = fkTableName+"."+fkColumnName+"="+pkTableName+"."+pkColumnName;			
			for (String constraint : data.constrainsList)
			{
				if (constraint.equals(r)) return true;			
			}
		}
		return false;
	}

	private boolean hasConstraintPK(String pkColumnName, String pkTableName) 
	{
		if (data.constrainsList!=null )  
		{
			String r = "="+pkTableName+"."+pkColumnName;			
			for (String constraint : data.constrainsList)
			{
				if (constraint.endsWith(r)) return true;			
			}
		}
		return false;
	}

	private boolean hasConstraintFK(String fkColumnName, String fkTableName) 
	{
		if (data.constrainsList!=null )  
		{
			String r = fkTableName+"."+fkColumnName+"=";			
			for (String constraint : data.constrainsList)
			{
				if (constraint.startsWith(r)) return true;			
			}
		}
		return false;
	}

	private String getJoinOf(int fKId, int pKId) 
	{
		return data.fk[fKId].FKTableName+"."+data.fk[fKId].FKColumnName+"="+data.pk[pKId].PKTableName+"."+data.pk[pKId].PKColumnName;
	}

	private double getBestFKPKMatchTableColumnCombo(long[] mask, String[] res, long cd,	int fKId, BloomFilter bf)
	{
		int bit = -1;
		double lastDist = 2.0, currDist = 1;

		String fkc = data.fk[fKId].FKColumnName;
		String fkt = data.fk[fKId].FKTableName; 
		int maxBits = bf.getMaxBits();
		while( ((bit = BloomFilter2.nextBitLocation(mask, bit)) >= 0) && (bit < maxBits))
		{
			if (!(bit >= 0)) continue;
			
			String pkc =  data.pk[bit].PKColumnName;
			String pkt =  data.pk[bit].PKTableName;
			String commonPrefix = WordDistance.greatestCommonPrefix(fkt, pkt);
			int start = commonPrefix.length();
			String strippedFKT = fkt.substring(start);//strip common prefix
			String strippedPKT = pkt.substring(start);//strip common prefix
			double maxLength = pkt.length();
			if (pkt.length()< fkt.length()) maxLength = fkt.length();
			
			double factor = (maxLength - start)/maxLength; 
			
			currDist = composedPKFKdistance (cd, fkc, pkc, strippedFKT, strippedPKT, pkt, data.fk[fKId].FKColumnName)*factor;

			
			//check matched columns t in descending order - if we have A=r, B=r, take A=r or object MBR=r
			if( currDist < lastDist )
			{  //a new best match found
				if (currDist > 0.5) continue; //50% threshold
				lastDist = currDist;
				res[fKId] = data.fk[fKId].FKTableName+"."+data.fk[fKId].FKColumnName+
						   "="+data.pk[bit].PKTableName+"."+data.pk[bit].PKColumnName;

				data.fk[fKId].FKCompetitors = 1;
				data.fk[fKId].FKGrade = currDist;
			}
			else if (currDist == lastDist)
			{//we have 2 competitors - may have a tie
				data.fk[fKId].FKCompetitors++;
			}
			
		} //end for each pk in the list
		return data.fk[fKId].FKGrade;
	}

	
	@SuppressWarnings("unused")
	private double getBestDistance(String fKColumn, String pKColumn, String pKTable)
	{
		double currColumnDist = WordDistance.getDist(fKColumn, pKColumn);
		double currTableDist = WordDistance.getDist(fKColumn, pKTable);
		double currDist = currColumnDist>currTableDist ? currTableDist : currColumnDist;
		return currDist;
	}


	@SuppressWarnings("unused")
	private void debugPrintPKData(int i, int bit)
	{
		if (data.fk[i].FKColumnName.equals("INSTRUMENT_WID"))
		{
			String fkc = data.fk[i].FKColumnName;
			String pkt = data.pk[bit].PKTableName;
			String pkc = data.pk[bit].PKColumnName;
			String [] cn = data.columnNames.get(pkt); 
			long[] distincts = data.columnDistinctCounts.get(pkt);
			AnalysisLogger.log("==>> "+pkt+"."+pkc+" "+WordDistance.getDist(fkc, pkc)+" / "+WordDistance.getDist(fkc,pkt)+" ; distints: "+distincts[Arrays.asList(cn).indexOf(pkc)]);
		}
	}

	@SuppressWarnings("unused")
	private void debugPrintFKData(int i)
	{
		String fkc = data.fk[i].FKColumnName;
		String fkt = data.fk[i].FKTableName; 
		String [] cn = data.columnNames.get(fkt); 
		long[] distincts = data.columnDistinctCounts.get(fkt);
		AnalysisLogger.log("FK = "+fkc+" "+distincts[Arrays.asList(cn).indexOf(fkc)]);

		for(String tbl : data.tableNameList)
		{
			cn = data.columnNames.get(tbl); 
			distincts = data.columnDistinctCounts.get(tbl);
			for(String colName:cn)
			{
				int cId = Arrays.asList(cn).indexOf(colName);
				if (colName == null || colName.isEmpty() || distincts == null ||
						distincts.length == 0 || cId<0) continue; 
				String arrow = "--->>> ";
				if (distincts[distincts.length-1] == distincts[cId]) 
					arrow = "===>>> ";
				if ((colName != null && colName.toUpperCase().contains("INSTRUMENT")) || tbl.toUpperCase().contains("INSTRUMENT") )
					AnalysisLogger.log(arrow+tbl+"."+colName+"  dist= "+WordDistance.getDist(fkc, tbl)+" / "+WordDistance.getDist(fkc,colName)+" ,rows "+distincts[distincts.length-1]+", distinct "+distincts[cId]);
			}
		}
	}
	


	private void addResToFK(String[] oldRes)
	{ //copy FKColumns from all involved tables to check PK to PK matches here
		
		for (String join : oldRes)
		{
			if (join == null || join.isEmpty()) continue;

			String table2 = JoinString.getTable2(join);//pk table
			String column2 = JoinString.getColumn2(join); //pk column
			
			if (data.skipNames.contains(table2))
				continue;
			
			for (String col : data.getTableColumnNames(table2))
			{
				if (col==null || col.isEmpty()) continue;
				if (col.equals(column2)) continue;
				
				data.increaseFKArrays(); 				
				data.fk[data.FKColumnCount] = new FK(table2, col);					
				data.FKColumnCount++;
			}
			data.skipNames.add(table2);
		}
	}

	private String getBetterStringMatch(String FK, String pk1, String pk2) 
	{
		return WordDistance.getDist(FK, pk1) > WordDistance.getDist(FK, pk2)?  pk2:pk1;
	}
	
	public void setEmptyDimList(boolean emptyDimList)
	{
		data.setEmptyDimList(emptyDimList);
	}

	/**
	 * Searches tables that are not already join targets for composite keys. Each candidate is
	 * analyzed on its own thread. Dim columns whose values contain a fact column's values are
	 * paired with it, skipping fact columns already used in joins. Pairs are then confirmed with
	 * SQL.
	 */
	public ArrayList<ParallelCompositeSearch> findCompositeKeys() 
	{
		ArrayList<ParallelCompositeSearch> compositeKeyList = new ArrayList<>();
		try
		{
			ArrayList<String> compositeList = new ArrayList<>();
			String factTable = fa[0].getFactTable();
			String[] factColumn = data.getTableColumnNames(factTable);
			for (String tableName : data.tableNameList)
			{
				String[] tblColumn = data.getTableColumnNames(tableName);
				// To avoid null pointer exception.
				Long _rowCount = data.rowCounts.get(tableName);
				// A missing row count becomes -1, so the table fails the rowCount >= 1 test.
				long rowCount  = _rowCount == null ? -1 : _rowCount;
				boolean skip = false;
				
				// Exclude the tables that have fewer than 4 columns, empty tables and the fact table itself.
				// Tables with as many columns as the fact table are skipped when one of their columns is not in the fact table.
				if (tblColumn != null && tblColumn.length >= 4 && rowCount >= 1 && !tableName.equals(factTable))
				{
					if (tblColumn.length == factColumn.length)
					{
						for (String colName : tblColumn)
						{
							if (!Arrays.asList(factColumn).contains(colName))
							{
								skip = true;
								break;
							}
						}
					}
					if (skip)
						continue;
					
					compositeList.add(tableName);
				}
			}
			
			for (String name : data.joins)
			{
				String tbl = JoinString.getTable2(name);
				compositeList.remove(tbl);
			}
			
			ArrayList<ParallelCompositeSearch> dimCompositeSearch = new ArrayList<>();
			for (String tableName : compositeList)
			{
				System.out.println("Analyze " + tableName + " for composite");
				ParallelCompositeSearch pcs = new ParallelCompositeSearch(tableName, data);
				pcs.start();
				if (!pcs.skip)
					dimCompositeSearch.add(pcs);
			}
			for (ParallelCompositeSearch da : dimCompositeSearch)
			{
				try
				{
					da.join();
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
			ColumnDataAttribute[] factCda = data.getCDA();
			
			ArrayList<String> fkColumnNames = new ArrayList<>();
			for (String join : data.joins)
			{
				String factColumnName = JoinString.getColumn1(join);
				if (factColumnName != null && !factColumnName.isEmpty() && !fkColumnNames.contains(factColumnName))
					fkColumnNames.add(factColumnName);
			}
			
			for (ParallelCompositeSearch pcs : dimCompositeSearch)
			{
				if (pcs == null || pcs.getCda() == null)
					System.out.println("Internal error");
				
				ColumnDataAttribute[] dimCda =  pcs.getCda();
				if (dimCda == null)
					continue;
				
				String dimTable = pcs.dimTable;
				for(int dimColId = 1; dimColId < dimCda.length; dimColId++) 
					for(int factColId = 1; factColId < factCda.length; factColId++) 
					{
						String factColumnName = factCda[factColId].getColumnName();
						if (!fkColumnNames.contains(factColumnName) && dimCda[dimColId].contains(factCda[factColId]))
							pcs.possibleMatchesList.add(new Pair<>(factColId, dimColId)); 
					}
				
				// Remove matches whose fact column values are not all contained in the dim column.
				for (int pId = pcs.possibleMatchesList.size()-1; pId >= 0; pId--)
				{
					Pair<Integer, Integer> j = pcs.possibleMatchesList.get(pId);					
					if(!columnContains(dimTable, dimCda[j.getValue()].getColumnName(), factTable, factCda[j.getKey()].getColumnName()))				
						pcs.possibleMatchesList.remove(pId);
				}
				
				// To find a good composite key. 
				if (pcs.possibleMatchesList.size() > 1)
				{
					if (hasValidCompositeKey(pcs, factTable, factCda))
						compositeKeyList.add(pcs);
				}
			}		
		} catch (Exception e) { e.printStackTrace(); }
		return compositeKeyList;
	}

	/**
	 * Checks each unordered pair of matches once. A pair needs distinct fact columns and distinct
	 * dim columns, no duplicate rows on the two dim columns, and no missing rows against the two
	 * fact columns. n matches mean up to n(n-1)/2 pairs: 5 matches give 10 pairs, each needing one
	 * or two queries.
	 */
	public boolean hasValidCompositeKey(ParallelCompositeSearch pcs, String factTable, ColumnDataAttribute[] factCda)
	{
		// Checks dups and missing rows of combining two columns.
		ColumnDataAttribute[] cda = pcs.getCda();
		for (int pId1 = pcs.possibleMatchesList.size()-1; pId1 >= 0; pId1--)
		{
			Pair<Integer, Integer> j1 = pcs.possibleMatchesList.get(pId1);
			for (int pId2 = pId1 - 1; pId2 >= 0; pId2--)
			{
				Pair<Integer, Integer> j2 = pcs.possibleMatchesList.get(pId2);
				if (j1.getKey().intValue() != j2.getKey().intValue()) // Otherwise two columns of fact table retain a 1-n relation.
				{
					if (j1.getValue().intValue() != j2.getValue().intValue())
					{
						int cnt = SQLOperations.getNumberOfDuplicateRows(data.conn, data.schema, pcs.dimTable, cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName());
						if (cnt == 0) // To check missing.
						{
							cnt = SQLOperations.getNumberOfMissingRows(data.conn, data.schema, pcs.dimTable, cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName(), factTable, factCda[j1.getKey()].getColumnName(), factCda[j2.getKey()].getColumnName());
							if (cnt == 0)
								pcs.addCK(factTable, factCda[j1.getKey()].getColumnName(), factCda[j2.getKey()].getColumnName(), cda[j1.getValue()].getColumnName(), cda[j2.getValue()].getColumnName());
						}
					}
				}
			}
		}
		return pcs.getcKList().size() > 0;
	}
	
	// Checks if the items in fact table are contained within the dim table.
	private boolean columnContains(String dimTable, String dimColumnName, String factTable, String factColumnName)
	{
		// Holds when no fact value is absent from the dim column.
		int ref = SQLOperations.columnValuesNotContained(data.conn, data.schema, dimTable, dimColumnName, factTable, factColumnName);
		return ref == 0;
	}
	
}
