/*
 * Parses SQL equi-join text such as table1.column1=table2.column2, optionally two conditions
 * joined by " and ", into parallel arrays holding each condition's text and the table and column
 * on each side, one index per condition. The static getters build a fresh instance per call and
 * return one element or array from it; the four-argument constructor builds the join text from
 * parts instead.
 */
package oracle.schema.analysis.util;

public class JoinString {
	
	private String[] table1;
	private String[] column1;
	private String[] table2;
	private String[] column2;
	private String[] join;
	
	
	public JoinString(String join) {
		//split table1.column1 = table2.column2 [and table1.column1 = table2.column2]
		int ef = join.indexOf ("=");
		int el = join.lastIndexOf ("=");
		if (ef < el) {
			// " and " is sought case-insensitively between the first and last '=', relative to ef.
			// For "a.x=b.y and a.z=b.w": ef=3, match at 4, split=7, giving "a.x=b.y" and
			// "a.z=b.w".
			int split = join.substring (ef, el).toLowerCase ().indexOf (" and ");
			if(split > 0) {
				split += ef;
				initJoinString (2);
				this.join[0] = join.substring (0, split);
				this.join[1] = join.substring (split + 5);
			}
		}
		
		//non-composit key
		if (this.join == null) {
			initJoinString (1);
			this.join[0] = join;
		}
		
		for(int i=0; i<this.join.length; i++) {
			//check format to get table and column from schema.table.column
			String s1 = null;
			String s2 = null;
			String t1 = null;
			String t2 = null;
			String c1 = null;
			String c2 = null;
			
			int ndx = this.join[i].indexOf ("=");
			String f1 = this.join[i].substring (0, ndx);
			String f2 = this.join[i].substring (ndx + 1);
			
			// A side with two or more dots is read as schema.table.column; "s.t.c" gives table t
			// and column c, which override the simple parse below.
			if (count (f1, ".") > 1) {
				int d1 = f1.indexOf (".");
				int d2 = f1.lastIndexOf (".");
					s1 = f1.substring (0, d1);
					t1 = f1.substring (d1 + 1, d2);
					c1 = f1.substring (d2 + 1);
			}
			if (count (f2, ".") > 1) {
				int d1 = f2.indexOf (".");
				int d2 = f2.lastIndexOf (".");
					s2 = f2.substring (0, d1);
					t2 = f2.substring (d1 + 1, d2);
					c2 = f2.substring (d2 + 1);
			}
			
			// get simple join table and column, exclude schema
			int loc = this.join[i].lastIndexOf (".");
			// For a quoted right column, loc moves to the dot before its opening quote, so dots
			// inside the quoted name are not taken as the separator.
			if (this.join[i].endsWith ("\"")) {
				String j = this.join[i].substring (0, this.join[i].length () - 1);
				loc = j.lastIndexOf ("\"") - 1;
			}

			
			int loc2 = this.join[i].lastIndexOf ("=");

			// Likewise a quoted right table moves loc2 to the '=' before its opening quote; for
			// a.x="B".y, loc=7 and loc2 becomes 3.
			if (this.join[i].substring (0, loc).endsWith ("\"")) {
				String j = this.join[i].substring (0,  loc - 1);
				loc2 = j.lastIndexOf ("\"") - 1;
			}
			
			// For "a.x=b.y", loc=5 gives column2 "y" and loc2=3 gives table2 "b"; spaces around
			// '=' stay in the parts.
			column2[i] = c2 == null ? this.join[i].substring (loc + 1) : c2;
			table2[i] = t2 == null ? this.join[i].substring (loc2 + 1, loc) : t2;
			
			loc = this.join[i].indexOf (".");
			// For a quoted left table, loc becomes the dot after its closing quote: in "A".x=b.y
			// the quote sits at 1 in the substring from 1, plus 2 gives 3.
			if (this.join[i].startsWith ("\"")) {
				loc = this.join[i].substring (1, loc2).indexOf ("\"") + 2;
			}
			column1[i] = c1 == null ? this.join[i].substring (loc + 1, loc2) : c1;
			table1[i] = t1 == null ? this.join[i].substring (0, loc) : t1;
		}
	}
	
	private int count(String str, String fnd) {
		char f = fnd.charAt (0);
		int cnt = 0;
		for(int i=0; i<str.length (); i++) {
			if(str.charAt (i) == f) cnt ++;
		}
		return cnt;
	}
	
	private void initJoinString(int size) {
		join = new String[size];
		table1 = new String[size];
		table2 = new String[size];
		column1 = new String[size];
		column2 = new String[size];
	}
	
  /**
   * join is always null here, so the arrays have length 1.
   */
  public JoinString(String table1,String column1,String table2,String column2) {
  	if(join==null) initJoinString(1);
    this.table1[0] = SQLOperations.addDoubleQuoteForOracle (table1);
    this.column1[0] = SQLOperations.addDoubleQuoteForOracle (column1);
    this.table2[0] = SQLOperations.addDoubleQuoteForOracle (table2);
    this.column2[0] = SQLOperations.addDoubleQuoteForOracle (column2);
    this.join[0] = this.table1[0]+"."+this.column1[0]+"="+this.table2[0]+"."+this.column2[0];
  }
	 
  public boolean isComposite() {
  	return join.length == 2;
  }
  
  public static String[] splitCompositJoin(String join) {
  	JoinString joins = new JoinString(join);
  	return joins.join;
  }
  
	/**
	 * Exact, case-sensitive match against either side of any condition.
	 */
	public boolean tableAndColumnExistInJoin(String tbl, String col) {
		for(int i=0; i<=table1.length-1; i++) {
			if(table1[i].equals (tbl) && column1[i].equals (col)) return true;
			if(table2[i].equals (tbl) && column2[i].equals (col)) return true;
		}
		return false;
	}
	
  /**
   * ind may be 1 only for a composite join; otherwise the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getTableColumn1(String join, int ind) {
    JoinString js = new JoinString(join);
    return js.table1[ind] + "." + js.column1[ind];
  }
  
  public static String getTable1(String join, int ind) {
    JoinString js = new JoinString(join);
    return js.table1[ind];
  }

  public static String getColumn1(String join, int ind) {
    JoinString js = new JoinString(join);
    return js.column1[ind];
  }

  /**
   * Reads only the first condition.
   */
  public static String getTableColumn2(String join) {
    JoinString js = new JoinString(join);
    return js.table2[0] + "." + js.column2[0];
  }

  public static String getTable2(String join, int ind) {
    JoinString js = new JoinString(join);
    return js.table2[ind];
  }

  public static String getColumn2(String join, int ind) {
    JoinString js = new JoinString(join);
    return js.column2[ind];
  }
  
  public static String[] getColumn2s(String join) {
  	JoinString js = new JoinString(join);
  	return js.column2;
  }

  public static String[] getColumn1s(String join) {
  	JoinString js = new JoinString(join);
  	return js.column1;
  }

  public static boolean isCompositeJoin (String join) {
  int ef = join.indexOf ("=");
  int el = join.lastIndexOf ("=");
  if (ef < el) {
      return join.substring (ef, el).toLowerCase ().indexOf (" and ") > 0;
  }
  return false;
  }
  
  public static String getTableColumn1(String join) {
    return getTableColumn1(join,0);
  }
  
  public static String getTable1(String join) {
    return getTable1(join,0);
  }
  
  public static String getColumn1(String join) {
    return getColumn1(join,0);
  }
  
  public static String getTable2(String join) {
    return getTable2(join,0);
  }
  
  public static String getColumn2(String join) {
    return getColumn2(join,0);
  }
}
