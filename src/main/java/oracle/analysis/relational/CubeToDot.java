/*
 * Renders a detected star or snowflake cube as Graphviz DOT text, with the fact table, dimension
 * tables, join arrows and a statistics node carrying HTML-like labels and hover tooltips. A
 * CubeToDot instance reads an AutoCubeData and the SchemaBrowseData counts, and its toString
 * assembles the whole digraph. Along the way it calls dotTable for nodes, joinToArrow and
 * generateArrowStr for edges, and analyzedInfoStatistics for the summary node. Table rows and
 * arrow ends share port ids through the per-instance columnsPort map, so a row and the arrows that
 * reach it use the same id. Every public entry point does nothing, or returns null, unless
 * generateDotData is set; the static display methods write the DOT text to a fixed file.
 */
package oracle.analysis.relational;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.BloomFilter2;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.Pair;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

public class CubeToDot {
	private static String user = System.getenv("USER");
	
	/**
	 * Public static counter that is only read here, where it is shown in the "PLSQL Errors" row of
	 * the statistics node.
	 */
	public static int  plsqlErrors = 0;
	
	/**
	 * Output file path: GRAPHVIZ_HOME, or a per-user default built from $USER, with "/g" appended;
	 * toUserFile writes its .dot files into the same directory.
	 */
	private static final String gFileName = PropEnv.getPropEnv("GRAPHVIZ_HOME","/scratch/"+user+"/GraphvizOnline")+"/g";
	
	private static final boolean usePLSQLDEBUG = PropEnv.getPropEnv("usePLSQLDEBUG",false);
	/**
	 * Master switch for all output; unless it is set explicitly, it takes the usePLSQLDEBUG
	 * setting.
	 */
	private static final boolean generateDotData = PropEnv.getPropEnv("generateDotData",usePLSQLDEBUG);
	private SchemaBrowseData data;
	private AutoCubeData autoCubeData;
	private ArrayList<String> savedMatchedList;
	private String executingHost= "";
	/**
	 * Maps a column name to its generated DOT port id; it is filled lazily by uniqueDotId and
	 * lives as long as this instance.
	 */
	private HashMap<String, String> columnsPort;
	
	private static final String trtdbgcolor = "  <tr><td bgcolor=\"";
	private static final String tdtr = "</td></tr>\n";
	private static final String bsdq = "\" >";
	/**
	 * Measured by SQLOperations in the constructor and shown in the statistics tooltip.
	 */
	private long oneMBTransferTimeMS =0;
	private String url;
	
	public CubeToDot(AutoCubeData autoCubeData,SchemaBrowseData data,	ArrayList<String> savedMatchedList) {
		// When output is disabled, every field stays null and toString returns null, so no
		// connection is borrowed.
		if (!generateDotData) return;
		this.autoCubeData=autoCubeData;
		this.data = data;
		this.savedMatchedList = savedMatchedList;
		// The exclusive connection is used only for the timing probe and the URL, and is handed
		// back before the host lookup.
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		oneMBTransferTimeMS = SQLOperations.get10KR100BSizeTimeMS(p.getValue());
		try {
			url = p.getKey().getMetaData().getURL();
			// drop the credentials part in front of '@'; a URL without '@' has none
			if (!url.contains(":@") && url.indexOf("@") > 0){
				// Example: "jdbc:oracle:thin:u/p@h:1521/s" gives er at '@' and sr at the ':'
				// before "u/p", so the result is "jdbc:oracle:thin:@h:1521/s".
				int er = url.indexOf("@");
				int sr = url.substring(0,er).lastIndexOf(":");
				url=(url.substring(0,sr+1)+url.substring(er));
			}
		} catch (SQLException e) {
			AnalysisLogger.log("Exception while trying to get url:"+e.getMessage());
		}
		data.returnExclusiveConnection(p);
		try {
			// If this lookup fails, the host stays "" and only the log records it.
			executingHost = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			AnalysisLogger.log("Exception while trying to get host name:"+e.getMessage());
		}
		columnsPort= new HashMap<String, String>();
	}
	/**
	 * Builds the digraph in this order: dimension nodes, the fact node, the statistics node,
	 * hierarchy arrows, then one arrow per distinct join.
	 */
	public String toString(){
		if (!generateDotData)  return null;
		String cube = "digraph {\n    graph [pad=\"0.5\", nodesep=\"0.2\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n    rankdir=LR;\n";
		ArrayList<String> joinList = new  ArrayList<String>();
		HashMap<String, String> cubeLabels = new HashMap<String, String>();
		
		if (autoCubeData.autoCubeDimList != null){
			// Each dimension adds its join and its in-table hierarchy self-joins to joinList; its
			// node is keyed by table name, so a table reached by several dimensions is drawn once,
			// as the first one describes it.
			for (AutoCubeDim autoCubeDim : autoCubeData.autoCubeDimList) {
				if (autoCubeDim == null) continue;
				ArrayList<String> headerText = autoCubeDim.headerText;
				String join = autoCubeDim.getDimJoin();
				String dimTableName = JoinString.getTable2(join);
				String col="green";
				// A dimension with a parent column marks its key-like rows cyan instead of green;
				// the fill is aquamarine when isConstarain is set, else greenyellow.
				if(autoCubeDim.parentColumnId!=0)
					col = "cyan";
				cubeLabels.putIfAbsent(dimTableName, dotTable(dimTableName,autoCubeDim.headerText,autoCubeDim.dimGenColumns.get(1),(autoCubeDim.isConstarain?"aquamarine":"greenyellow"),false,col,autoCubeDim.toString()));
				if (!joinList.contains(join)) joinList.add(join);
				hierarchyJoinAdd(joinList, autoCubeDim.dimGenColumns.get(1), headerText, dimTableName);
			}
			
			for (String tableDotLabel: cubeLabels.values()) 
				cube += tableDotLabel;
		}
		
		String factTableName = autoCubeData.getTableName();
		
		// The tooltip is built before the saved matches are merged into joinList, so it only skips
		// columns already covered by dimension joins.
		String onHover = createFactHoverString(factTableName, autoCubeData.headerText,autoCubeData.dimGenColumns.get(0),joinList);
		cube += dotTable(factTableName,autoCubeData.headerText, autoCubeData.dimGenColumns.get(0),"yellow",true,"red",onHover);
		String arrows="";
		int ind=1;
		String [] colorList = {"lawngreen","lightcoral","navy","plum","purple","violetred3","seagreen","yellow4"};
		for (ArrayList<Integer> hier : autoCubeData.dimGenColumns) {
			// Identity check: the first list in dimGenColumns is the fact table's own column set
			// and is drawn inside the fact node, not as arrows.
			if (hier == autoCubeData.dimGenColumns.get(0)) continue;
			if (hier == null || hier.size() == 0) continue;
			// Colors start at index 1, so the first hierarchy gets "lightcoral" and the choice
			// wraps after eight.
			arrows+= hierarchyJoinAdd(hier,autoCubeData.headerText,autoCubeData.getTableName(),colorList[ind++%colorList.length]);
		}
		String onHoverStatistics = hoverStatistics();
		cube += analyzedInfoStatistics(data,onHoverStatistics);
		// Saved matches are added after the dimension joins and skip duplicates by exact string
		// equality.
		for (String str : savedMatchedList) {
			if (!joinList.contains(str))
				joinList.add(str);
		}
		cube+=arrows;
		for (String str : joinList) {
			cube +=joinToArrow(str,"");
		}
		cube += "}\n";
		return cube;
	}	

	/**
	 * Multi-line tooltip text for the statistics node: the host, the transfer probe with the
	 * connection URL, the PLSQL switches and three data settings.
	 */
	private String hoverStatistics() {
		String onHoverStatistics="";
		onHoverStatistics+="Java Host           :"+ executingHost+"\n";
		onHoverStatistics+=("1MBTransferMS       :"+ oneMBTransferTimeMS+"\n"+url+"\n");
		onHoverStatistics+=("usePLSQL4O2M        :"+ GlobalEnv.usePLSQL4O2M+"\n");
		onHoverStatistics+=("usePLSQL4O2MDEBUG   :"+ GlobalEnv.usePLSQL4O2MDEBUG+"\n");
		onHoverStatistics+=("usePLSQL4FKPK       :"+ GlobalEnv.usePLSQL4FKPK+"\n");
		onHoverStatistics+=("usePLSQL4FKPKDEBUG  :"+ GlobalEnv.usePLSQL4FKPKDEBUG+"\n");
		onHoverStatistics+=("Accuracy            :"+ data.getAccuracy()+"\n");
		onHoverStatistics+=("FactDimRatio        :"+ data.getFactDimRatio()+"\n");
		onHoverStatistics+=("DimAlwaysAllowedRows:"+ data.getDimAlwaysAllowedRows()+"\n");
		return onHoverStatistics;
	}
	/**
	 * Turns consecutive hierarchy columns into self-join strings on one table and adds each new
	 * one to joinList. For indexes [2,5,7] with names a, b, c this adds "T"."a"="T"."b" and
	 * "T"."b"="T"."c". It returns the last column name, or null for an empty list.
	 */
	private String hierarchyJoinAdd(ArrayList<String> joinList, ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, String tableName) {
		String last=null;
		for (int cId : dimGenColumns) {
			if (last != null) {
				String tmp = SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(last)+"="+SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				if (!joinList.contains(tmp))
					joinList.add(tmp);
			}
			last = headerText.get(cId);
		}
			return last;
	}
	/**
	 * Same pairing as the overload above, but each pair is rendered at once as an arrow in the
	 * given color and the arrow text is returned.
	 */
	private String hierarchyJoinAdd(ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, String tableName, String color) {
		String last=null;
		String str="";
		for (int cId : dimGenColumns) {
			if (last != null) {
				String tmp = SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(last)+"="+SQLOperations.addDoubleQuoteForOracle(tableName)+"."+SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				str+=joinToArrow(tmp,color);
			}
			last = headerText.get(cId);
		}
			return str;
	}	

	/**
	 * Explains fact columns that ended up with no arrow: it skips hierarchy columns, blank names
	 * and any column that is column1 of some join. For each remaining column that has an FK entry,
	 * it reports empty values, no candidates, or a count of content-matching candidates, plus any
	 * table whose name suggests a match.
	 */
	private String createFactHoverString(String factTableName, ArrayList<String> headerText, ArrayList<Integer> arrayList, ArrayList<String> joinList) {
		int cId=-1;
		String onHover="";
		
		for (String columnName : headerText) {
			// cId is the headerText index of the column, and columns in the fact hierarchy
			// are skipped.
			cId++;
			if (arrayList.contains(cId)) continue;
			if (columnName == null || columnName.isEmpty()) continue;
			boolean skip=false;
			for (String join : joinList) {
				if (join == null || join.isEmpty()) continue;
				String colName = JoinString.getColumn1(join);
				// Join columns carry Oracle double quotes, so they are stripped before comparing
				// with the plain header name.
				if (columnName.equals(colName.replace("\"", ""))){
					skip=true;
					break;
				}
			}
			if (skip) continue;
			int fKId = data.findFKId(factTableName, columnName);
			if (fKId >= 0){
				String vocabTableMatch = data.findBestProbableTableMatch(columnName, factTableName);
				if (getTableColumnDistinctCount(factTableName, columnName) == 0) {
					onHover +=(columnName+" has no values\n");
				}else if (data.fk[fKId].FKCompetitors == 0) {
					onHover +=(columnName+" had no matching columns that contaied the same values\n");
				}else{
					onHover +=(columnName+" has "+data.fk[fKId].FKCompetitors +" columns with similar members but names do not imply relatioship\n");
				}
				if (! vocabTableMatch.isEmpty()) {
					onHover +=(vocabTableMatch+" should have matched "+columnName+" but it does not matcth content\n");
				}
			}
		}
		return onHover;
	}
	private String joinToArrow(String join,String color) {
		return joinToArrow(join, color, "1","");
	}
	
	/**
	 * Renders one join as a DOT edge; a composite join is split, its first half is drawn
	 * recursively, and processing continues with the second half.
	 */
	private String joinToArrow(String join,String color,String penwidth,String style) {
		String onHover="";
		String resJoin="";
		if (JoinString.isCompositeJoin(join)) {
			String [] joins= JoinString.splitCompositJoin(join);
			// Because color, penwidth and style are now non-empty, the default-coloring block
			// below is skipped for both halves of a composite join.
			color="red";
			penwidth="2";
			style=(isConstraint(join)?" style=solid ":" style=dashed ");
			
			resJoin+= joinToArrow(joins[0],color,penwidth,style);
			join=joins[1];
		}
				
		String table1 = JoinString.getTable1(join);
		String column1 = JoinString.getColumn1(join);
		String table2 = JoinString.getTable2(join);
		String column2 = JoinString.getColumn2(join);

		int fKCId = data.findFKId(table1,column1);
		int pKCId = data.findpKId(table2,column2);
		FK fk =null;
		if (fKCId >= 0) fk = data.fk[fKCId];
		
		PK pk =null;
		if (pKCId >= 0) pk = data.pk[pKCId];
		
		
		// For a self-join the suggestion is table1 itself, which equals table2, so no "better
		// name" note is added.
		String vocabTableMatch = 
				(table1.equals(table2)? table1:
					data.findBestProbableTableMatch(column1, table1));
		if (!vocabTableMatch.isEmpty() && !vocabTableMatch.equals(table2)){
			onHover +=(vocabTableMatch+" looks like a better name but it does not match "+table1+"."+column1+" contents");
		}
		
		long cd1 = getTableColumnDistinctCount(table1, column1);
		long cd2 = getTableColumnDistinctCount(table2, column2);
		
		// Equal distinct counts make the arrow two-headed, but only if column1 is also unique over
		// all rows. Example: cd1 = cd2 = 50 with 80 rows turns cd1 into 49, giving a one-way
		// arrow; with 50 rows it stays two-way.
		if (cd1 == cd2) {
			long rc1 = getTableColumnDistinctCount(table1, "*");
			if (rc1 != cd1) cd1--;
		}
		// Setting -1 rules out the two-headed arrow for tables in skipNames.
		if (data.skipNames.contains(table1)) cd1=-1;
		
		onHover+= (joinHover(table1,column1,table2,column2));
		// Constraint joins are solid; otherwise a caller-supplied style is kept, and an empty one
		// becomes dashed.
		style = (isConstraint(join)?" style=solid ":style.isEmpty()?" style=dashed ":style);
		if (color ==null || color.isEmpty()) {
			if (table1.equals(table2)){
				color = "blue";
				penwidth = "1";
			}else {
				color = "black";
				if (isConstraint(join))
					style=(" style=solid ");
				// In PLSQL mode, notes record which methods found both ends, and the edge turns
				// red when either end has a key entry not found by PLSQL.
				if (GlobalEnv.usePLSQL4FKPK){
					if (fk != null && fk.idByPLSQL && pk != null && pk.idByPLSQL)
						onHover+="Id by PLSQL\n";
					if (fk != null && fk.idByBloom && pk != null && pk.idByBloom)
						onHover+="Id by Bloom\n";
					if (isConstraint(join))
						onHover+="Id by Constraint\n";
					if ((fk != null && !fk.idByPLSQL)|| (pk != null && !pk.idByPLSQL))
						color="red";
					if (GlobalEnv.usePLSQL4FKPKDEBUG){
						int cId = autoCubeData.headerText.indexOf(column1);
						// The check cId > 0 excludes index 0 even though indexOf can return it,
						// and the length check guards the measure array.
						if (cId >0 && cId < autoCubeData.measure.length && autoCubeData.measure[cId]){
								color="deeppink";
								style=" style=dotted ";
								onHover+="java Id as measure";
						}
						if ((fk != null && !fk.idByPLSQL && fk.idByBloom)|| (pk != null && !pk.idByPLSQL && pk.idByBloom))
							penwidth="3";
					}
					
				}else{
					// Without PLSQL, the edge is red when either end was not found by the Bloom
					// filter.
					if ((fk != null && !fk.idByBloom)|| (pk != null && !pk.idByBloom))
						color="red";
				}
			}
		}
		return resJoin+generateArrowStr(join,color,penwidth,style,onHover,cd1,cd2);
	}

	/**
	 * Emits "T1:port -> T2:port[...]" with the port ids that dotTable used for the same column
	 * names, so Graphviz attaches the edge to the matching table rows.
	 */
	private String generateArrowStr(String join, String color, String penwidth, String style, String onHover, long colDistinct1, long colDistinct2) {
		String head = " -> ";
		String table1 = JoinString.getTable1(join);
		String column1 = uniqueDotId(JoinString.getColumn1(join).replace("\"", ""));
		String table2 = JoinString.getTable2(join);
		String column2 = uniqueDotId(JoinString.getColumn2(join).replace("\"", ""));
		
		StringBuilder sb = new StringBuilder();
		sb.append(table1);
		sb.append(":");
		sb.append(column1);
		sb.append(head);
		sb.append(table2);
		sb.append(":");
		sb.append(column2);
		sb.append("[color=\"");
		sb.append(color);
		sb.append("\" ,penwidth=\"");
		sb.append(penwidth);
		sb.append("\" ");
		sb.append(arrowLable(table1, column1));
		
		// A negative colDistinct1 (unknown or skipped) never produces dir="both".
		if (colDistinct1>=0 && colDistinct1 == colDistinct2){
			sb.append("dir=\"both\"");
		}
		sb.append(style);
		// Quotes inside the tooltip are backslash-escaped because the attribute value is
		// double-quoted.
		if (onHover != null && !onHover.isEmpty()) {
			sb.append(" ,tooltip=\""+escapeDoubleQuotes(onHover)+"\"");
		}
		sb.append("]\n");
		return sb.toString();
	}

	private String escapeDoubleQuotes(String s) {
		return s.replace("\"", "\\\"");
	}
	/**
	 * Only an exact string match against constrainsList counts, so the same join written with
	 * different quoting is not treated as a constraint.
	 */
	private boolean isConstraint(String join) {
		return data != null && data.constrainsList != null && data.constrainsList.contains(join);
	}

	/**
	 * Lists every primary-key candidate whose bit is set in the FK mask, one per line, with its
	 * hit rate, and stars the candidate that this join targets. The last slot of hits holds the
	 * row total: with hits[bit] = 45 and a total of 60 the line shows 75.00%. Without hits every
	 * candidate shows 100.00%.
	 */
	private String joinHover(String fKTableName, String fKColumnName, String table2, String column2) {
		String hover="";
		
		int fKCId = data.findFKId(fKTableName, fKColumnName);
		if (fKCId < 0) return "";
		FK fk = data.fk[fKCId];
		
		long[] mask = fk.FKMasks;
		long[] hits = fk.hits;
		if (mask == null) return "";
		int bit = -1;
		// Each set bit is used directly as an index into data.pk.
		while ( (bit = BloomFilter2.nextBitLocation(mask,bit)) != -1){
			PK pk = data.pk[bit];
			double accuracy= 100.0;
			if (fk.hits != null) {
				long rowCount = hits[hits.length-1];
				accuracy=(hits[bit]*100.0d/rowCount);
			}
			if (pk.PKColumnName.equals(column2) && pk.PKTableName.equals(table2)) {
				hover+="*";
			}
			hover+=(pk.PKColumnName+"."+pk.PKTableName.replace("\"","")+" ("+String.format("%.2f",accuracy)+"%)\n");
		}
		return hover;
	}

	private String arrowColor(String tableName, String colName) {
		if (tableName != null && tableName.equals(data.factTableName.get(0))) {
			int red = 0;
			int fKId = data.findFKId(tableName,colName);
			if (fKId >= 0) {
				FK fk = data.fk[fKId];
				int bitCount = 0;
				if (fk.FKMasks != null) {
					for (long m:fk.FKMasks) 
						bitCount+= Long.bitCount(m);
				}
				red = (bitCount-1)*4 + (int)(fk.FKGrade*255)  ;
				if (red> 255) red = 255;
			}
			String rgb = "#"+Integer.toHexString(red)+"0000";
			return rgb;
		}
		return "";

	}
	private String arrowLable(String tableName, String colName) {
		if (tableName != null && tableName.equals(data.factTableName)) {
			int fKId = data.findFKId(tableName,colName);
			String lable = ",label=\""+data.fk[fKId].FKCompetitors+" : "+(int)(data.fk[fKId].FKGrade*1000)/1000.0+"\" ";
			return lable;
		}
		return "";

	}

	/**
	 * Looks up a column's distinct count in the table's count array, which is parallel to its
	 * column names. It returns -1 when anything is missing. Slot 0 is never matched, and "*"
	 * returns the last slot, the row count, unless a column is literally named "*".
	 */
	private long getTableColumnDistinctCount(String table, String column) {
		if (table == null || table.isEmpty() || column == null || column.isEmpty()) return -1;
		String []columns = data.getTableColumnNames(table);
		long [] count = data.columnDistinctCounts.get(table);
		if (count==null || columns == null) return -1;
		for (int cId=1; cId < columns.length; cId++){
			if (columns[cId]==null) continue;
			if (columns[cId].equals(column))
				return count[cId];
		}
		if (column.equals("*"))
			return count[count.length-1];
		return -1;		
	}
	
	private int getTableColumnId(String table, String column) {
		String []columns = data.getTableColumnNames(table);
		for (int cId=1; cId < columns.length; cId++)
			if (columns[cId].equals(column))
				return cId;
		return -1;		
	}
	
	/**
	 * Static so that displayInfoStatistics can use it without a cube; it builds the node named
	 * "Statistics" as an HTML-like table label.
	 */
	public static String analyzedInfoStatistics(SchemaBrowseData data,String onHover) {
		if (!generateDotData) return null;
		int totalTables = data.tableNameList.size();
		Pair<Connection, Statement> p = data.getExclusiveRollingConnection();
		
		String tableName = data.factTableName.get(0)+"@"+data.userid+" Analysis Statistics";
		try {
			// Prefers the schema reported by the live connection; if that throws, the label keeps
			// the fallback built from data.userid.
			tableName = data.factTableName.get(0).replace("\"", "")+"@"+p.getKey().getSchema()+" Analysis Statistics";
		} catch (SQLException e) {
		}
		data.returnExclusiveConnection(p);
		long totalRows = 0;
		// Each shared map is locked while it is summed.
		synchronized (data.rowCounts) {
			for (long l : data.rowCounts.values()) {
				long rows = l;
				totalRows+= rows;
			}
		}
		int totalColumns =0;
		synchronized (data.columnNames) {
			for (String [] cols: data.columnNames.values()) {
				totalColumns+=(cols.length);
			}
		}
		long totalDistincts =0;
		synchronized (data.columnDistinctCounts) {
			for (long [] vals : data.columnDistinctCounts.values()) {
				totalDistincts+= sum(vals);
			}
		}
		int scannedTables = data.scannedTables.get();
		int factAnalyzed = data.factAnalyzed.get();
		int dimAnalyzed = data.dimAnalyzed.get();
		int failedCDQueryCount = data.failedCDQueryCount.get();
		int failedDQueryCount = data.failedCDQueryCount.get();
		
		// Timings are kept in nanoseconds and shown as whole seconds, with the remainder
		// truncated.
		long totalBestCandidateForPKInTable = data.timings.totalBestCandidateForPKInTable/1000000000;
		long queryBestCandidateForPKInTable = data.timings.queryBestCandidateForPKInTable/1000000000;
		
		long totalCheckFKColumnWithBloomFilter = data.timings.totalCheckFKColumnWithBloomFilter/1000000000;
		long queryCheckFKColumnWithBloomFilter = data.timings.queryCheckFKColumnWithBloomFilter/1000000000;
		
		long totalLoadPKColumnToBloomFilter = data.timings.totalLoadPKColumnToBloomFilter/1000000000;
		long queryLoadPKColumnToBloomFilter = data.timings.queryLoadPKColumnToBloomFilter/1000000000;
		
		long totalJdbcReader = data.timings.totalJdbcReader/1000000000;
		long queryJdbcReader = data.timings.queryJdbcReader/1000000000;
		
		double accuracy = data.getAccuracy();
		
		int bFRows=0;
		if (data !=null && data.bf != null){
			bFRows = data.bf.bloomLength();
		}
		
		StringBuilder cubeInfo= new StringBuilder(8192).append("Statistics [label=<\n<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n"
				+ "  <tr><td><i>"+tableName+"</i></td></tr>");
		String color = "gray100";
		// The accuracy row is shown only when accuracy is not exactly 1, formatted as a locale
		// percentage, for example 0.875 becomes "87.5%".
		if (accuracy != 1)
			cubeInfo. append(trtdbgcolor+color+bsdq+ "Match Accuracy: " +NumberFormat.getNumberInstance().format(accuracy*100)+"%"+ tdtr);
		
		if(data.analyzeSnowFlake)
			cubeInfo. append(trtdbgcolor+color+bsdq+ "Analyze Snow Flake: "+"%"+ tdtr);
		
		cubeInfo. append(trtdbgcolor+color+bsdq+ "Total/Scanned Tables: " +NumberFormat.getIntegerInstance().format(totalTables)+" / "+NumberFormat.getIntegerInstance().format(scannedTables)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "Total Rows/Columns: " +NumberFormat.getIntegerInstance().format(totalRows)+" / "+NumberFormat.getIntegerInstance().format(totalColumns)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "Total Distincts: " +NumberFormat.getIntegerInstance().format(totalDistincts)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "BloomFilter Columns/Rows: " +NumberFormat.getIntegerInstance().format(data.columnLoaded) +" / "+NumberFormat.getIntegerInstance().format(bFRows)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "Facts/Dims Analyzed: " +NumberFormat.getIntegerInstance().format(factAnalyzed)+" / "+NumberFormat.getIntegerInstance().format(dimAnalyzed)+ tdtr)
		
		. append(trtdbgcolor+color+bsdq+ "total/rdb time jdbc : " +NumberFormat.getIntegerInstance().format(totalJdbcReader) +" / "+NumberFormat.getIntegerInstance().format(queryJdbcReader)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "total/rdb time BestCandidateForPKInTable : " +NumberFormat.getIntegerInstance().format(totalBestCandidateForPKInTable) +" / "+NumberFormat.getIntegerInstance().format(queryBestCandidateForPKInTable)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "total/rdb time CheckFKColumnWithBloomFilter : " +NumberFormat.getIntegerInstance().format(totalCheckFKColumnWithBloomFilter) +" / "+NumberFormat.getIntegerInstance().format(queryCheckFKColumnWithBloomFilter)+ tdtr)
		. append(trtdbgcolor+color+bsdq+ "total/rdb time LoadPKColumnToBloomFilter : " +NumberFormat.getIntegerInstance().format(totalLoadPKColumnToBloomFilter) +" / "+NumberFormat.getIntegerInstance().format(queryLoadPKColumnToBloomFilter)+ tdtr);
		if (failedCDQueryCount >0 || failedDQueryCount >0){
			cubeInfo.append(trtdbgcolor+color+bsdq+ "Distnct/CD queries: " +NumberFormat.getIntegerInstance().format(failedDQueryCount)+" / "+NumberFormat.getIntegerInstance().format(failedCDQueryCount)+ tdtr);
		}
		// A zero start time means it was never set, so no elapsed-time row is shown.
		if(data.startTimens != 0)
		cubeInfo.append(trtdbgcolor+color+bsdq+ "Total Time: " +(System.nanoTime()-data.startTimens)/1000000000+tdtr);
		
		cubeInfo.append(trtdbgcolor+color+bsdq+ "Analysis java version : " +JDBCAnalyzer.getVersion(false)+tdtr);
		
		if (GlobalEnv.getUsePLSQL()){
			cubeInfo.append(trtdbgcolor+color+bsdq+ "Analysis method : " +"PLSQL " +PLSQLAVPackage.getVersion(PLSQLAVPackage.currentConn)+tdtr);
		}else{
			cubeInfo.append(trtdbgcolor+color+bsdq+ "Analysis method : " +"JAVA"+tdtr);
		}
		cubeInfo.append(trtdbgcolor+color+bsdq+ "PLSQL Errors : " +plsqlErrors+tdtr);
		
		// The tooltip text is inserted as is, unlike the node tooltips in dotTable.
		if (onHover != null && ! onHover.isEmpty()) {
			cubeInfo.append("</table>> tooltip=\"" +onHover + "\" ];\n");
		}
		else {
			cubeInfo.append("</table>>];\n");
		}
		return cubeInfo.toString();
	}
	/**
	 * Treats a null array as zero.
	 */
	private static long sum(long []vals) {
		if (vals == null) return 0;
		long total=0;
		for (long l : vals) total+=l;
		return total;
	}

	/**
	 * Foreground colors for alias columns in the fact node, handed out in order and wrapping after
	 * ten alias groups.
	 */
	private static String[] aliasColors = 
		   {"\"aquamarine\"",	"\"brown\"",	"\"crimson\"",	"\"darkgreen\"",	"\"deeppink\"",
			"\"goldenrod\"",	"\"dimgrey\"",	"\"green\"",	"\"magenta\"",	"\"orangered\""};

	private static String compositeColor="green";

	/**
	 * Builds one table node: a title row, then rows for columns targeted by saved matches, then
	 * the hierarchy columns, then for the fact table every other column that is found. A dimension
	 * instead gets a "... n ..." placeholder or its single remaining column. Key-like columns get
	 * PKColor, and each row's port comes from uniqueDotId so that arrows can attach to it.
	 */
	private String dotTable(String tableName,ArrayList<String> headerText, ArrayList<Integer> dimGenColumns, String color, boolean fact,String PKColor,String onHover){
		if (tableName == null || tableName.isEmpty()) return "";


		// Indexed by alias base column and holding the chosen color slot; -1 means the base has no
		// color yet.
		int [] aliasColorId= new int[autoCubeData.nf+1];
		for (int i=0; i < aliasColorId.length;i++) aliasColorId[i]=-1;
		int aliasNextColor=0;

		String [] cols = data.getTableColumnNames(tableName);
		long [] count = data.columnDistinctCounts.get(tableName);
		// ref marks columns already drawn so that later passes do not repeat them.
		boolean[] ref = new boolean[cols.length];
		if (count == null) return "";
		// The last slot of the count array is the table's row count.
		long rows = count[count.length-1];

		if (count[0] > 0){

		}
		String cube = tableName.replace("$","") + " [label=<\n<table border=\"0\" cellborder=\"1\" cellspacing=\"0\">\n"
				+ "  <tr><td><i>"+tableName+(count[0] <= 0 && !fact?"":" (" +((fact?rows:count[0]))+")")+"</i></td></tr>";
		if (dimGenColumns != null) {
			for (String str : savedMatchedList) {
				String table2 = JoinString.getTable2(str);
				String [] column2s = JoinString.getColumn2s(str);

				// Match targets carry Oracle quotes, so the quoted table name is compared,
				// ignoring case.
				if (table2.equalsIgnoreCase(SQLOperations.addDoubleQuoteForOracle(tableName))) {
					for (String column2 : column2s) {
						int cId = headerText.indexOf(column2.replace("\"", ""));
						if (cId >=0 && !dimGenColumns.contains(cId)){
							if (!ref[cId]) {
								ref[cId] = true;
								// Composite matches are drawn in compositeColor instead of the
								// table color.
								String c = (column2s.length==1?color:compositeColor);
								String name = headerText.get(cId);
								// A column counts as key-like when its distinct count is at least
								// 99% of rows minus one. With 1000 rows the threshold is 989.01,
								// so a count of 990 gets PKColor.
								if (count[cId] >= (rows-1)*0.99) {
									c = PKColor;
								}
								cube += "  <tr><td bgcolor=\""+c+"\" port=\""+uniqueDotId(name)+"\">"+escapeXml(name)+" ("+count[cId]+")"
										+ "</td></tr>\n";
							}
						}
					}
				}
			}	

			for (int cId: dimGenColumns) {
				ref[cId]=true;
				String c= color;
				String name = headerText.get(cId);
				if (count[cId] >= (rows-1)*0.99) {
					c = PKColor;
				}
				cube += "  <tr><td bgcolor=\""+c+"\" port=\""+uniqueDotId(name)+"\">"+escapeXml(name)+" ("+count[cId]+")"
						+ "</td></tr>\n";
			}
		}

		if (fact) {
			for (String name : headerText) {
				if (name == null || name.isEmpty())
					continue;

				String c ="white";
				int aId = headerText.indexOf(name);
				if (dimGenColumns != null && dimGenColumns.contains(aId)) continue;
				// The header name is looked up in the column names first as is, then in its
				// double-quoted form.
				int cId = Arrays.asList(cols).indexOf(name);
				if (cId < 0) 
					cId= Arrays.asList(cols).indexOf(SQLOperations.addDoubleQuoteForOracle(name));
				if (cId >=0){
					// In the fact node, only an exact match between distinct count and row count
					// gets PKColor, and an all-empty column is orange.
					if (count[cId] == rows)
						c= PKColor;
					else if (count[cId] == 0)
						c= "orange";

					String fgcolor="\"black\"";
					if (autoCubeData.isAlias(cId)) {
						int ab = autoCubeData.getAliasBase(cId);

						// The first alias of a base takes the next free color, and later aliases
						// of that base reuse it. With bases 3 and 7, base 3 gets slot 0 and base 7
						// gets slot 1.
						if (aliasColorId[ab] < 0) {
							aliasColorId[ab]=aliasNextColor++;
							if (aliasNextColor >= aliasColors.length) 
								aliasNextColor=0;
						}
						fgcolor = aliasColors[aliasColorId[ab]];
					}
					ref[cId]=true;
					cube += "  <tr><td bgcolor=\""+c+"\" port=\""+uniqueDotId(name)+"\"><font color="+fgcolor+">"+escapeXml(name)+" ("+count[cId]+")</font></td></tr>\n";
				}
			}
		}else if (dimGenColumns !=null){
			// The remaining columns are counted as header size minus hierarchy size minus one. For
			// example, 10 headers and 3 hierarchy columns show "... 6 ...".
			if (headerText.size() -dimGenColumns.size() -1 > 1) {
				cube += "  <tr><td port=\"more\">... "+(headerText.size() -dimGenColumns.size() -1);
				cube += " ...</td></tr>\n";
			}else if (headerText.size() -dimGenColumns.size() -1 == 1) {
				int unRefSingleCId=0;
				// The highest index not yet marked in ref is chosen as the single remaining
				// column, and slot 0 is ignored.
				for (int i=1; i < ref.length; i++) {
					if (!ref[i]) 
						unRefSingleCId = i;
				}
				String name = headerText.get(unRefSingleCId);
				cube += "  <tr><td bgcolor=\"beige\" port=\""+uniqueDotId(name)+"\">"+escapeXml(name)+" ("+count[unRefSingleCId]+")</td></tr>\n";
			}
		}
		// If the caller gives no tooltip, the node falls back to listing the table's columns.
		if (onHover == null || onHover.isEmpty()){
			onHover = tableHoverString(tableName);
		}
		if (onHover.isEmpty()){
			cube+= "</table>>];\n";
		}else{
			cube+= "</table>> tooltip=\"" +escapeDoubleQuotes(onHover) + "\" ];\n";
		}

		return cube;
	}
	/**
	 * Lists the table's column names one per line and stars the key-like ones, using the same 99%
	 * rule as dotTable.
	 */
	private String tableHoverString(String tableName) {
		String hover="";
		
		long [] count = data.columnDistinctCounts.get(tableName);
		long rows= count[count.length-1];
		String [] names = data.getTableColumnNames(tableName);
		int cId=-1;
		for (String name:names){
			cId++;
			if (name == null || name.isEmpty()) {
				continue;
			}
			if (count[cId] >=(rows-1)*0.99) {
				hover+=("*");
			}
			hover+=name+"\n";
		}		
		return hover;
	}
	/**
	 * Throttled: a call within one second of the last display returns without output, and a stored
	 * time of 0 means nothing has been shown yet.
	 */
	public static void displayInfoStatistics(SchemaBrowseData data){
		if (!generateDotData) return;
		if (data != null && data.timings.timeLastDisplay !=0) {
			if (System.nanoTime() - data.timings.timeLastDisplay< 1000000000L)
				return;
		}
		data.timings.timeLastDisplay = System.nanoTime();
		String cube = "digraph {\n    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n    rankdir=LR;\n";
		cube += analyzedInfoStatistics(data,"");
		cube += "}\n";
		displyInBrowser(cube);
	}
	/**
	 * Writes a placeholder graph that holds only the statistics title, using the name and userid
	 * given.
	 */
	public static void displayStart(String name,String userid){
		if (!generateDotData) return;
		String cube = "digraph {\n    graph [pad=\"0.5\", nodesep=\"0.5\", ranksep=\"4\"];\n"
				+ "    node [shape=plain]\n    rankdir=LR;\n";
		String tableName = name+"@"+userid+" Analysis Statistics";
		cube += "Statistics [label=<\n<table border=\"1\" cellborder=\"2\" cellspacing=\"0\">\n"
				+ "  <tr><td><i>"+tableName+"</i></td></tr>";

		cube+= "</table>>];\n";
		cube += "}\n";
		displyInBrowser(cube);
	}
	
	/**
	 * Overwrites the single output file on every call. Locking on the shared path constant keeps
	 * concurrent writers from interleaving, and a file that cannot be opened is silently ignored.
	 */
	public static void displyInBrowser(String dot) {
		if (!generateDotData) return;
		synchronized (gFileName) {
		try (PrintWriter out = new PrintWriter(gFileName)) {
			out.println(dot);
		} catch (FileNotFoundException e) {
		}
		}
	}
	public static void toUserFile(SchemaBrowseData data,String dot) {
		if (!generateDotData) return;
		// Keeps the output directory, including its trailing slash, and names the file
		// "<schema>_<fact table>.dot" with quotes removed.
		String fn=gFileName.substring(0, gFileName.lastIndexOf("/")+1);
		fn += data.schema+"_"+data.factTableName.get(0).replace("\"", "")+".dot";
		try (PrintWriter out = new PrintWriter(fn)) {
			out.println(dot);
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Gives each distinct name one random id, "A" followed by 32 hex digits, and reuses it on
	 * later calls. The id is therefore a valid DOT port name whatever the column contains, and it
	 * matches between table rows and arrow ends.
	 */
	private String uniqueDotId(String s) {
		
		if (!columnsPort.containsKey(s)) {
			columnsPort.put(s, "A"+UUID.randomUUID().toString().replace("-",""));
		}
		return columnsPort.get(s);
	}
	/**
	 * Escapes '<', '>' and '&' for the HTML-like labels and writes any character above 126 as a
	 * numeric reference, for example 'é' becomes "&#233;". Quotes and other characters pass
	 * through unchanged.
	 */
	private String escapeXml(String s) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        switch (c) {
	        case '<':
	            sb.append("&lt;");
	            break;
	        case '>':
	            sb.append("&gt;");
	            break;
	        case '&':
	            sb.append("&amp;");
	            break;
	        default:
	            if (c > 126) {
	                sb.append("&#" + (int) c + ";");
	            } else {
	                sb.append(c);
	            }
	            break;
	        }
	   }
	   return sb.toString();
	}

}
