package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import oracle.schema.analysis.util.JoinString;

// This code parses an sql query text that is passed to the ParseSql constructor
// It fills the fields of this obj and can give the caller the result using the public APIs
public class ParseSql {
	StringBuilder q = null;  // the original query passed with no comments or unRelated queries 
	private ArrayList<String> join = new ArrayList<String>();
	private ArrayList<String> where = new ArrayList<String>();
	private ArrayList<String> select = new ArrayList<String>();
	private HashMap<String,String> outCols = new  HashMap<String,String>();
	private ArrayList<String> from = new ArrayList<String>();
	private ArrayList<String> groupBy = new ArrayList<String>();
	private ArrayList<String> schema = new ArrayList<String>();
	private ArrayList<String> sum = new ArrayList<String>();
	private ArrayList<String> count = new ArrayList<String>();
	private ArrayList<String> average = new ArrayList<String>();
	private ArrayList<String> max = new ArrayList<String>();
	private ArrayList<String> min = new ArrayList<String>();
	private HashMap<String,String> tableAlias = new HashMap<String,String>();	// alias:=schema.table 
	private HashMap<String,String> columnAlias = new HashMap<String,String>();
	private ArrayList<String> table = new ArrayList<String>(); // full name schema.table
	private ArrayList<String> column = new ArrayList<String>();
	private boolean success = true;
 	private String defaultSchema;
	private String queryName = null;
	private int queryHash = 0;  // derived from the capacity of the cleaned query buffer
	private Schema resultSchema = null;  // result of query
	public ParseSql(String sql, String defaultSchema) { 

		this.defaultSchema = defaultSchema;
		q=removeCommentsAndUnRelatedQueries(sql);
		if (q == null) // the whole query is not related
			return;
		initMap();
		parseSql();
	}


	/*
	 * Returns a ParseSql object associated with the query name as given in the sql text.
	 *@param sql sql text
	 *@param defaultSchema
	 *@param queryName
	**/
	 public ParseSql(String sql, String defaultSchema, String queryName) {
		this(sql,defaultSchema);
		// queryName is set after parsing and plays no part in it.
		this.queryName = queryName;
	}
	/*
	 * Returns the tables accessed by this query.
	**/
	public ArrayList<String> getTable() {
		// Getters return the internal collections, so a caller's changes alter this parser's
		// results.
		return table;
	}
	/*
	 * Returns the columns accessed by this query.
	**/
	public ArrayList<String> getColumn() {
		return column;
	}
	private void parseSql() {
		// fillSelectList must run first: fillGroupByList also cuts OVER (PARTITION BY ...) out of
		// select items, and every later pass reads the list as rewritten.
		fillSelectList();
		fillFromList();
		fillGroupByList();
		fillSchemaAndAliasNames();// for | table-alias table column | and | table-alias column | 
		//need to do this before where and select replacements
		fillWhereList();

		// The select pass fills columnAlias, which the join pass uses to resolve one-part names,
		// so it must stay before it. Only the select pass skips CASE WHEN conditions inside
		// aggregates.
		replaceTableAliasWithRealNames(select, true);
		replaceTableAliasWithRealNames(where, false);
		fillJoinListAndReplaceWithAliases();
		// Tables are read from the join strings, so this must follow the join pass.
		updateTableListFromJoins();
		fillOutputColumns();//fill col related to select
		fillHashCode () ;
	}


	private void fillHashCode() {
		// The buffer starts with capacity sql.length() and never gets more characters than the
		// input has, so it never grows and this value equals the length of the raw sql text,
		// comments included.
		queryHash = q.capacity() ;
	}


	// fill map of out column as name->col 
	private void fillOutputColumns() {

		// The key is the text after the index found scanning left from the end, and the value the
		// text before the index found scanning right from the start. A negative index leaves the
		// whole item as key or an empty value. A later item with the same key replaces the earlier
		// one.
		for (String str:select) {
			int ind1 = traverseL(str.length(),str);
			int ind2 = traverseR(-1,str);
			String col = "";
			String als = str;
			if (ind1 >=0)
				als = str.substring(ind1+1) ;
			if (ind2 >=0)
				col = str.substring(0, ind2) ;
			outCols.put(als, col);
		}
	}


	/**
	 * Items starting with '(' are subqueries and get no alias. A qualified name records its text
	 * before the first dot as a schema; an unqualified one, or one containing '(', records the
	 * default schema, and an unqualified table is recorded as defaultSchema.table. With no alias,
	 * an unqualified table is its own alias, e.g. ORDERS with default schema s maps ORDERS to
	 * S.ORDERS; a qualified one uses schema.table as alias.
	 */
	private void fillSchemaAndAliasNames() {
		for (int i=0;i<from.size();i++) {// for every element in from
			String f = from.get(i);
			// This local q shadows the field, which holds the whole query.
			StringBuilder q = new StringBuilder(f) ;
			int endIndex = indexOf(0,q,".") ;
			int pIndex = indexOf(0,q,"(") ;
			if (endIndex >=0 && pIndex < 0) { // get the schema name.
				String s = f.substring(0,endIndex);
                if (!s.contains("\""))
                    s = s.toUpperCase();
				if(!schema.contains(s))
					schema.add(s);
			} else {
				if (! schema.contains(defaultSchema))
					schema.add(defaultSchema) ;
			} 
			if (pIndex != 0){// not a select 
				int aliasIndex = traverseL(f.length(), q);
				int tableIndex = traverseR(-1,q) ;
				String table =  q.substring(0,tableIndex).trim() ;
				if (!table.isEmpty()) {
				String alias ;
				if (aliasIndex > 0) {
					alias =  q.substring(aliasIndex,q.length()).trim() ;
					if (endIndex < 0)
						table = defaultSchema+"."+table;
				} else {
					if (endIndex < 0) {
						alias =  table ;
						table = defaultSchema+"."+table;
					} else {
						alias=table ;
					}
				}
                if (!alias.contains("\""))
                    alias = alias.toUpperCase();
                if (!table.contains("\""))
                    table = table.toUpperCase();
				tableAlias.put(alias,table);
				this.table.add(table) ;
				}
			}
		}

	}


	public String getDefaultSchema() {
		return defaultSchema;
	}
	/*
	 * Given either a column array or a join array substitute the each column name with the 
	 * production real column name rather than the user alias
	 *@param list the array to work on
	*/
	private void replaceTableAliasWithRealNames(ArrayList<String> list, boolean ignoreCaseLogicInAggregate ) {
		// The list entries themselves are not changed; results land in column, columnAlias and the
		// aggregate lists.
		for (String s:list) {
			StringBuilder q = new StringBuilder(s) ;
			String alias = extractAliasName(q);
			if (!alias.endsWith(")") && validColumn(alias)) {
				q.replace(q.length()-alias.length(), q.length(), "");
			} else {
				alias = "";
			}
			extractColumnName(q, alias,ignoreCaseLogicInAggregate);
		}

	}


	private  String extractAliasName(StringBuilder q) {
		String alias  = "";
		int aliasIndex = traverseL(q.length(), q);
		if (aliasIndex > 0) {
			alias = q.substring(aliasIndex,q.length()).trim() ;
		}
		return alias;
	}


	/**
	 * Records every token of one item that passes validColumn. If the item has an output alias,
	 * columnAlias maps it to the last column recorded, since each token overwrites the entry.
	 * Every column of an item containing sum(, count(, avg(, min( or max(, checked in that order,
	 * goes to that aggregate list; a column already in that list falls through to the next
	 * matching one.
	 */
	private void extractColumnName(StringBuilder q, String alias, boolean ignoreCaseLogicInAggregate) {
		int endIndex = q.length() ;

		String s = q.toString().toLowerCase() ;
		isAggregate(s);
			StringBuilder tmp = new StringBuilder(s);
		for (int startIndex=0;startIndex < endIndex;) {
			if (ignoreCaseLogicInAggregate && isAggregate(tmp.toString()))
				startIndex = skipCaseToThen(tmp, startIndex);
				

			int index = MiscUtil.traverseTokenR(startIndex -1,q);
			String column = null;
 
			if (index < 0 && startIndex < endIndex ) {
				index = endIndex;
			}
			
			if (" ();=+-/*><|,".contains(q.substring(startIndex,startIndex+1)) ) {
				startIndex++;
			}
			if (startIndex < index ) 
				column = q.substring(startIndex,index);

			if (!validColumn(column,q,startIndex) ) {
				startIndex = index + 1 ;
				continue ;
			}
			int dotIndex = indexOf(startIndex+1,q,".");
			if (dotIndex > 0) { //found table name 
				String table = q.substring(startIndex, dotIndex);
				// Unquoted aliases were stored uppercase, so an unquoted prefix is uppercased
				// for the lookup.
				if (!table.contains("\""))
					table = table.toUpperCase();
				if (tableAlias.containsKey(table)) {///replace the alias table name
					column = tableAlias.get(table)+q.substring(dotIndex,index).trim();
				}
			}
			if (alias.length() > 0) {
				columnAlias.put(alias, column);
			}
			if (!this.column.contains(column))
				this.column.add(column);
			if (isSum(s)&& !sum.contains(column)) {
				sum.add(column);
			} else if (isCount(s)&& !count.contains(column)) {
				count.add(column); 
			} else if (isAverage(s)&& !average.contains(column)) {
				average.add(column);
			} else if (isMin(s)&& !min.contains(column)) {
				min.add(column) ;
			} else if (isMax(s)&& !max.contains(column)){
				max.add(column);
			}
			startIndex=index+1;
		}
	}

//case when then case when then case when then sum(
	private int skipCaseToThen(StringBuilder tmp, int startIndex) {
		// Moves the scan start onto the " then " of a "case when " found at or after startIndex.
		// For "sum(case when x=1 then y else 0 end)" the condition is skipped, so x is not
		// recorded.
		int i = indexOf(startIndex, tmp, "case when ");
		if (i >= 0) {// have case when in sum remove it to be able to get cols names
			i = indexOf(startIndex, tmp, " then ");
			if (i > 0) {
				startIndex = i;
			}
		}
		return startIndex;
	}

	/**
	 * Map contain word to filter and the token(s) to its side 
	 */
	private static HashMap<String,Integer> mapOfNotValid = new HashMap<String,Integer>();
	private void initMap() {

		if (mapOfNotValid.containsKey("case)"))
			return ;
		mapOfNotValid.put("distinct", 0);
		mapOfNotValid.put("over",0);
		mapOfNotValid.put("by", 0);
		mapOfNotValid.put("partition",0);
		mapOfNotValid.put("case",0);
		mapOfNotValid.put("when", 0);
		mapOfNotValid.put("then", 0);
		mapOfNotValid.put("else", 0);
		mapOfNotValid.put("sum", 1);
		mapOfNotValid.put("count",1);
		mapOfNotValid.put("avg",1);
		mapOfNotValid.put("min",1);
		mapOfNotValid.put("max",1);
		mapOfNotValid.put("in",2);
		mapOfNotValid.put("and",0);
		mapOfNotValid.put("or",0);
		mapOfNotValid.put("nvl",1);
		mapOfNotValid.put("is",0);
		mapOfNotValid.put("as",0);
		mapOfNotValid.put("null",0);
		mapOfNotValid.put("to_date",1);
		mapOfNotValid.put("to_number",1);
		mapOfNotValid.put("to_char",1);
		mapOfNotValid.put("cast", 1);
		mapOfNotValid.put("substr",1);
		mapOfNotValid.put("binary_double",1);
		mapOfNotValid.put("trunc", 1);
		mapOfNotValid.put("end",0);
		mapOfNotValid.put("date",0);
		mapOfNotValid.put("timestamp",0);
		mapOfNotValid.put("!",0);
		mapOfNotValid.put("left" ,0);
		mapOfNotValid.put("outer" ,0);
		mapOfNotValid.put("between" ,0);

	}

	/*
	 * Check if the passed token is a valid column name by filtering
	 * constant, and some key words 
	 * @param str the token to check
	 *@return true if column
	*/
	private boolean validColumn(String str) {
		if (str == null || str.trim().isEmpty() )
			return false ;
		if (str.startsWith("'"))
			return false;
		// Keys are lowercase and the token is lowercased first, so keywords are rejected in any
		// case.
		if (mapOfNotValid.containsKey(str.toLowerCase()))
			return false;
		// Only plain decimals are rejected: "42" and "-3.5" are, "1e5", ".5" and "+1" are not.
		if (str.matches("-?\\d+(\\.\\d+)?")){
			return false ; // number found 
		}
		return true ;
	}
	/*
	 * Check if the passed token is a valid column name by filtering
	 * constant, and some key words and make sure that there is nothing after the token that 
	 * effect on the colname to ignore like ( sum(dd) and sum(dd)+2
	 * @param str to be check if valid colname
	 * @param q the whole string
	 * @param start index of str in the q 
	 *@return true if column
	*/
	private boolean validColumn(String str, StringBuilder q, int startIndex) {
		if (str == null )
			return false ;
		boolean valid = validColumn(str);
		Integer val = mapOfNotValid.get(str);
		if (val != null && val > 0 && valid) {
			int p = startIndex + str.length() ;
			if (p < q.length()) {
				char c = q.charAt(p);
				valid = false ;
			}
				
		}
		return valid;
	}
	private void updateTableListFromJoins() {
		for (String joinStr:join) {
			String c1 = JoinString.getTableColumn1(joinStr);
			String c2 = JoinString.getTableColumn2(joinStr);
			String tb1 = JoinString.getTable1(joinStr);
			String tb2 = JoinString.getTable2(joinStr);
			if (!table.contains(tb1))
				table.add(tb1);
			if (!table.contains(tb2))
				table.add(tb2) ;
		}
	}

	/**
	 * Collects equality pairs from the whole cleaned query, not only the where clause. Pairs with
	 * a literal side such as a.x = 5 or a.x = 'y' fail validColumn. A one-part side must be a
	 * select output alias; otherwise it resolves to null and the pair is dropped.
	 */
	private void fillJoinListAndReplaceWithAliases() {
		int eq = 0 ; 
		String schema = "" ;
		if (this.schema.size() >= 1) {
			schema = this.schema.get(0) ;
		}
		while ((eq = indexOf( eq + 1,q,"=")) > 0) {
			// Skips "!=", ">=" and "<="; eq still advances because the next search starts at eq +
			// 1.
			if ("!><".contains(q.substring(eq-1, eq)))
				continue ;
			int rIndex = traverseR(eq, q) ;
			int lIndex = traverseL(eq, q) ;
			if (lIndex >=0 && rIndex >= 0) {
				// A comma that ends the right operand is not part of it.
				if (q.charAt(rIndex-1) == ',')
					rIndex -- ;
				if (validColumn(q.substring(lIndex+1,eq).trim()) &&
					validColumn(q.substring(eq+1,rIndex).trim()) ) {

					String lName  = replaceAliasInFieldIfNedded(q.substring(lIndex+1,eq).trim()) ;
					String rName =  replaceAliasInFieldIfNedded(q.substring(eq+1,rIndex).trim()) ;
					if (rName != null && !rName.isEmpty() && 
						 lName != null && !lName.isEmpty() ) {
						join.add(lName+"="+rName);
					}
				}
			}
		}
	}
	private String getTableNameFromDotField(String field) {
		String schema = "" ;
		if (this.schema.size() >= 1) {
			schema = this.schema.get(0) ;
		}

		String fs = MiscUtil.getFirstNameFromField(field) ;
		String ft = MiscUtil.getSecondNameFromField(field) ;
		String fc = MiscUtil.getThirdNameFromField(field) ;
		if (fc.isEmpty()) {
			fc = ft ;
			ft = fs ;
			fs = schema ;
		}
		return ft ;
	}
	/**
	 * One-part names are looked up as select output aliases and give null when absent. In a
	 * two-part name a table alias becomes its schema.table; other two-part names are prefixed with
	 * the first recorded schema, which belongs to the first from entry. Three-part names are
	 * returned unchanged.
	 */
	private String replaceAliasInFieldIfNedded(String field) {

		String schema = "" ;
		if (this.schema.size() >= 1) {
			schema = this.schema.get(0) ;
		}

		String fs = MiscUtil.getFirstNameFromField(field) ;
		String ft = MiscUtil.getSecondNameFromField(field) ;
		String fc = MiscUtil.getThirdNameFromField(field) ;
		if (ft.isEmpty()) {
			fc = columnAlias.get(fs);
			return fc ;

		}
		if (fc.isEmpty()) {
			fc = ft ;
			ft = tableAlias.getOrDefault(fs.contains("\"") ? fs : fs.toUpperCase(), fs) ;
			fs = schema ;
			if ( indexOf(0,fc,".") > 0)//replace if alias of table
				return fs+"."+fc ;
			else if (indexOf(0,ft,".") > 0)//replace if alias of table
				return ft+"."+fc ;

			return fs+"."+ft+"."+fc ;
		}
		return field ;

	}


	private void fillWhereList() {
		// from xxx where ddd group by 
		// from xxx where ddd having 
		StringBuilder tmp = new StringBuilder(q.toString().toLowerCase());
		int whereIndex = indexOf(0,tmp," where ");
		if (whereIndex < 0)
			return ;// no where 
		// The clause ends at the first group by, order by or having after where, or at the end of
		// the text.
		int endIndex = q.length(); 
		int tmpIndex = indexOf(whereIndex,tmp," group by ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		tmpIndex = indexOf(whereIndex,tmp," order by ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		tmpIndex = indexOf(whereIndex,tmp," having ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		// +7 skips " where ". Each pass takes the text up to the nearest delimiter and then jumps
		// past it by step, the delimiter's length. For " where a.x >= 5 and b.y = c.z group by"
		// the terms are a.x, 5, b.y and c.z. Pieces starting with a quote, empty pieces and
		// duplicates are not added.
		int last = whereIndex + 7;
		int index = -1;
		int step = 1 ;
		do {
			index = endIndex;
			step = 1 ;
			// Candidates replace index only when strictly smaller, so checking ">=" before ">"
			// lets the two-character form win at the same position.
			tmpIndex = indexOf(last,tmp,">=");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 2;
			}
			tmpIndex = indexOf(last,tmp,"<=");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 2;
			}
			tmpIndex = indexOf(last,tmp,"=");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			tmpIndex =  indexOf(last,tmp,")");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			tmpIndex =  indexOf(last,tmp,"(");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			tmpIndex = indexOf(last,tmp,">");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			tmpIndex = indexOf(last,tmp,"<");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			tmpIndex = indexOf(last,tmp,",");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 1;
			}
			
			tmpIndex = indexOf(last,tmp," in ");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 4 ;
			}

			tmpIndex = indexOf(last,tmp," and ");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 5 ;
			}
			tmpIndex = indexOf(last,tmp," not ");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 5 ;
			}
			tmpIndex = indexOf(last,tmp," or ");
			if (tmpIndex > 0 && tmpIndex < index) {
				index = tmpIndex ;
				step = 4 ;
			}
			if (index < 0)
				break ;
			String s = q.substring(last, index) .trim() ;
			if (!s.startsWith("'") && !s.isEmpty() && !where.contains(s))
				where.add(s) ;
			last = index + step;
		} while (index < endIndex);


	}
	private boolean isSum(String name) {
		// Matches "sum(" anywhere in the item, including as the tail of a longer function name.
		return MiscUtil.indexOf(0,name,"sum(") >= 0 ;
	}
	private boolean isAverage(String name) {
		return MiscUtil.indexOf(0,name,"avg(") >= 0 ;
	}
	private boolean isMax(String name) {
		return MiscUtil.indexOf(0,name,"max(") >= 0 ;
	}	
	private boolean isMin(String name) {
		return MiscUtil.indexOf(0,name,"min(") >= 0 ;
	}
	private boolean isCount(String name) {
		return MiscUtil.indexOf(0,name,"count(") >= 0 ;
	}
	private boolean isAggregate(String name) {
		return aggregateIndex(name)>=0;
	}
	private int aggregateIndex(String name) {
		StringBuilder f = new StringBuilder(name.toLowerCase().trim());
		int loc = -1;
		// Returns the position of the first function found in the order sum, count, avg, min, max,
		// not the leftmost one.
		loc = MiscUtil.indexOf(0,f,"sum(") ;
		if (loc < 0 )
		loc = MiscUtil.indexOf(0,f,"count(") ;
		if (loc < 0 )
		loc = MiscUtil.indexOf(0,f,"avg(") ;
		if (loc < 0 )
		loc = MiscUtil.indexOf(0,f,"min(") ;
		if (loc < 0 )
		loc = MiscUtil.indexOf(0,f,"max(") ;

		return loc ;
	}

	/**
	 * Splits the text after the first " from " at top-level commas and semicolons, up to the
	 * earliest where, group by, order by, having or with. Entries are uppercased unless they
	 * contain a double quote. A segment containing " join " goes to fillFromListFromJoin instead.
	 */
	private void fillFromList() {
		StringBuilder tmp = new StringBuilder(q.toString().toLowerCase());
		int fromIndex = indexOf(0,tmp," from ")+6;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		int nest = 0;
		char c ;
		int lastComa = fromIndex;
		int tmpIndex = 0;
		int endIndex = indexOf(fromIndex,tmp," where ") ;
		int joinIndex = indexOf(fromIndex,tmp," join ") ;
		tmpIndex = indexOf(fromIndex,tmp," where ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex;
		}
		tmpIndex = indexOf(fromIndex,tmp," group by ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		tmpIndex = indexOf(fromIndex,tmp," order by ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		tmpIndex = indexOf(fromIndex,tmp," having ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		tmpIndex = indexOf(fromIndex,tmp," with ");
		if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
			endIndex = tmpIndex ;
		}
		if ( endIndex < 0 ) {
			endIndex = q.length() ;
		}
		for (int i = fromIndex;i<endIndex;i++) { // in from statement
		 	c = q.charAt(i);
			switch (c) {
				case '(':
					if (!inDoubleQuote && ! inSingleQuote )
						nest ++ ;
					break ;
				case ')':
					if (inDoubleQuote || inSingleQuote )
						break ;
					// An unmatched ')' drops nest below zero and falls through, acting as a
					// separator.
					if (--nest >= 0) // end of nest else syntax error 
						break ;
				case ',':
				case ';':
					if ( nest > 0 || inDoubleQuote || inSingleQuote ) // in doubleQuote name or nest skip
						continue ;
					String obj =   q.substring(lastComa,i).toString().trim();
					joinIndex = indexOf(lastComa,tmp," join ") ;
					if (joinIndex >= 0 &&  joinIndex < i )
						fillFromListFromJoin(joinIndex, lastComa, tmp);
					else {
                        if (!obj.contains("\""))
                            obj = obj.toUpperCase();
                        if ( validColumn(obj) )
                            from.add(obj);
					}
							lastComa = i + 1;
				}; // char , 
				// Quote state is not updated inside parentheses, so quotes there do not hide
				// parentheses from the count.
				if ( nest > 0 ) // != 0
					continue;
				if (c == '"' && !inSingleQuote)
				 	inDoubleQuote = !inDoubleQuote;
				if (c == '\'' && !inDoubleQuote)
				 	inSingleQuote = !inSingleQuote;
			}// end of from

			joinIndex = indexOf(lastComa,tmp," join ") ;
			if (joinIndex >= 0 && joinIndex < endIndex)
				fillFromListFromJoin(joinIndex, lastComa, tmp);
			else {
			String g = q.substring(lastComa, endIndex).toString().trim();
            if (!g.contains("\""))
                g = g.toUpperCase();
			from.add(g);
			}
	}


	/**
	 * Adds the table before the first join, then the text between each " join " and the next " on
	 * ". Segments after a join keep their case. The loop ends normally only when indexOf returns
	 * -1, so a positive joinIndex afterwards means a join with no following " on ".
	 */
	private void fillFromListFromJoin(int startIndex, int lastComma, StringBuilder tmp ) {
		int endIndex = -1 ;
		int joinIndex = startIndex - 1;
		// The first table keeps its alias; a join type before " join " is no part of it.
		String g = q.substring(lastComma, startIndex).replaceAll("(?i)(\\s+(inner|left|right|full|outer|cross|natural))+$", "").trim();
		if (!g.isEmpty()) {
            if (!g.contains("\""))
                g = g.toUpperCase();
			from.add(g);
		}
		while ((joinIndex = indexOf(joinIndex+1,tmp," join ")) >= 0) {
			endIndex = indexOf(joinIndex,tmp," on ") ;
			if (endIndex < 0) { // join must have on
				break ;
			}
			g = q.substring(joinIndex+6, endIndex).toString().trim();
			from.add(g);
			joinIndex = endIndex;
		}
		if (joinIndex > 0) {
				System.out.println("error in query -join has no matching on") ;
		}
	}

	/**
	 * Items are split at top-level commas between the first "select " and the first " from ". The
	 * trailing item is added only when text remains after the last comma.
	 */
	private void fillSelectList() {
		StringBuilder tmp = new StringBuilder(q.toString().toLowerCase());
		int selectIndex = indexOf(0,tmp,"select ")+7;
		int fromIndex =   indexOf(0,tmp," from ");
		indexOf(0,tmp," json ");
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		int nest = 0;
		int lastComa = selectIndex;
		char c = 0 ;
		for (int i = selectIndex;i<fromIndex;i++) {
		 	c = q.charAt(i);
			switch (c) {
				case '(':
					if (!inDoubleQuote && ! inSingleQuote )
						nest ++ ;
					break ;
				case ')':
					if (inDoubleQuote || inSingleQuote ) 
						break ;
					if (--nest >= 0) // end of nest else syntax error 
						break ;
				case ',':
					if ( nest > 0 || inDoubleQuote || inSingleQuote ) // in doubleQuote name or nest skip
						continue ;
					
					select.add(q.substring(lastComa,i).toString().trim());
					lastComa = i + 1;
				}; // char , 
				if ( nest > 0 ) // != 0
					continue;
				if (c == '"' && !inSingleQuote)
				 	inDoubleQuote = !inDoubleQuote;
				if (c == '\'' && !inDoubleQuote)
				 	inSingleQuote = !inSingleQuote;
			}
			if (lastComa < fromIndex) {// found stuff after last ,
				select.add(q.substring(lastComa, fromIndex).toString().trim());
			}
	}
 
	private void fillGroupByList() {

		StringBuilder tmp = new StringBuilder(q.toString().toLowerCase());
 		int groupByIndex = indexOf(0,tmp," group by ");
		if (groupByIndex >= 0) {
			// +10 skips " group by "; the list ends at order by or having, and an empty final
			// piece is not added.
			groupByIndex += 10;
			boolean inDoubleQuote = false;
			boolean inSingleQuote = false;
			int nest = 0;
			char c ;
			int lastComa = groupByIndex;
			int tmpIndex = 0;
			c = '\0' ;
			int endIndex = tmp.length();
			tmpIndex = indexOf(groupByIndex,tmp," order by ");
			if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
				endIndex = tmpIndex ;
			}
			tmpIndex = indexOf(groupByIndex,tmp," having ");
			if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
				endIndex = tmpIndex ;
			}
			if ( endIndex < 0 ) {
				endIndex = tmp.length() ;
			}
			for (int i = groupByIndex; i<endIndex;i++) {
		 		c = q.charAt(i);
				switch (c) {
					case '(':
						if (!inDoubleQuote && ! inSingleQuote )
							nest ++ ;
						break ;
					case ')':
						if (inDoubleQuote || inSingleQuote )
							break ;
						if ( --nest >= 0 ) // end of nest else syntax error 
							break ;
					case ',':
					case ';':
						if (nest > 0 || inDoubleQuote || inSingleQuote ) // in doubleQuote name or nest skip
							continue ;
						groupBy.add(q.substring(lastComa,i).toString().trim());
						lastComa = i + 1;
					};
					if ( nest > 0 ) // != 0
						continue;
				if (c == '"' && !inSingleQuote)
				 	inDoubleQuote = !inDoubleQuote;
				if (c == '\'' && !inDoubleQuote)
				 	inSingleQuote = !inSingleQuote;
				}
			String g = q.substring(lastComa, endIndex).toString().trim();
			if (!g.isEmpty())
				groupBy.add(g);
		}
		fillGroupByFromPartitionByInSelectList();
	}
	/**
	 * Only the first " partition by " of each item is read. Its term ends at the earliest ',', ')'
	 * or " order by ", so "sum(x) over (partition by d)" adds d to groupBy. The over clause is
	 * then cut from the item, keeping the text from the index traverseL returns, so the output
	 * alias stays for fillOutputColumns.
	 */
	private void fillGroupByFromPartitionByInSelectList() {

		String s ;
		StringBuilder sb ; 
		int partitionIndex ;
		String g ;
		int endIndex ;
		int tmpIndex ;
		int overIndex;
		for (int i=0;i<select.size();i++) {
				s = select.get(i) ;
				sb = new StringBuilder(s.toLowerCase());
				partitionIndex  = -1;
				if ((partitionIndex = indexOf(partitionIndex+1,sb," partition by ")) >= 0) {
						partitionIndex += " partition by ".length();
						endIndex = indexOf(partitionIndex,sb,",");
						tmpIndex = indexOf(partitionIndex,sb,")");
						if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
							endIndex = tmpIndex;
						}
						tmpIndex = indexOf(partitionIndex,sb," order by ");
						if ( tmpIndex > 0 && (endIndex < 0 || tmpIndex < endIndex) ) {
							endIndex = tmpIndex;
						}
						if ( endIndex < 0 ) {
							endIndex = indexOf(partitionIndex,sb,")");
						}

						g = s.substring(partitionIndex, endIndex).trim() ;
						groupBy.add(g) ;
						overIndex = indexOf(0,sb," over");
 						endIndex = traverseL(s.length(), sb);
						String ns = s.substring(0, overIndex)+s.substring(endIndex,s.length()) ;
						select.set(i, ns);
				}
		}
	}

	/*
	 * Remove comments and un-Related queries from the whole sql text
	 *@param sql the string 
	 *@return sql text with no comments or un-related queries
	**/
	 private static char[] ignore = new char[]{'A','L','L','_','T','A','B','_'};
	public static StringBuilder removeCommentsAndUnRelatedQueries(String sql) {
		StringBuilder str =  new StringBuilder(sql.length());
		int ignoreLoc = 0 ;
		char lastC = '\0';
		char c ;
		boolean inCommentC = false;
		boolean inCommentDash = false;
		boolean inDoubleQuots = false;
		for(char c1:sql.toCharArray()) {
			c = c1 ;
			switch (c) {
				case '\r':
				case '\n':
				case '\t':
					if (inCommentDash) {
						inCommentDash = false ;
						lastC = '\0';
					}
					c = ' ';
					break ;
				case '"':
					if (!inCommentC && !inCommentDash)
						inDoubleQuots = !inDoubleQuots ;
					break ;
				case '*':
					if (lastC == '/' && !inCommentC && !inDoubleQuots)
						inCommentC = true ;
					break ;
				case '-':
					if (lastC == '-' && !inCommentDash&& ! inCommentC && !inDoubleQuots)
						inCommentDash = true ;
					break ;
				case '/':
					if (lastC == '*' && inCommentC) {
						c = '\0';
						lastC = '\0';
						inCommentC = false ;
					}
				default:
			}
			

			// Collapses runs of blanks. Newlines, carriage returns and tabs were turned into
			// spaces above, and a space followed by another space is dropped, so "a \n\tb" becomes
			// "a b".
			if (!inCommentC && !inCommentDash && lastC == ' ' && c == ' ') {
				lastC = '\0';
				
			}
			if (!inCommentC && !inCommentDash && lastC != '\0') {
				str.append(lastC);
				// Eight consecutive characters matching ALL_TAB_, compared case-sensitively, end
				// the scan with null instead of a buffer; any mismatch resets the match.
				if (c == ignore[ignoreLoc++]) {
					if (ignoreLoc == ignore.length)
						return null ;// all query not related
				} else {
					ignoreLoc = 0 ;
				}
			}
			lastC = c ;
		}
		if (!inCommentC && !inCommentDash && lastC != '\0')
			str.append(lastC);
			
		return str;
	}
	private int indexOf(int start, StringBuilder q, String sub) {
		return MiscUtil.indexOf(start,q,sub);

	}
	private int indexOf(int start, String s, String sub) {
		return MiscUtil.indexOf(start,s,sub);

	}
	private int traverseL(int eq, StringBuilder q) {
		return MiscUtil.traverseL(eq,q) ;
	}
	private int traverseR(int eq, StringBuilder q) {
		return MiscUtil.traverseR(eq,q);
	}

	private int traverseL(int eq, String q) {
		return MiscUtil.traverseL(eq,new StringBuilder(q)) ;
	}
	private int traverseR(int eq, String q) {
		return MiscUtil.traverseR(eq,new StringBuilder(q)) ;
	}
	public ArrayList<String> getJoin() {
		return join;
	}
	public ArrayList<String> getSelect() {
		return select;
	}
	public ArrayList<String> getFrom() {
		return from;
	}
	public ArrayList<String> getGroupBy() {
		return groupBy;
	}
	public HashMap<String, String> getTableAlias() {
		return tableAlias;
	}
	public HashMap<String, String> getColumnAlias() {
		return columnAlias;
	}
	public ArrayList<String> getSchema() {
		return schema;
	}
	public ArrayList<String> getSum() {
		return sum;
	}
	public ArrayList<String> getCount() {
		return count;
	}
	public ArrayList<String> getAverage() {
		return average;
	}
	public ArrayList<String> getMax() {
		return max;
	}
	public ArrayList<String> getMin() {
		return min;
	}
	public ArrayList<String> getWhere() {
		return where;
	}
	public boolean isSuccess() {
		// Nothing in this class sets success to false.
		return success;
	}
	public String getQueryName() {
		return queryName;
	}

	public Schema getResultSchema() {
		return resultSchema;
	}


	public void setResultSchema(Schema resultSchema) {
		this.resultSchema = resultSchema;
	} 

	@Override
	public String toString() {
		return "\nParseSql "+ (success?"":"failed")+" [join="+ join+",\n  select="
		+ select+",\n  from="+ from+",\n  where="+ where+",\n  groupBy="
		+ groupBy+",\n  schema="+ schema+(sum.isEmpty()?"":", sum="+sum)+
		(count.isEmpty()?"":", count="+count)+ 
		(average.isEmpty()?"":", average="+average)+
		(max.isEmpty()?"":", max="+max)+
		(min.isEmpty()?"":", min="+min)+
		",\n  tableAlias="+ tableAlias+",\n  columnAlias="
		+ columnAlias+",\n  table="+table+",\n  column="+column+"\n , q=" + q + "]\n";
	}
	public int getQueryHash() {
		return queryHash;
	}	
	public Set<String> getOutCols() {
		// This is a live view; removing a key from it removes the entry.
		return outCols.keySet();
	}


}
