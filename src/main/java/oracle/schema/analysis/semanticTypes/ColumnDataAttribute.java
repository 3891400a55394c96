package oracle.schema.analysis.semanticTypes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;

/**
 * structure to hold all column attributes and data attributes.
 * this includes the data characteristics (CD),
 * and the columns exact data content, 
 * attributes like percentage of Luhn check 
 * passed and so other
 * for finding semantic types counded in data
 */
public class ColumnDataAttribute implements Serializable {
	private long luhnCnt = 0;
	private long valCnt = 0;
	private long valsWithShtrudles = 0;
	private long valsWithDots = 0;
	private long sumLength = 0;
	private long sumSquers = 0;
	private long valsWithNonDigits = 0;
	private long valsWithSeperators = 0;
	//added for Organization Name identification (e.g. "Oracle Inc.")
	private long valsWithSpaces = 0;
	private long valsWithOneSeperators = 0;
	private long valsWithWeeks = 0;
	private long valsWithQtrs = 0;
	
	private String cDDF = null;
	private long legalFixedPointVals = 0;
	private long legalFloatingdPointVals = 0;
	
	private AnalyzeColumnCharDistribution charDistr;
	private String columnName;
	private String columnType;
	private String tableName;
	private int cId;
	

	/**
	 * creates the data attribute object, used 
	 * to represent all column related data and important
	 * attributes of the data in a particular column
	 * 
	 * @param columnValues = dictionary of the distinct 
	 * values such as KEY = value VALUE = index
	 * @param columnValuesCounts = array holding counts 
	 * of distinct values for "Column Cardinality"
	 * needed to change the count to weights
	 * for statistical significant 
	 */
	public ColumnDataAttribute(HashMap<String, Integer> columnValues, int[] columnValuesCounts) {
		// Each map value is an index into columnValuesCounts and must be within its bounds. Null
		// entries are skipped.
		for (Map.Entry<String,Integer> e : columnValues.entrySet()) {
			if (e != null) {
				Integer v = e.getValue();
				if (v != null) {
					int ndx = v.intValue();
					check(e.getKey(), columnValuesCounts[ndx]);
				}
			}
		}
	}
	
	/**
	 * creates the data attribute object, used 
	 * to represent all column related data and important
	 * attributes of the data in a particular column 
	 * @param columnValues = dictionary of the distinct 
	 * values such as KEY = value VALUE = index
	 */
	public ColumnDataAttribute(HashMap<String, Integer> columnValues) {
		// Here the map value itself is taken as the count for that value.
		for (Map.Entry<String,Integer> e : columnValues.entrySet()) {
			if (e != null) {
				Integer v = e.getValue();
				if (v != null) {
					check(e.getKey(),v.longValue());
				}
			}
		}
	}
	
	/**
	 * constructing 
	 * @param tableName is the table name of the collection 
	 * @param columnName is the coloumn name of the 
	 * collection
	 * @param columnType is the columnType of the 
	 * collection
	 * @param columnValues = dictionary of the distinct 
	 * values such as KEY = value VALUE = index
	 * @param columnValuesCounts = array holding counts 
	 * of distinct values for "Column Cardinality"
	 * needed to change the count to weights
	 * for statistical significant 
	 * @param cId  = column id in the data collection 
	 * files if we have a data set of data files that were 
	 * extracted from csv files and have the same format and the
	 * column id is known we can use it and a key to save the structure
	 * as value
	 */
	public ColumnDataAttribute(String tableName, String columnName,
			String columnType, HashMap<String, Integer> columnValues, int[] columnValuesCounts, int cId) {
		// check has run over all values before the names are assigned, so it must not depend on
		// them.
		this(columnValues,columnValuesCounts);
		this.columnName = columnName;
		this.columnType = columnType;
		this.tableName  = tableName;
		this.cId        = cId;
		this.charDistr  = new AnalyzeColumnCharDistribution(tableName, columnName, columnValues);
	}
	
	/**
	 * constructing 
	 * @param tableName is the table name of the collection 
	 * @param columnName is the coloumn name of the 
	 * collection
	 * @param columnType is the columnType of the 
	 * collection
	 * @param columnValues = dictionary of the distinct 
	 * values such as KEY = value VALUE = index
	 * @param cId  = column id in the data collection 
	 * files if we have a data set of data files that were 
	 * extracted from csv files and have the same format and the
	 * column id is known we can use it and a key to save the structure
	 * as value
	 */	
	public ColumnDataAttribute(String tableName, String columnName,
			String columnType, HashMap<String, Integer> columnValues, int cId) {
		this(columnValues);
		this.columnName = columnName;
		this.columnType = columnType;
		this.tableName  = tableName;
		this.cId        = cId;
		this.charDistr  = new AnalyzeColumnCharDistribution(tableName, columnName, columnValues);
	}	
	
	/**
	 * Check the column value
	 * @param value string value of the 
	 * column instance 
	 * @param count counts for index instance 
	 */
	public void check (String value, long count){
		int s1 = 0;
		int s2 = 0;
		int i = 0;
		int len = 0;
		boolean hasShtrudle = false;
		boolean hasNonDigits = false;
		int cntDash = 0;
		int cntPlus = 0;
		int cntComma = 0;
		int cntE = 0;
		int cntOthers = 0;
		int cntDot = 0;
		int cntSeperators = 0;
		//added for Organization Name identification (e.g. "Oracle Inc.")
		int cntSpaces = 0;
		int cntWeeks = 0;
		int cntQtrs = 0;
		if (value != null) len = value.length();
		// The digits are scanned from the right so that Luhn positions count from the last digit.
		// Even positions (i = 0, 2, …) are added as they are, and odd ones are doubled, with 9
		// subtracted when the double passes 9 (digit >= 5). Non-digits are skipped without
		// breaking the alternation, so "79927398713" sums to 70 and passes, and dashes in a card
		// number are ignored.
		for (int z = len - 1; z >= 0; z--) {
			char c = value.charAt(z);
			// Character.digit also accepts non-ASCII decimal digits.
			int digit = Character.digit(c, 10);
			if (digit == -1) {
				switch(c) {
				case '@':
					hasShtrudle = true;
					break;
				case '.':
					cntDot++;
					break;
				case ',':
					cntComma++;
					break;
				case 'W':
				case 'w':
					// 'W' counts as a week marker only when "WEEK" starts here and at least one
					// character follows it. "WEEK1" counts, but a trailing "WEEK" does not.
					if (z < len - 4){
						if(value.substring(z).toUpperCase().startsWith("WEEK")) {
							cntWeeks++;
							break;
						}
					}
					// not a week marker: counted like a quarter marker
				case 'Q':
				case 'q':
					// A 'Q' (or a non-week 'W') counts only when it is not the last character, so
					// "Q1" counts and "1Q" does not.
					if (z < len - 1){
						cntQtrs ++;
					}
					break;
				case '-':
					cntDash++;
					break;
				case '+':
					cntPlus++;
					break;
				case 'E':
				case 'e':
					cntE++;
					break;
				case '/':
				case ':':
					cntSeperators++;
					break;
				case ' ':
					cntSpaces++;
					break;
				default:
					cntOthers++;
					break;
				}
				// Every non-digit, including spaces and separators, marks the value as having
				// non-digits.
				hasNonDigits = true;
			} else {
				if (i++ % 2 == 0) 
					s1 += digit;
				else {
					if (digit >= 5) 
						s2 += digit + digit - 9;
					else 
						s2 += digit + digit;
				}
			}
		}
		// Each distinct value is weighted by its count, so length sums reflect all rows and not
		// only distinct values.
		valCnt += count;
		sumLength += len * count;
		sumSquers += len * len * count;
		if (hasShtrudle) valsWithShtrudles += count;
		// Only values with exactly one marker count. "Q1Q2" adds nothing.
		if (cntWeeks == 1) valsWithWeeks += count;
		if (cntQtrs == 1) valsWithQtrs += count;
		if (cntDot > 0) valsWithDots += count;
		if (cntSpaces > 0) valsWithSpaces += count;
		// A dash counts as a separator here, although it is tallied apart from '/' and ':'.
		if (cntSeperators + cntDash > 0) valsWithSeperators += count;
		if (cntSeperators + cntDash == 1) valsWithOneSeperators += count;
		if (hasNonDigits) valsWithNonDigits += count;
		// i > 0 requires at least one digit, because a value without digits has a sum of 0 and
		// would otherwise pass.
		if ((s1 + s2) % 10 == 0 && i > 0) {
			luhnCnt += count;
		}
		// This is a numeric-looking test: no '@', at most one dot, at most two signs (mantissa and
		// exponent), at most one E, and commas below (len+3)/4. For example, "1,234,567" has len
		// 9, limit 3, and 2 commas, so it passes. An empty value fails because 0 < 0 is false.
		if (!hasShtrudle 
				&& cntDot <= 1 
				&& cntDash + cntPlus <= 2 
				&& cntE <= 1 
				&& cntComma < (len + 3) / 4 
				&& cntOthers + cntSeperators + cntSpaces <= 0) {
			// The legal number counters grow by 1 per distinct value, while every other counter is
			// weighted by count.
			legalFloatingdPointVals++;
			// Fixed point allows no dot, no exponent and at most one sign. Commas are still
			// allowed.
			if (cntDot == 0 && cntDash + cntPlus <= 1 &&  cntE == 0)
				legalFixedPointVals++;
		}		
	}	

	/**
	 * is this Column data attributes
	 * fully contained in another 
	 * semantic type.
	 * @param to is a candidate 
	 * semantic type 
	 * @return is the current column
	 * attributes are contained (propper set)
	 * inside the to semantic type   
	 */
	public boolean contains(ColumnDataAttribute to) {
		// Both objects need charDistr and columnType, which only the constructors taking table and
		// column names set.
		return (this.charDistr.getCD() >= to.charDistr.getCD())     //simple zeros test
			&&  (this.columnType.equals(to.columnType)) 			//are types the same
			&&  (this.charDistr.getrJ().contains(to.charDistr.getrJ())) //right justified counters
			&&  (this.charDistr.getlJ().contains(to.charDistr.getlJ()))	//lift justified counters
			&&  (this.charDistr.getnP().contains(to.charDistr.getnP()));	//and any position counters	
	}
	
	/**
	 * get the checked data Luhn match count
	 * @return the count of values passing 
	 * the Luhn check
	 */
	public long getLuhnCnt() {
		return luhnCnt;
	}
	
	/**
	 * get the checked date date format
	 * @return the date format string
	 */
	public String getCDDF() {
		return cDDF;
	}	

	/**
	 * get the valid values counts
	 * @return the total count of checked values
	 */
	public long getValCnt() {
		return valCnt;
	}

	/**
	 * get the valid vals with non numeric counts
	 * @return the count of values with non numeric  
	 * characters
	 */
	public long getValsWithNonDigits() {
		return valsWithNonDigits;
	}
	
	/**
	 * get the count of values containing shtrudles '@' 
	 * character 
	 * @return the count of values containing
	 *  '@' in a column 
	 */
	public long getValsWithShtrudles() {
		return valsWithShtrudles;
	}
	
	/**
	 * get the count of values containing dots '.' 
	 * character 
	 * @return the count of values containing
	 * '.' in a column
	 */
	public long getValsWithDots() {
		return valsWithDots;
	}
	
	/**
	 * get the count of values containing seperators such as 
	 * '/'  or ':' or '-' characters 
	 * @return the count of values containing
	 * seperators in  a column
	 */
	public long getValsWithSeperators() {
		return valsWithSeperators;
	}
	
	/**
	 * get the count of values containing spaces in the info
	 *  characters 
	 * @return gets the multiply strings that contain spaces in 
	 * their content.
	 */
	public long getValsWithSpaces() {
		return valsWithSpaces;
	}	
	
	
	/**
	 * get the columns variance
	 * @return the correct value of
	 * the variance
	 */
	public double getVariance() {
		// With valCnt 0 the result is NaN.
		return Math.abs(((double) sumSquers) / valCnt - ((double) sumLength) * sumLength / valCnt / valCnt);
	}	
	
	/**
	 * get the columns mean value length,
	 * sum of lengths/count
	 * @return returns the mean length of 
	 * column values
	 */
	public double getMean() {
		// With valCnt 0 the result is NaN.
		return ((double) sumLength)/valCnt;
	}
	
	/**
	 * gets square root of the variance
	 * @return the Std dev.
	 */
	public double getStdDev() {
		return Math.sqrt(getVariance());
	}	

	/**
	 * sets the timeDateFormatPArameter
	 * @param cDDF is string of stringified format 
	 */
	public void setCDDF(String cDDF) {
		this.cDDF = cDDF;
	}
	
	/**
	 * sets the timeDateFormatPArameter
	 * @param cDDF is a stringBuilder of a string that holds 
	 * the formatted representation of the time date format
	 */
	public void setCDDF(StringBuilder cDDF) {
		// A null builder keeps the previous format.
		if (cDDF != null) {
			this.cDDF = cDDF.toString();
		}
	}	
	
	/**
	 * gets the character distribution
	 * @return Character distribution
	 */
	public AnalyzeColumnCharDistribution getCharDistr() {
		return charDistr;
	}

	/**
	 * gets Column Name 
	 * @return column name string 
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * Gets column type in string engine native format 
	 * @return column type 
	 */
	public String getColumnType() {
		return columnType;
	}

	/**
	 * Gets table name as string 
	 * @return table name
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * gets column id in the List of data the entry in the folder
	 * starting with zero and moves up 
	 * @return column  id in the List 
	 */
	public int getCId() {
		return cId;
	}
	
	/**
	 * gets column values that have week formats 
	 * included strings such as "WEEK 1" 
	 * @return the count of values containing 
	 * week formats
	 */
	public long getValsWithWeeks() {
		return valsWithWeeks;
	}
	/**
	 * gets column values that have quarter formats 
	 * included strings such as "Q1", "Q2" 
	 * @return the count of values containing 
	 * quarter formats
	 */
	public long getValsWithQtrs() {
		return valsWithQtrs;
	}

	public long getValsWithOneSeperators() {
		return this.valsWithOneSeperators;
	}

	@Override
	public String toString() {
		String tmp = "{ ";
		tmp += "charDistr = { " + charDistr.toString() + " }, ";
		tmp += "luhnCnt=" + luhnCnt + ", valCnt=" + valCnt + ", valsWithShtrudles="
				+ valsWithShtrudles + ", valsWithDots=" + valsWithDots + ", sumLength="
				+ sumLength + ", sumSquers=" + sumSquers + ", valsWithNonDigits=" + valsWithNonDigits 
				+ ", cDDF=" + cDDF + ", legalFixedPointVals=" + legalFixedPointVals 
				+ ", legalFloatingdPointVals" + legalFloatingdPointVals + " }"
		;
		return tmp;
	}

	/**
	 * This compares a three-value column and a five-value column in both directions.
	 */
	public static void main(String[] args) {
		HashMap<String, Integer> fa = new HashMap<String, Integer>();
		fa.put("alpha",2);fa.put("bravo",2);fa.put("charlie",2);
		
		HashMap<String, Integer> da = new HashMap<String, Integer>();
		da.put("alpha",2);da.put("bravo",2);da.put("charlie",2);da.put("delta",2);da.put("echo",2);
		
		ColumnDataAttribute cdaf = new ColumnDataAttribute("fact", "conn", "VARCHAR2", fa, 1);
		ColumnDataAttribute cdad = new ColumnDataAttribute("fact", "conn", "VARCHAR2", da, 1);
		
		System.out.println("cdad.contains(cdaf)=" + cdad.contains(cdaf));
		System.out.println("cdaf.contains(cdad)=" + cdaf.contains(cdad));
		
	}
}
