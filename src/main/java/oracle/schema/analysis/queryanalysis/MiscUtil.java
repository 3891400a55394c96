package oracle.schema.analysis.queryanalysis;

/** 
 * This class provides common functions for parsing sql queries' contents.
 */
public class MiscUtil {
	
	/** Delimiters that end a traversed expression */
	private static final String delimiter = " ();";
	/**
	 * Unlike delimiter, this set also ends a token at operators and commas.
	 */
	public static final String tokenDelimiter = " ();=+-/*><|,";
	
	
	/**
	 * Get the unqualified column name from the field if its schema and
	 * table match; the field itself if it is not qualified; null otherwise.
	 */
	public static String getColumnIfMatchedSchemaAndTable(
			String field, String schema, String table) {
		
		StringBuilder sb = new StringBuilder(field);
		String cf = null;
		/* quote-aware search for the dots */
		int dot1 = indexOf(0, sb, ".");
		// A field without a dot outside quotes is returned unchanged and is never checked against
		// the table.
		if (dot1 < 0)
			return field;
		
		int dot2 = indexOf(dot1 + 1, sb, ".");
		if (dot2 < 0) { 
			/* table.column */
			String tf = MiscUtil.getFirstNameFromField(field);
			if (MiscUtil.oracleEqual(table, tf)) {	
				cf = getSecondNameFromField(field);
			}
		} else {
			String sf = MiscUtil.getFirstNameFromField(field);
			String tf = MiscUtil.getSecondNameFromField(field);
			if (MiscUtil.oracleEqual(table, tf)) {
				// A three-part name matches only if both the table and the schema match.
				if (MiscUtil.oracleEqual(schema, sf))
				cf = getThirdNameFromField(field);
			}
		}
		
		// A one-sided quote is removed, so "COL with only a leading quote becomes COL.
		if (cf != null) {
			/* Strip a stray unmatched quote sign. */
			if (cf.startsWith("\"") && !cf.endsWith("\"")) 
				cf = cf.substring(1);			
			else if (!cf.startsWith("\"") && cf.endsWith("\"")) 
				cf = cf.substring(0, cf.length() - 1);
		}
		
		return cf;
	}
	
	/**
	 * Both names must be non-null. Two quoted names must match exactly, quotes included. Otherwise
	 * quotes are stripped and the case is ignored, so "Emp" (quoted) equals EMP.
	 */
	public static boolean oracleEqual (String name1, String name2) {
		boolean quoted1 = name1.startsWith("\"") && name1.endsWith("\"");
		boolean quoted2 = name2.startsWith("\"") && name2.endsWith("\"");
		
		if (quoted1 && quoted2) {
			return name1.equals(name2);
		} else if (quoted1 && !quoted2) {
			return name1.substring(1, name1.length() - 1).equalsIgnoreCase(
					name2);
		} else if (!quoted1 && quoted2) {
			return name2.substring(1, name2.length() - 1).equalsIgnoreCase(
					name1);
		} else
			return name1.equalsIgnoreCase(name2);
	}
	
	/**
	 * Get the first name in a qualified name as written. If not quoted, then make it
	 * uppercase.
	 */
	public static String getFirstNameFromField(String f) {
		
		int end = indexOf(0, f, ".");
		if (end == -1)
			end = f.length();
		String s = f.substring(0, end).toString().trim();
		
		if (!s.contains("\""))
			s = s.toUpperCase();
		
		return s;
	}
	
	/**
	 * Get the second name in a qualified name.
	 */
	public static String getSecondNameFromField(String f) {
		
		// With no dot, start is -1 and end is the length, so "abc" yields ABC.
		int start = indexOf(0, f, ".");
		int end = indexOf(start + 1, f, ".");
		if (end == -1)
			end = f.length();
		String s = f.substring(start + 1 , end).toString().trim();
		
		if (!s.contains("\""))
			s = s.toUpperCase();
		
		return s;
	}
	
	/**
	 * Get the third name in a fully qualified name.
	 */
	public static String getThirdNameFromField(String f) {
		
		int start = indexOf(0, f, ".");
		int end = indexOf(start + 1, f, ".");
		// A two-part name has no third part and gives an empty string.
		if (end == -1)
			return "";
		String s = f.substring(end + 1, f.length()).toString().trim();
		
		if (!s.contains("\""))
			s = s.toUpperCase();
		
		return s;
	}
	
	/**
	 * Find sub in q from position start, ignoring double-quoted
	 * names and single-quoted string constants.
	 */
	public static int indexOf(int start, String q, String sub) {
		
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		char s = sub.charAt(0);
		for (int i = start; i < q.length(); i++) {
			char c = q.charAt(i);
			
			// The first character is checked first, and then the whole of sub must start at i. In
			// "a.b".c (with "a.b" quoted), searching for "." gives 5, not 2.
			if (!inDoubleQuote && !inSingleQuote && c == s && q.indexOf(
					sub, i) == i) {
				return i;
			}
			
			if (c == '\"' && !inSingleQuote)
				inDoubleQuote = !inDoubleQuote;
			if (c == '\'' && !inDoubleQuote)
				inSingleQuote = !inSingleQuote;	
		}
		return -1;
	}
	
	/* difference with above is the type of param q */
	public static int indexOf(int start, StringBuilder q, String sub) {
		
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		
		char s = sub.charAt(0);
		for (int i = start; i < q.length(); i++) {
			char c = q.charAt(i);
			
			if (!inDoubleQuote && !inSingleQuote && c == s && 
					q.indexOf(sub, i) == i) {
				return i;
			}
			
			if (c == '\"' && !inSingleQuote)
				inDoubleQuote = !inDoubleQuote;
			if (c == '\'' && !inDoubleQuote)
				inSingleQuote = !inSingleQuote;	
		}
		return -1;
	}
	
	/**
	 * Traverse one statement L from the operator of eq, 
	 * end anywhere that is not in quote, not the char right next to eq,
	 * and the end char is in delimiter.
	 * Returns -1 if eq is part of an operator like <=, >= or !=.
	 */
	public static int traverseL(int eq, StringBuilder q) {
		int loc = eq;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		// Index 0 is never examined, so the scan returns 0 when no delimiter is found.
		while (--loc > 0) {
			char c = q.charAt(loc);
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				continue; //avoid check delimiter when quote is met.
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				continue;
			case '<': case '>': case '!':
				// A '<', '>' or '!' right before the = means a compound operator. Otherwise the
				// check falls through to the delimiter test.
				if (loc + 1 == eq)
					return -1;
			}
			if (inDoubleQuote || inSingleQuote)
				continue;
			String s = "" + c;
			if (delimiter.contains(s)) {
				// A delimiter right before eq is skipped. In "where a = b" with eq at 8, the space
				// at 7 is passed and 5 is returned.
				if (loc < eq - 1)
					return loc;
			}
		}
		return loc;
	}
	
	/**
	* Get the matching position of the next ) with start = (.
	*/
	public static int getMatchingPrentesis(int start, 
			StringBuilder q) {
		
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		int nest = 0;
		int end = -1;
		
		// start should be at the opening parenthesis, and parentheses inside quotes do not count.
		// In "f(a,(b))" a start of 1 returns 7. The result is -1 when there is no match.
		for (int i=start; i<q.length(); i++) {
			char c = q.charAt(i);
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				break;
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				break;
			case '(':
				if (inDoubleQuote || inSingleQuote)
					break;
				nest++;
				break;
			case ')':
				if (inDoubleQuote || inSingleQuote)
					break;
				if (--nest == 0)
					return i;
				break;
			}
		}
		return end;
	}
	
	/**
	 * Traverse one statement R from the operator of eq, 
	 * end anywhere that is not in quote, not the = or <> etc right next to 
	 * eq and the first char is in delimiter.
	 * Returns -1 on an operator right after eq or a string constant.
	 */
	public static int traverseR(int eq, StringBuilder q) {
		int loc = eq;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		while (++loc < q.length()) {
			char c = q.charAt(loc);
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				continue; //avoid check delimiter when quote is met.
			case '\'':
				if (!inDoubleQuote) {
					inSingleQuote = !inSingleQuote;
					// Any single quote outside double quotes ends with -1, so a string constant on
					// the right side is rejected.
					return -1;
				}
				continue;
			case '<': case '>': case '!':
				if (loc - 1 == eq)
					return -1;
			}
			if (inDoubleQuote || inSingleQuote)
				continue;
			String s = "" + c;
			if (delimiter.contains(s)) {
				// A delimiter right after eq is skipped, so "= b" is read past the space.
				if (loc > eq + 1)
					return loc;
			}
		}
		// If no delimiter is found, the length of q is returned.
		return loc;
	}
	
	/**
	 * Traverse a token from the operator of eq, 
	 * end anywhere that is not in quote, 
	 * and the end char is in tokenDelimiter.
	 */
	public static int traverseTokenR(int eq, StringBuilder q) {
		int loc = eq;
		boolean inDoubleQuote = false;
		boolean inSingleQuote = false;
		while (++loc < q.length()) {
			char c = q.charAt(loc);
			switch (c) {
			case '\"':
				if (!inSingleQuote)
					inDoubleQuote = !inDoubleQuote;
				continue; //avoid check delimiter when quote is met.
			case '\'':
				if (!inDoubleQuote)
					inSingleQuote = !inSingleQuote;
				continue;
			}
			if (inDoubleQuote || inSingleQuote)
				continue;
			String s = "" + c;
			// Unlike traverseR(), the first delimiter ends the token even when it is right after
			// eq.
			if (tokenDelimiter.contains(s))
				return loc;
		}
		return loc;
	}
	
	/**
	 * Remove alias of an expression.
	 * If traverseR() gives -1, the whole name is kept.
	 */
	public static String removeAliasFromName(String name) {
		
		StringBuilder n = new StringBuilder(name);
		// For "t.col alias", traverseR() stops at the space at 5, so the result is "t.col".
		int end = traverseR(-1, n);
		if (end == -1)
			end = n.length();
		
		return n.substring(0, end).trim();
	}
// for testing purpose only	
	public static void main(String[] args) {
		String s1 = "schema.table.column";
		String s2 = "\"schema\".\"table\".\"column\"";
		String s3 = "schema.table";
		String s4 = "\"schema\".\"table\"";
		
		System.out.println("first =" + getFirstNameFromField(s4));
		System.out.println("second=" + getSecondNameFromField(s4));
		System.out.println("third =" + getThirdNameFromField(s4));

	}
}
