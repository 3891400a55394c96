/*
 * Derives cleaned, unique names for the measure dimension, each dimension, each attribute and each
 * column held in an AutoCubeData, and renders the resulting cube layout as text.
 * generateColumnNames is the naming entry point: it resets the name lists, runs
 * generateDimensionsNames (measure name first, then dimensions 1..dimcnt, then attribute names)
 * and then names every column. dimHash and colHash record each upper-cased name already taken, so
 * a clash gets the first free _n suffix. Dimension naming fills commonFound, which attribute
 * naming then reads, so that order matters. printCube reads the stored names to emit nested Cube,
 * Dimension and Measure blocks, and getFKNames and getFKColId list the columns the dimensions use.
 */
package oracle.schema.analysis.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * Columns are addressed by index 1..nf, with position 0 of colNames holding a placeholder and
 * position 0 of dimNames holding the measure dimension.
 */
public class AutoCubeBuild {

	private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeBuild.class);

	public AutoCubeData		 autoCubeData;
	/**
	 * Column count copied from autoCubeData.nf; loops run 1..nf, so per-column arrays are expected
	 * to hold nf+1 entries.
	 */
	private int 			nf;
	/**
	 * Uniq name check
	 */

	private HashMap<String, Integer> dimHash;
	/**
	 * colHash holds upper-cased column names already handed out, while dimHash holds dimension,
	 * attribute and reserved names; only their keys are read and every stored value is 0.
	 */
	private HashMap<String, Integer> colHash;
	/**
	 * Indexed by dimension id and set by generateDimensionName when a shared header prefix or
	 * hard-hinted name was found; generateAttDimensionName later reads it.
	 */
	private boolean[] commonFound;
	/**
	 * Reserved words loaded in the constructor; dimHash gets its own copy of the same list on each
	 * naming pass.
	 */
	private HashMap<String, Integer> ilegalNamesList;

	/**
	 * Debug flag
	 */
	private boolean debug = false;
	public String jdbc;

	public AutoCubeBuild(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
		this.nf = autoCubeData.nf;
		commonFound = new boolean[nf * 2 + 1];
		this.ilegalNamesList = new HashMap<String, Integer>();
		ilegalNamesLoad(ilegalNamesList);
	}

	/**
	 * Short form of the static PF without the empty-cell percentage.
	 */
	public String PF(int colId) {

		return PF(colId, false, this.autoCubeData);
	}

	/**
	 * Helper function for debug printing of column identification string. Can
	 * use autoCubeData instance to provide more informative name.
	 */
	public static String PF(int colId, boolean displayEmptyPercentage,
			AutoCubeData autoCubeData) {
		// Builds a type letter plus the column id, then the unique-value count in brackets,
		// optionally the share of empty cells in braces, and the column's dimension name in
		// parentheses. E.g. FLOAT column 3 with 12 unique values, 5 nulls in nr=50 rows and the
		// flag set gives f3[12]{10%}(name).
		String tmp = new String();
		// When hint 0 is a hard hint, every column is shown as text with [0] in place of type and
		// counts.
		boolean allForced = autoCubeData.tableFormatScanner.hint[0]
				.isHardHint();
		long nulCNT = autoCubeData.tableFormatScanner.getNulCount(colId);
		if (allForced) {
			tmp = "t" + colId;
		} else if (autoCubeData.tableFormatScanner.getColTypes() != null) {
			switch (autoCubeData.tableFormatScanner.getColType(colId)) {
			case FLOAT:
				tmp = "f" + colId;
				break;
			case INTEGER:
				tmp = "n" + colId;
				break;
			case TEXT:
				tmp = "t" + colId;
				break;
			case DATE:
				tmp = "D" + colId;
				break;
			case BOOLEAN:
				tmp = "B" + colId;
				break;
			case EMPTY:
				tmp = "E" + colId;
				break;
			case UNKNOWN:
				tmp = "U" + colId;
				break;
			default:
				tmp = "?" + colId;
				break;
			}
		} else {
			tmp = "?" + colId;
		}
		if (allForced) {
			tmp = tmp + "[0]";
		} else {
			if (autoCubeData.uniqCount != null)
				tmp = tmp + "[" + autoCubeData.uniqCount[colId] + "]";
			if ((nulCNT > 0) && displayEmptyPercentage) {
				// Integer arithmetic, multiplying before dividing: 5 nulls in 50 rows gives 500/50
				// = 10, truncated toward zero.
				tmp = tmp + "{" + nulCNT * 100
						/ autoCubeData.tableFormatScanner.nr + "%}";
			}
		}
		return tmp + "(" + autoCubeData.getDimensionColName(colId) + ")";
	}

	/**
	 * Characters stripped repeatedly from the start of a name; the next string lists characters
	 * removed anywhere in it.
	 */
	private static String restrictedFirstChar = "@\\{}'-=<().+'_| ";
	private static String restrictedEverywhereChar = "\t\"[]";

	/**
	 * Removes every restrictedEverywhereChar, then keeps dropping the first character while it is
	 * in restrictedFirstChar, and finally trims. E.g. "_.[Sales]" loses its brackets to give
	 * "_.Sales", then '_' and '.' are stripped, giving "Sales".
	 */
	public static String removeRegularOtlRestrictedChars(String name) {
		for (int i = 0; i < restrictedEverywhereChar.length(); i++) {
			String c = restrictedEverywhereChar.substring(i, i + 1);
			name = name.replace(c, "");
		}
		int i = 0;
		if (name != null) {
			while ((i < restrictedFirstChar.length())
					&& (!name.equals(""))) {
				char c = restrictedFirstChar.charAt(i);
				if (name.charAt(0) == c) {
					name = name.substring(1);
					// Restart so the new first character is checked against the whole list again.
					i = 0;
				} else
					i++;
			}
		}
		return name.trim();
	}

	/**
	 * Registers reserved words as taken keys, in upper case to match the upper-cased lookups
	 * elsewhere, so a name equal to one of them gets an _n suffix. The parameter is whichever map
	 * is being filled.
	 */
	private void ilegalNamesLoad(HashMap<String, Integer> dimHash) {
		dimHash.put("ALL", 0);
		dimHash.put("AND", 0);
		dimHash.put("ASSIGN", 0);
		dimHash.put("AVERAGE", 0);
		dimHash.put("CALC", 0);
		dimHash.put("CALCMBR", 0);
		dimHash.put("COPYFORWARD", 0);
		dimHash.put("CROSSDIM", 0);
		dimHash.put("CURMBRNAME", 0);
		dimHash.put("DIM", 0);
		dimHash.put("DIMNAME", 0);
		dimHash.put("DIV", 0);
		dimHash.put("DYNAMIC", 0);
		dimHash.put("EMPTYPARM", 0);
		dimHash.put("EQ", 0);
		dimHash.put("EQOP", 0);
		dimHash.put("EXCEPT", 0);
		dimHash.put("EXP", 0);
		dimHash.put("EXPERROR", 0);
		dimHash.put("FLOAT", 0);
		dimHash.put("FUNCTION", 0);
		dimHash.put("GE", 0);
		dimHash.put("GEN", 0);
		dimHash.put("GENRANGE", 0);
		dimHash.put("GROUP", 0);
		dimHash.put("GT", 0);
		dimHash.put("ID", 0);
		dimHash.put("IDERROR", 0);
		dimHash.put("INTEGER", 0);
		dimHash.put("LE", 0);
		dimHash.put("LEVELRANGE", 0);
		dimHash.put("LOOPBLOCK", 0);
		dimHash.put("LOOPPARMS", 0);
		dimHash.put("LT", 0);
		dimHash.put("MBR", 0);
		dimHash.put("MBRNAME", 0);
		dimHash.put("MBRONLY", 0);
		dimHash.put("MINUS", 0);
		dimHash.put("MISSING", 0);
		dimHash.put("MUL", 0);
		dimHash.put("MULOP", 0);
		dimHash.put("NE", 0);
		dimHash.put("NON", 0);
		dimHash.put("NONINPUT", 0);
		dimHash.put("NOT", 0);
		dimHash.put("OR", 0);
		dimHash.put("PAREN", 0);
		dimHash.put("PARENPARM", 0);
		dimHash.put("PERCENT", 0);
		dimHash.put("PLUS", 0);
		dimHash.put("RELOP", 0);
		dimHash.put("SET", 0);
		dimHash.put("SKIPBOTH", 0);
		dimHash.put("SKIPMISSING", 0);
		dimHash.put("SKIPNONE", 0);
		dimHash.put("SKIPZERO", 0);
		dimHash.put("TO", 0);
		dimHash.put("TOLOCALRATE", 0);
		dimHash.put("TRAILMISSING", 0);
		dimHash.put("TRAILSUM", 0);
		dimHash.put("UMINUS", 0);
		dimHash.put("UPPER", 0);
		dimHash.put("VARORXMBR", 0);
		dimHash.put("XMBRONLY", 0);
		dimHash.put("$$$UNIVERSE$$$", 0);
		dimHash.put("#MISSING", 0);
		dimHash.put("#MI", 0);
	}

	/**
	 * Case-sensitive longest shared start of a and b; a null argument gives "". E.g. "CustName"
	 * and "CustCity" give "Cust"; if one string starts the other, the shorter is returned.
	 */
	public static String greatestCommonPrefix(String a, String b) {
		if ((a == null) || (b == null))return "";
		int minLength = Math.min(a.length(), b.length());
		for (int i = 0; i < minLength; i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return a.substring(0, i);
			}
		}
		return a.substring(0, minLength);
	}
	

	/**
	 * 
	 * generateAttDimensionName
	 * We take the part after the first ".", "_" or " " if it is preceded by more then 3 characters and a common
	 * name was found for the base dimension.
	 * Finally we adjust captions cutting off the last "_. " and capitalize the first letter.
	 * 
	 * @param colId
	 */

	private String generateAttDimensionName(int colId) {

		String baseName;
		int split;

		baseName = removeRegularOtlRestrictedChars(autoCubeData.headerText.get(colId));

		if (baseName.length() < 1)
			baseName = "Attribute";
		// Split point is the first '.', else the first '_', else the first space; an index of 0
		// counts as not found and falls through to the next separator.
		split = baseName.indexOf(".");
		if (split < 1)split = baseName.indexOf("_");
		if (split < 1)split = baseName.indexOf(" ");
		// Keeps only the part after the split when the leading part is over 3 characters and
		// commonFound is set for base[] of the column this one is attached to. E.g.
		// "Product_Color" splits at 7 and becomes "Color".
		if ((split > 3) && 	(commonFound[autoCubeData.base[autoCubeData.attribute[colId]]]))
			baseName = baseName.substring(split + 1);
		// Names over 29 characters are cut to 27.
		if (baseName.length() > 29)	baseName = baseName.substring(0, 27);
		if (split + 1 < baseName.length()) {
			char c = baseName.charAt(baseName.length() - 1);
			if (c == '.' || c == '_' || c == ' ')baseName = baseName.substring(0, baseName.length() - 1);
		}

		baseName = removeRegularOtlRestrictedChars(baseName);

		// First letter upper case and the rest lower case; a one-character name is left as it is.
		if (baseName.length() > 1) {
			baseName = baseName.substring(0, 1).toUpperCase()
					+ baseName.substring(1).toLowerCase().trim();
		}
		return baseName;

	}

	/**
	 * 
	 * generateDimensionName
	 * In case we have NAMING_PRIORITY to label columns we pick name of the tallest column in this case
	 * we set our commonName to be prefix for all columns below - it greatestCommonPrefix of col names. 
	 * Finally we adjust captions  cutting of last "_. " from the end
	 * @param dimId
	 */
	private String generateDimensionName(int dimId) {
		int colId, split, numberOfFieldsmMergedIntoCompactName;
		String commonName, baseName;
		// Generation columns of this dimension; an entry of 0 ends the lists walked below.
		ArrayList<Integer> D = autoCubeData.dimGenColumns.get(dimId);

		if (D.size() == 0)	return "";

		// The base name comes from the first generation column when naming by GENERATIONS,
		// otherwise from the last.
		colId = ((autoCubeData.getNamingPriority() == AutoCubeData.NamingPriority.GENERATIONS) ? D
				.get(0) : D.get(D.size() - 1));
		baseName = autoCubeData.headerText.get(colId);
		baseName = removeRegularOtlRestrictedChars(baseName);
		numberOfFieldsmMergedIntoCompactName = 0;

		/**
		 * In case improved header was used apply special rule - dimension name is the same as name of last column.
		 */
		String commonName0 = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(D.get(D.size() - 1));
		// Uses the hinted reference name of the last column when the first column has a hard
		// dimension hint, or when intrinsic hints are on and that name is over 2 characters or
		// starts with a letter or digit; an empty hinted name falls back to the last column's
		// header.
		if(autoCubeData.tableFormatScanner.hint[0].isHardDimensionHint(D.get(0)) ||
		  (autoCubeData.tableFormatScanner.hint[0].isIntrinsicHints() && commonName0!=null && ((commonName0.length()>2)||(commonName0.length()>0 &&Character.isLetterOrDigit(commonName0.toCharArray()[0]))))){
			commonName = commonName0;
			if ((commonName == null) || commonName.equals(""))
				commonName = autoCubeData.headerText.get(D.get(D.size() - 1));
			commonName = removeRegularOtlRestrictedChars(commonName);
		} else {
			commonName = "";
			// Starts from the base name, cut before its first dot when most headers contain one
			// dot, then narrows it to the prefix shared with every generation column and every
			// alias or attribute column pointing at one, counting each merged name. E.g.
			// "CustName" and "CustCity" narrow to "Cust" with a count of 2.
			if (autoCubeData.tableFormatScanner.hint[0].areMostHeadersWithOneDot() && (baseName.indexOf(".")>0))
				commonName = baseName.substring(0, baseName.indexOf("."));
			else
				commonName = baseName;
			for (int j = 0; (j < D.size()) && (D.get(j)!= 0); j++) {
				// Only the next assignment depends on this test; the prefix folding below it runs
				// for every generation column.
				if (baseName == "") 
					baseName = removeRegularOtlRestrictedChars(autoCubeData.headerText.get(D.get(0)));
					commonName = greatestCommonPrefix(commonName, removeRegularOtlRestrictedChars(autoCubeData.headerText.get(D.get(j))));
					numberOfFieldsmMergedIntoCompactName++;
					for (int n = 1; n <= nf; n++) {
						if (autoCubeData.alias[n] == D.get(j)) {
							commonName = greatestCommonPrefix(commonName,removeRegularOtlRestrictedChars(autoCubeData.headerText.get(n)));
							numberOfFieldsmMergedIntoCompactName++;
						}
						if (autoCubeData.attribute[n] == D.get(j)) {
							commonName = greatestCommonPrefix(commonName,
									  removeRegularOtlRestrictedChars(autoCubeData.headerText.get(n)));
							numberOfFieldsmMergedIntoCompactName++;
						}
					}

				}
		}

		// A common name counts as found when longer than 2 characters, or when non-empty under a
		// hard dimension hint.
		commonFound[dimId] = (commonName.length() > 2) || ((autoCubeData.tableFormatScanner.hint[0].isHardDimensionHint(D.get(0)) && (commonName.length() > 0)));

		// Without a usable common name, or with one over 29 characters, the base name is used, cut
		// at its first dot when HeaderHint.splitMakesSense accepts it. This is skipped when
		// exactly one name was merged; the hint branch merges none, so it can reach this fallback
		// too.
		if ((!commonFound[dimId]|| commonName.length() > 29) && (numberOfFieldsmMergedIntoCompactName != 1)) {
			split = baseName.indexOf(".");
			if(HeaderHint.splitMakesSense(baseName, split)){
				commonName = baseName.substring(0,split);
			} else {
				commonName = baseName;
			}
		}

		// Last-resort name, e.g. dimension 4 becomes Dim4.
		if (commonName.length() == 0)	
			commonName = "Dim" + dimId;
		split = commonName.indexOf(".");

		if(HeaderHint.splitMakesSense(baseName, split)){
			commonName = commonName.substring(0,split);
		}
					
		if (commonName.length() > 29) 
			commonName = commonName.substring(0, 27);
		// Strips one trailing separator left after the 27-character cut.
		char c = commonName.charAt(commonName.length() - 1);
		if (c == '.' || c == '_' || c == ' ')
			commonName = commonName.substring(0,commonName.length() - 1);

		commonName = removeRegularOtlRestrictedChars(commonName);
		return commonName;
	}

	/**
	 * Uses the reference object name shared by all measure columns whose reference name does not
	 * resolve to a column; when two such names differ, or none exist, the result is "Measures".
	 * E.g. "Sales" and "Sales" give "Sales", while "Sales" and "Cost" give "Measures".
	 */
	private String generateMeasureDimName() {
		String measureDimName = "";
		int cntTop=0;
		for (int cId = 1; cId <= nf; cId++) {
			if (autoCubeData.measure[cId]) {
				String refObjName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId);
				if (autoCubeData.tableFormatScanner.hint[0].findObjectCIdByName(refObjName)<=0){
					if(++cntTop==1)
						measureDimName = refObjName;
					else
						if(!measureDimName.equals(refObjName))
							measureDimName="";
				}
			}
		}
		if (!measureDimName.isEmpty()) {
			return removeRegularOtlRestrictedChars(measureDimName);
		}
		return "Measures";
	}

	/**
	 * On a case-insensitive clash, appends the first free _n, e.g. with REGION and REGION_1 taken,
	 * "Region" becomes "Region_2". It registers the name and stores it trimmed at position dimId
	 * of dimNames, while the returned name is untrimmed.
	 */
	private String addDimensionName(int dimId, String dimName) {
		int cnt;
		if (dimHash.containsKey(dimName.toUpperCase())) {
			for (cnt = 1; dimHash.containsKey(dimName.toUpperCase() + "_"+ cnt); cnt++);
			dimName = dimName + "_" + cnt;
		}
		dimHash.put(dimName.toUpperCase(), 0);
		autoCubeData.dimNames.add(dimId, dimName.trim());
		return dimName;

	}

	/**
	 * Rebuilds dimHash and reserves the measure dimension name at index 0. dimNames is expected to
	 * be empty on entry so that each add(i, ...) appends at position i.
	 */
	private void generateDimensionsNames() {
		String measureName;
		dimHash = new HashMap<String, Integer>();
		measureName = generateMeasureDimName();
		ilegalNamesLoad(dimHash);
		dimHash.put(measureName.toUpperCase(), 0);
		autoCubeData.dimNames.add(0, measureName);
		// Dimensions are named in id order so that commonFound is set before attribute names read
		// it. A dimension with no generation columns is named "", so a second such dimension
		// becomes "_1".
		for (int i = 1; i <= autoCubeData.dimcnt; i++) {
			String dimName = generateDimensionName(i);
			addDimensionName(i, dimName);
		}

		// Each column that is an attribute or an alias gets an attribute name, suffixed _n on a
		// clash with any dimension, reserved or earlier attribute name. attNames must already hold
		// nf+1 entries because set() is used.
		for (int n = 1; n <= nf; n++) {
			int cnt;
			if ((autoCubeData.attribute[n] != 0) || (autoCubeData.alias[n]!= 0)) {
				String attName = generateAttDimensionName(n);
				if (dimHash.containsKey(attName.toUpperCase())) {
					for (cnt = 1; dimHash.containsKey(attName.toUpperCase()+ "_" + cnt); cnt++);
					/**
					 * increment cnt as needed until the collision goes away
					 */
					attName = attName + "_" + cnt;
				}
				dimHash.put(attName.toUpperCase(),0);
				autoCubeData.attNames.set(n, attName.trim());
			}

		}

	}

	/**
	 * Appends the first _n free in both dimHash and colHash and cleans the result; a name without
	 * a clash comes back unchanged. The caller registers the returned name.
	 */
	private String generateUniqColumnName(String colName) {
		int cnt;
		if (dimHash.containsKey(colName.toUpperCase())
				|| colHash.containsKey(colName.toUpperCase())) {
			for (cnt = 1; dimHash.containsKey(colName.toUpperCase() + "_" + cnt)
					|| colHash.containsKey(colName.toUpperCase() + "_"+ cnt); cnt++);
			/*
			 * increment cnt as needed until the collision goes away
			 */
			colName = colName + "_" + cnt;
			return removeRegularOtlRestrictedChars(colName);
		}
		return colName;
	}
	
/**
 * generateColumnNames
 * Prepare unique names for each column and pass them to the header hint.
 * 
 */
	public void generateColumnNames() {
		String colName;
		int n = 0;
		int measureCount = 0;
		colHash = new HashMap<String, Integer>();
		dimHash = new HashMap<String, Integer>();
		autoCubeData.colNames.clear();
		autoCubeData.attNames.clear();
		autoCubeData.dimNames.clear();
		// Presizes attNames with nf+1 empty strings for the set() calls in
		// generateDimensionsNames, and counts the measure columns.
		for (n = 0; n <= nf; n++) {
			autoCubeData.attNames.add("");
			if (autoCubeData.measure[n])
				measureCount++;
		}
		// Placeholder so that column n lands at position n.
		autoCubeData.colNames.add(0, "");
		ilegalNamesLoad(dimHash);
		
		generateDimensionsNames();
		// Re-registers the names of dimensions that have at least one generation column.
		for (int i = 0; i <= autoCubeData.dimcnt; i++) {
			if (autoCubeData.dimGenColumns.get(i).size() > 0) {
				dimHash.put(autoCubeData.dimNames.get(i).toUpperCase(), 0);
			}
		}
		/**
		 * Add collision protection against attribute column names
		 */
		for (int i = 1; i <= nf; i++) {
			if (autoCubeData.attribute[i] != 0	&& autoCubeData.attNames.get(i) != "") {
				dimHash.put(autoCubeData.attNames.get(i).toUpperCase(), 0);
			}
		}
		for (n = 1; n <= nf; n++) {
			colName = autoCubeData.headerText.get(n);
			// measure column names lose the measure dimension name as prefix
			if (autoCubeData.measure[n]
					&& ((measureCount > 1) || (autoCubeData.dimNames.get(0).length() > 3))) {
				colName = autoCubeData.tableFormatScanner.hint[0].getObjectName(n);
				colName = removePrefix(autoCubeData.dimNames.get(0), colName);
				if(colName.isEmpty())
					colName = autoCubeData.headerText.get(n);
			}

			colName = removeRegularOtlRestrictedChars(colName);
	

			// A hard attribute hint makes the column reuse its attribute name.
			if ((autoCubeData.attribute[n] != 0) 	&& (autoCubeData.attNames.get(n) != "")
					&& autoCubeData.tableFormatScanner.hint[0].isHardAttributeHint(n)){
				colName = autoCubeData.attNames.get(n);
			}

			// Only non-attribute columns are renamed: on a clash with an earlier column name or,
			// outside the OAV modes, with a dimension, attribute or reserved name.
			if ((colHash.containsKey(colName.toUpperCase()) ||
					((autoCubeData.origDimDesignationMode != AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
						&&!autoCubeData.isOAV()&&!isOAVDim())
						&&(dimHash.containsKey(colName.toUpperCase())))
						&&(autoCubeData.attribute[n]==0))
				colName = generateUniqColumnName(colName);
			// Registered after any renaming, so later columns are checked against the final name.
			colHash.put(colName.toUpperCase(), 0);
			autoCubeData.colNames.add(n, colName.trim());
		}
		autoCubeData.tableFormatScanner.hint[0].setColNames(autoCubeData.colNames);

	}

	/**
	 * Case-insensitive. The prefix is dropped only when the name is strictly longer, together with
	 * one following ' ', '.' or '_'. E.g. prefix "Measures" turns "measures.Qty" into "Qty", while
	 * "Measures" itself stays whole.
	 */
	private String removePrefix(String prefix, String colName) {
		if(colName.toLowerCase().startsWith(prefix.toLowerCase()) && (prefix.length()<colName.length())){
			int spl = prefix.length();
			char ch = colName.charAt(spl);
			if(ch==' ' || ch=='.' || ch=='_'){
				spl++;
			}
			colName = colName.substring(spl);	
		}
		return colName;
	}
/**
 * 
 * @param A dimension is "material" if size of D is > 0. in same time size of A can be positive or zero Then we simply generate array.
 */
	private String printDimension(ArrayList<Integer> D, ArrayList<Integer> A,int dimId) {
		String dim;
		if (D.size()<1) 
			return "";

		dim = " Dimension";
		if(autoCubeData.isTimeDimension(dimId)) 
			dim = " TimeDimension";

		boolean OAVDim = isOAVDim();

		// An external dimension is looked up by the dimension's base column, and its own text
		// replaces the generated block. A composite join is printed only from the dimension whose
		// base column is the join's first FK column; other dimensions sharing it print nothing.
		AutoCubeDim autoCubeDim = autoCubeData.findExternalDim(autoCubeData.dimbase[dimId]);

		if(autoCubeDim!=null){
			if(!autoCubeDim.isCompositeJoin() || (autoCubeDim.isCompositeJoin() && (autoCubeDim.getFKColumnNumber()[0]==autoCubeData.dimbase[dimId]))) {
				dim = (autoCubeDim.isCompositeJoin()) ? " ExternalCompositeDimension" : " ExternalDimension";
				dim=dim + autoCubeDim.toString();
				dim=dim + " }\n";
			} else
				dim = "";
			return dim;
		}

		// In debug mode the dimension id follows the keyword; the OAV dimension modes label the
		// block with the table name.
		dim = dim+((debug)?(""+dimId):"");
		dim=dim + " ("+ (OAVDim ? autoCubeData.getTableName() : autoCubeData.dimNames.get(dimId)) + ") {\n";

		
			// Normal levels are numbered downward from D.size()-1, so three columns print as
			// generation2, generation1 and generation0, while an alternate level prints its
			// position j.
			for (int j = 0; (j < D.size()) && (D.get(j) != 0); j++) {
				// Level
				if (autoCubeData.alternate[D.get(j)] != 0)
					dim=dim + ("  generation "+ (j)+ " Column "+ PF(D.get(j)) + " alternate connect to "+ PF(autoCubeData.alternate[D.get(j)]));
				else
					dim=dim + (("  generation"+ (D.size() - j - 1) + "("+ autoCubeData.getDimensionGenName(D.get(j)) + ") Column "+ PF(D.get(j))));
				
				// Aliases and UDAs
				
				for (int n = 1; n <= nf; n++) {
					if (autoCubeData.alias[n] == D.get(j))
						dim=dim +(" Alias "	+ PF(n));
					if (autoCubeData.uda[n] == D.get(j))
						dim=dim +(" UDA " + PF(n));
				}

				for (int n = 1; n <= nf; n++) {
					// Attributes are printed under the level at the root of their attribute chain,
					// so an attribute of an attribute still appears here.
					if (getfirstColumnInChain(autoCubeData.attribute, n) == D.get(j)){
						dim=dim +((autoCubeData.wasAlias != null && autoCubeData.wasAlias[n] != 0)? 
								" Att(WasAlias) ":" attribute ") + PF(n);
					}
				}
				dim=dim + "\n";
				
			}
			dim=dim + " }\n";
		return dim;

	}
	
/**
 * getfirstColumnInChain
 * Returns first in chain of attribute columns.
 */

	public static int getfirstColumnInChain(int[] attribute, int index){
		int value = index;
		int nonFailCounter = attribute.length;
		if (attribute[value]==0) return 0;
		while ((attribute[value] > 0) && (attribute[value] != value)) {
			value = attribute[value];
			if(--nonFailCounter<0){
				AnalysisLogger.log("problem detecting attributes of generation. checking column index "+index);
				return 0;
			}
		}
		return value;		
	}
/**
 * printUnAssigned
 * Lists the columns that were not assigned.
 */
	private String printUnAssigned() {
		String res = "";
		for (int i = 1; i <= autoCubeData.nf; i++) {
			if (!autoCubeData.assigned[i])
				res += PF(i) + " not Assigned\n";
		}
		return res;

	}

	public String printCube(boolean b) {
		return printCube(b, true);
	}
	/**
	 * Reads the version property from project.properties on the classpath; an IOException while
	 * loading replaces the value with a message.
	 */
	private String getVersion(){
		String retVal="com.oracle.analysis.analysiscore.version = ";
		Properties properties = new Properties();
		try {
            properties.load(getClass().getClassLoader().getResourceAsStream("project.properties"));            
            retVal += properties.getProperty("com.oracle.analysis.analysiscore.version");
        } catch (IOException e) {
            retVal += "Could not read jar version";
        }
		return retVal;
	}

	/**
	 * 
	 * @param b		true if we want to see the ordinal number size and dimension ids
	 */
	public String printCube(boolean b, boolean duplicateDimensions) {

		int dId;
		// Sets the instance debug flag, which printDimension reads during this call and later
		// ones.
		debug = b;
		boolean OAVDim = isOAVDim();
		String cube ="["+this.getVersion()+"]\n";
		long ordinalNumberSize =  autoCubeData.tableFormatScanner.saxExcelAnalysis.getOrdinalNumberSize();

		if (debug){
			cube =cube + (OAVDim ? "Dim (" : "Cube (") + ordinalNumberSize + ") {\n";
		} else {
			cube =cube + (OAVDim ? "Dim {\n" : "Cube {\n");
		}
	
		// Dimensions with generation columns print in name order (String.compareTo, so
		// case-sensitive). Each name is mapped back by its first index in dimNames, which the _n
		// suffixing keeps unique.
		ArrayList<String> sorttedDimNames =new ArrayList<String>();
		for (int i=1; i<= autoCubeData.dimcnt;i++){
			if (autoCubeData.dimGenColumns.get(i).size() > 0) {
				sorttedDimNames.add(autoCubeData.dimNames.get(i));
			}
		}
	
		Collections.sort(sorttedDimNames);
		while(sorttedDimNames.size()>0){
			String name =sorttedDimNames.remove(0);
			if ((name == null)||(name.isEmpty()))	continue;
			if ((dId = autoCubeData.dimNames.indexOf(name))>=0){
				ArrayList<Integer> dim = autoCubeData.dimGenColumns.get(dId);
				ArrayList<Integer> at = autoCubeData.attr.get(dId);
				 if ((dim!=null && dim.size()>0)||(at!=null && at.size()>0))
					 cube +=printDimension(dim,at,dId);
			}
		}
		// printMeasures closes both the measure block and the cube brace, so only the OAV branch
		// adds its own closing brace.
		cube = cube+(OAVDim ? "}\n" : (printMeasures() + "NRH=" + autoCubeData.nrh+"\n"));
		cube = cube + "NR =" + autoCubeData.nr+"\n";
		cube = cube + printUnAssigned();
		return cube;
	}

	/**
	 * True only for the two OAV dimension modes; plain OAV is tested separately through
	 * origDimDesignationMode and isOAV().
	 */
	private boolean isOAVDim() {
		return autoCubeData.dimDesignationMode==AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM ||
			   autoCubeData.dimDesignationMode==AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
	}

	private String printMeasures() {
		String meas ;
		meas= " Measure (" + autoCubeData.dimNames.get(0) + ") {\n";
		// With a measure tree the hierarchy is printed; otherwise every measure column is listed
		// flat. A hard formula hint appends the name held in that column's own hint entry.
		if(autoCubeData.getMeasureRoot()!=null){
			meas+=(printMeasures(autoCubeData.getMeasureRoot().getRoot(), "  "));
		} else {
			for (int i=1;i<=nf; i++){
				if(autoCubeData.measure[i]){
					meas += ("  Measure " + PF(i)+(autoCubeData.measureSumDuplicate[i] ? ("(Sum Duplicates)") : ""));
					if(autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(i))
						meas += (autoCubeData.tableFormatScanner.hint[i].getName());
					meas += ("\n");								
				}
			}
		}
		meas += (" }\n"+"}\n");
		return meas;
	}

	/**
	 * Depth-first walk. A child whose name resolves to a column prints that column's descriptor,
	 * otherwise its bare name as a grouping member, and each level indents one more space. Null
	 * children are skipped.
	 */
	private String printMeasures(Member top, String indent){
		String str="";
		int cId=0;
		if (top == null) {return "";}
		for (Member t: top.getMember()) {
			if(t==null)continue;
			if((cId = autoCubeData.tableFormatScanner.hint[0].findObjectCIdByName(t.getName()))<=0){
				 str += (indent + "Measure " + t.getName()+"\n"+printMeasures(t, indent + " "));			
			} else {
				str += (indent + "Measure " + PF(cId)+(autoCubeData.measureSumDuplicate[cId] ? ("(Sum Duplicates)") : ""));
				if(autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(cId))
					str += (autoCubeData.tableFormatScanner.hint[cId].getName());
				str += ("\n"+printMeasures(t, indent + " "));
			}
		}
		return str;
	}

	/**
	 * True when the column's dimension name and the measure dimension name share a case-sensitive
	 * prefix of at least 3 characters, e.g. "Measures" and "MeasureQty" share "Measure".
	 */
	public boolean isPartOfColumnNameOverlapsMeasureDimension(int columnId) {
		String columnName = autoCubeData.getDimensionColName(columnId);
		String measureName = autoCubeData.getDimensionName(0);
		String common = AutoCubeBuild.greatestCommonPrefix(measureName, columnName);
		if(common.length() >=3 )
			return true;
		return false;
	}

	/**
	 * Wraps measure column names containing an apostrophe in double quotes; relies on colNames
	 * filled by generateColumnNames.
	 */
	public void fixMeasureNames() {
		for (int colId = 1; colId <= nf; colId++) {
			if (autoCubeData.measure[colId]) {
				String name = autoCubeData.colNames.get(colId);
				if (name.contains("'")) {
					name = "\"" + name + "\"";
					autoCubeData.colNames.set(colId, name);
				}
			}
		}
	}

	/**
	 * FK can be different columns used in the column that reference PK in the dimension
	 */

	public String[] getFKNames(boolean onlyBase, long estMaxSize) {
		int fkId = 0;
		String[] fkList;
		// The array is sized from countColumnsUsed and trimmed to the entries written. Generation
		// headers are passed through SQLOperations.addDoubleQuoteForOracle, attribute headers are
		// added as they are, and 0 ids are skipped. With onlyBase, attributes are left out.
		int size = countColumnsUsed();
		fkList = new String[size + 1];
		for (int dId = 1; dId < autoCubeData.dimGenColumns.size(); dId++) {
			for (int cId : autoCubeData.dimGenColumns.get(dId)) {
				if (cId > 0) {
					fkList[fkId++] = SQLOperations.addDoubleQuoteForOracle(autoCubeData.headerText.get(cId));
				}
				// The break comes after the first entry whether or not it was 0, so in onlyBase
				// mode a dimension whose first entry is 0 contributes nothing.
				if (onlyBase)
					break;
			}
			if (!onlyBase) {
				for (int cId : autoCubeData.attr.get(dId)) {
					if (cId > 0) {
						fkList[fkId++] = autoCubeData.headerText.get(cId);
					}
				}
			}

		}
		return Arrays.copyOfRange(fkList, 0, fkId);
	}

 
	/**
	 * Counts every generation and attribute entry of dimensions 1 onward, zeros included, so it
	 * bounds the FK lists from above.
	 */
	private int countColumnsUsed() {
		int size = 0;
		for (int dId = 1; dId < autoCubeData.dimGenColumns.size(); dId++) {
			size += autoCubeData.dimGenColumns.get(dId).size();
			size += autoCubeData.attr.get(dId).size();
		}
		return size;
	}

	/**
	 * FK can be different columns used in the column that reference PK in the dimension
	 */
	public int[] getFKColId(boolean onlyBase, long estMaxSize) {
		int fkId = 0;
		int[] fkList;
		// Same traversal as getFKNames but returns column ids, so for the same arguments the two
		// results line up index by index.
		int size = countColumnsUsed();
		fkList = new int[size + 1];
		for (int dId = 1; dId < autoCubeData.dimGenColumns.size(); dId++) {
			for (int cId : autoCubeData.dimGenColumns.get(dId)) {
				if (cId > 0) {
					fkList[fkId++] = cId;
				}
				if (onlyBase)
					break;
			}
			if (!onlyBase) {
				for (int cId : autoCubeData.attr.get(dId)) {
					if (cId > 0) {
						fkList[fkId++] = cId;
					}
				}
			}

		}
		return Arrays.copyOfRange(fkList, 0, fkId);
	}


}
