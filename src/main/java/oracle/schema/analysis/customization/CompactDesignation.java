/*
 * Keeps a serializable snapshot of an AutoCubeData column designation and can rebuild a new
 * AutoCubeData from it. The AutoCubeData constructor records one CompactDesignationColumn per
 * source column (header, object name, reference name, bracketed type, solve order, formula,
 * dimension alias) plus date, row, file and mode settings. autoCubeData() reverses this: it builds
 * a hinted header with generateHeader, feeds it to a fresh TableFormatScanner and AutoCubeData,
 * reapplies per-column hints and then strips the bracket suffixes. mergeIn joins the columns of
 * several designations and reorders them to follow a SQL select list. Column ids are 1-based, but
 * the column list is indexed by id minus one.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.HintType;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;

public class CompactDesignation implements Serializable 
{
	private static final long serialVersionUID = 1L;
	private String file;
	private String excelSheetName;
	private int columnOffset;
	private String badRowListString;
	private long nr;
	private long nrh;
	/**
	 * Slot cId-1 holds column cId; the AutoCubeData constructor fills every slot, so null slots
	 * can only come from setCompactDesignationColumn, and generateHeader writes an empty header
	 * for them.
	 */
	private ArrayList<CompactDesignationColumn> compactDesignationColumn;
	private boolean bsoLimitsExceeded;
	private boolean fastAnalysis;
	private String measureDimensionName;
	private AutoCubeData.DimDesignationMode dimDesignationMode;

	/**
	 * These defaults stay in place when the AutoCubeData constructor finds a null date format or
	 * date dimension string.
	 */
	private int dateColumnId = 0;
	private String dateFormatString = "";
	private String dateDimString = "";
	private ArrayList<String> dateDimensionLeaves;
	private Calendar maxDate;
	private Calendar minDate;
	/**
	 * Start of the chain that getExternalDim walks through each link's own extended field; inside
	 * this class it is only ever assigned null.
	 */
	private CompactDesignation extended = null;
	/**
	 * Single-element arrays holding null until the AutoCubeData constructor replaces them with
	 * that object's arrays.
	 */
	private String[] pKColumnName = {null};
	private String[] fKColumnName = {null};
	/**
	 * Set to the table name by the AutoCubeData constructor; toString(depth) prints it and
	 * getExternalDim compares it.
	 */
	private String dimName;
	private String tableName;


	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	private String query;


	public ArrayList<DimCompactDesignation> getDimCompactDesignationList() {
		return dimCompactDesignationList;
	}

	public void setDimCompactDesignationList(ArrayList<DimCompactDesignation> dimCompactDesignationList) {
		this.dimCompactDesignationList = dimCompactDesignationList;
	}

	private ArrayList<DimCompactDesignation> dimCompactDesignationList;

	public AutoCubeData.NamingPriority getNamingPriority() {
		return namingPriority;
	}

	public void setNamingPriority(AutoCubeData.NamingPriority namingPriority) {
		this.namingPriority = namingPriority;
	}

	private AutoCubeData.NamingPriority namingPriority;
	

	/**
	 * Gives the scalar and string fields non-null starting values; the date leaves, min and max
	 * dates, query and dimension list stay null until set.
	 */
	public CompactDesignation()
	{
      file = excelSheetName = "";
      columnOffset = 0;
      badRowListString = "";
      setMeasureDimensionName("");
      nr = nrh = dateColumnId = 0; 
      compactDesignationColumn = new ArrayList<CompactDesignationColumn>();
      setBsoLimitsExceeded(false);
      setDimDesignationMode(AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS);
      namingPriority = AutoCubeData.NamingPriority.DIMENSIONS;
      tableName = "";
	}

	/**
	 * Builds the snapshot in two passes over 1-based column ids: first the dimension generation
	 * columns, then every column those did not cover.
	 */
	public CompactDesignation(AutoCubeData autoCubeData)
	{
	  String originalHeaderName;
      String objectType;
      String objectName;
      String referenceObjectName;
      String formula;
      String dimensionAlias;
	  String externalDimName;

	  nrh = autoCubeData.nrh;
	  nr = autoCubeData.nr;
      columnOffset = autoCubeData.getColumnOffset();
	  dateColumnId = autoCubeData.dateColumnId;
		if(autoCubeData.getDateFormatString()!=null){
			dateFormatString = autoCubeData.getDateFormatString();
		}
		if(autoCubeData.dateDimString!=null){
			dateDimString = autoCubeData.dateDimString;
		}
	  // Indexed by 1-based column id, so it needs nf+1 slots; slot 0 is unused.
	  boolean assigned[] = new boolean[autoCubeData.nf+1];
      setFile(autoCubeData.excelFile);
      setExcelSheetName(autoCubeData.excelSheetName);
      pKColumnName = autoCubeData.pKColumnName;
      fKColumnName = autoCubeData.fKColumnName;
      tableName = dimName = autoCubeData.getTableName();
      measureDimensionName = autoCubeData.getDimensionName(0);
	  compactDesignationColumn = new ArrayList<CompactDesignationColumn>();
	  // Pre-fill with nf nulls so that set(cId-1, ...) below can write columns in any order.
	  for (int cId=0;cId < autoCubeData.nf; cId++) compactDesignationColumn.add(null);

      badRowListString = autoCubeData.tableFormatScanner.getBadRowListString();
	  originalHeaderName = objectType = objectName = referenceObjectName = formula = dimensionAlias = externalDimName = "";
	  // Values from the Excel analysis win over the ones copied above, but the date column is only
	  // taken from it when none was set yet.
	  if(autoCubeData.tableFormatScanner.saxExcelAnalysis!=null){
		  minDate = autoCubeData.tableFormatScanner.saxExcelAnalysis.getMinDate();
		  maxDate = autoCubeData.tableFormatScanner.saxExcelAnalysis.getMaxDate();
		  dateFormatString = autoCubeData.tableFormatScanner.saxExcelAnalysis.getDateFormatString();
		  if(dateColumnId <= 0){
			  dateColumnId = autoCubeData.tableFormatScanner.saxExcelAnalysis.getDateColumnId();
			  if(dateColumnId>0){
				  // The date dimension string is the name of the hint on the detected date column.
				  dateDimString = autoCubeData.tableFormatScanner.hint[dateColumnId].getName();
			  }
		  }
		  fastAnalysis = autoCubeData.tableFormatScanner.saxExcelAnalysis.isFastAnalysis();
	  }
	  // Dimension generation columns in the first pass are stored with -1, which
	  // generateSolveOrder later skips.
	  int solveOrder = -1;
	  query = autoCubeData.getQuery();
      for(int dId=1; dId<=autoCubeData.dimcnt; dId++)
      {
        // Copy before reversing so the reverse does not change autoCubeData.dimGenColumns.
        ArrayList<Integer> dim = new ArrayList<Integer> (autoCubeData.dimGenColumns.get(dId));
        Collections.reverse(dim);
        // Whatever the first column of a dimension is, it references the dimension name itself.
        referenceObjectName = null;	
		if(referenceObjectName==null || referenceObjectName.isEmpty())
		  referenceObjectName = autoCubeData.getDimensionName(dId);
		  
        // Walking the reversed list, each column references the previous column's object name.
        // Example: dimension Product with reversed columns Category, Sku gives Category -> Product
        // and Sku -> Category.
        for(int cId : dim)
        {
          assigned[cId] = true;	
	      originalHeaderName = autoCubeData.headerText.get(cId);	
          objectName = autoCubeData.tableFormatScanner.hint[0].getUniqueObjectName(cId,autoCubeData); 
          objectType = generateType(autoCubeData, cId);
  		  formula = autoCubeData.tableFormatScanner.hint[cId].getFormula();
  		  dimensionAlias = autoCubeData.tableFormatScanner.hint[cId].getDimensionAlias();
		  compactDesignationColumn.set(cId-1, new CompactDesignationColumn(originalHeaderName,objectName,referenceObjectName,objectType,solveOrder,formula,dimensionAlias,externalDimName));
          referenceObjectName = objectName;
        }	
      }
      int rId = 0;
	  // Second pass: every column not claimed by a dimension gets its reference chosen from its
	  // role.
	  for (int cId=1; cId<=autoCubeData.nf; cId++)
	  {
		  originalHeaderName = autoCubeData.headerText.get(cId);
		  objectType = generateType(autoCubeData, cId);
		  objectName = autoCubeData.tableFormatScanner.hint[0].getUniqueObjectName(cId,autoCubeData); 
		  // Uda columns keep an empty object name; generateHeader then drops the dot and writes
		  // only the reference and type.
		  if(objectType.equals("[uda]")){objectName = "";}
		  if(!assigned[cId])
		  {
			  // Roles are tested in this order, so a column flagged as a measure is never treated
			  // as an attribute, alias or uda; a measure without its own reference falls back to
			  // the measure dimension name.
			  if(autoCubeData.measure[cId])
			  {
                referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId); 
				if(referenceObjectName.isEmpty())
					referenceObjectName = measureDimensionName;
			  }
			  else if((rId=autoCubeData.attribute[cId]) != 0)
				  referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getObjectName(rId); 
			  else if((rId=autoCubeData.alias[cId]) != 0)
				  referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId); 
              else if((rId=autoCubeData.uda[cId]) != 0)
				  referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getObjectName(autoCubeData.uda[cId]); 
			  else if(autoCubeData.tableFormatScanner.hint[0].isHardTimeHint(cId))
				  referenceObjectName = autoCubeData.tableFormatScanner.hint[0].getReferenceObjectName(cId); 
			  else if(autoCubeData.remove[cId]) 
				  {objectType = "[skip]";}

			  // Unlike the first pass, these columns keep the solve order from their hint.
			  solveOrder = autoCubeData.tableFormatScanner.hint[cId].getSolveOrder();
			  formula = autoCubeData.tableFormatScanner.hint[cId].getFormula();
			  dimensionAlias = autoCubeData.tableFormatScanner.hint[cId].getDimensionAlias();
			  assigned[cId] = true;	
			  compactDesignationColumn.set(cId-1,new CompactDesignationColumn(originalHeaderName,objectName,referenceObjectName,objectType,solveOrder,formula,dimensionAlias,externalDimName));
		  }
	  }

	  setBsoLimitsExceeded(autoCubeData.cubeExceedsBSOLimits()); 
	  setDimDesignationMode(autoCubeData.dimDesignationMode);
	  // Bounds check on the hint array before reading the date dimension leaves.
	  if(autoCubeData.dateColumnId>0 && autoCubeData.dateColumnId<autoCubeData.tableFormatScanner.hint.length && autoCubeData.getDateDimension()!=null) {
		  dateDimensionLeaves = (autoCubeData.getDateDimension().toStringArray());
	  }
	  // The dimension list stays null when AutoCubeData has no dimensions, and autoCubeData()
	  // checks for that.
	  if(autoCubeData.autoCubeDimList!=null && autoCubeData.autoCubeDimList.size()>0) {
		  dimCompactDesignationList = new ArrayList<DimCompactDesignation>();
		  for(AutoCubeDim dim:autoCubeData.autoCubeDimList){
			  dimCompactDesignationList.add(new DimCompactDesignation(dim));
		  }
	  }
	  namingPriority = autoCubeData.getNamingPriority();
	}


	/**
	 * Builds the bracketed type for column cId. Examples: a recurring measure gives
	 * ",measure,recurring", then "measure,recurring" after the leading comma goes, and
	 * "[measure,recurring]" in the end; a plain dimension column gives "".
	 */
	private String generateType(AutoCubeData autoCubeData, int cId) {
		String objectType;
		objectType="";
		String name =autoCubeData.tableFormatScanner.hint[0].getName(cId);
		// For the date column the outer characters of the date dimension string are dropped, so
		// "[time]" becomes "time" and is bracketed again below.
		if(autoCubeData.dateColumnId == cId && autoCubeData.dateDimString!=null && !autoCubeData.dateDimString.isEmpty()){
			objectType=autoCubeData.dateDimString.substring(1);
			objectType=objectType.substring(0, objectType.length()-1);
		}else if(autoCubeData.tableFormatScanner.hint[0].isHardFormulaHint(cId)||name.equals("[+]")||name.equals("[-]")||name.equals("[~]")){
			objectType+= name.substring(1,name.length()-1);
		}
		  else 
		  {
			// Parent uses "=" rather than "+=", so it never carries a leading comma.
			if(autoCubeData.measure[cId])objectType+=",measure"; 
		    else if(autoCubeData.parentColumnId == cId) objectType="parent"; 
		    else if(autoCubeData.alias[cId] != 0) objectType+=",alias"; 
		    else if(autoCubeData.attribute[cId] != 0) objectType+=",attribute"; 
		    else if(autoCubeData.uda[cId] != 0) objectType+=",uda"; 
		  }

		  if(autoCubeData.tableFormatScanner.getRecurring(cId)) objectType+=",recurring";
		  if(objectType.startsWith(",")) objectType = objectType.substring(1);
		  // An empty type is left unbracketed, and autoCubeData() reads an empty type as a
		  // dimension column.
		  if(!objectType.equals("")) objectType = "["+objectType+"]";
		return objectType;
	}
	
	/**
	 * Rebuilds a 1-based header list from the columns in the form reference.object[type]. Example:
	 * reference Measures, object Sales, type [measure] gives "Measures.Sales[measure]".
	 */
	public ArrayList<String> generateHeader(boolean forced)
	{
		ArrayList<String> header;
		header = new ArrayList<String>();
		// Slot 0 is a placeholder so that the header index matches the 1-based column id.
		header.add("");
		String refName;
		String dot;
		for(CompactDesignationColumn cdc : compactDesignationColumn)
		{
			if(cdc==null)
				{header.add("");continue;}
			// No dot is written when the object name is empty, as for uda columns.
			dot = cdc.getObjectName().isEmpty() ? "" : ".";	
			refName = cdc.getReferenceObjectName();
			// With forced set, a column with no reference uses its own object name as reference
			// ("Sku.Sku"), except alias columns, which keep the short form.
			if(refName.isEmpty()&&forced){
				if(!cdc.getObjectType().equalsIgnoreCase("[alias]")) {
					refName = cdc.getObjectName();
				}
			}
			if(!refName.isEmpty())
				header.add(refName + dot + cdc.getObjectName() + cdc.getObjectType());
			else
			{
				header.add(cdc.getObjectName() + cdc.getObjectType());
			}
		}
		return header;
	}

	/**
	 * Removes a trailing bracketed suffix from each header from index 1 on, cutting at the first
	 * "[". Example: "Measures.Sales[measure]" becomes "Measures.Sales".
	 */
	private void stripBracketsFromHeader(ArrayList<String> headerText) {
		int nf = headerText.size()-1;
		int hintIndex;
		for (int colId=1;colId<=nf;colId++) 
		{
		  String name = headerText.get(colId).trim();
		  // The cut only happens when the first "]" is the last character, so "A[x]B[y]" stays
		  // unchanged; a trimmed header is only written back when it was cut.
		  hintIndex = name.indexOf("]");
		  if(hintIndex==name.length()-1) 
		  {
			  hintIndex = name.indexOf("["); 
		  }
		  else 
		  {
			  hintIndex=-1;
		  }
		  if(hintIndex!=-1) 
		  {
			  headerText.set(colId,name.substring(0,hintIndex));
		  }
		}
	}

	/**
	 * Rebuilds an AutoCubeData from the snapshot; the order matters, since hints are set up from
	 * the bracketed header before the brackets are stripped and the designation is generated.
	 */
	public AutoCubeData autoCubeData() throws Exception
	{
		TableFormatScanner tableFormatScanner = new TableFormatScanner(null);
		tableFormatScanner.nf = compactDesignationColumn.size();
		tableFormatScanner.nr = nr+1;
		tableFormatScanner.nrh = nrh;
		tableFormatScanner.setColumnOffset(columnOffset);
	    // The header keeps the bracketed types through the hint setup calls below; they are only
	    // stripped further down.
	    tableFormatScanner.setHeaderText(generateHeader(true));
	    tableFormatScanner.setMergedRegionsColumns();
		tableFormatScanner.setDateFormatString(dateFormatString);

	    tableFormatScanner.areAllHardHints(tableFormatScanner.nf);
	    tableFormatScanner.setBadRowListFromString(badRowListString);
		for (int cId=1;cId<=tableFormatScanner.nf;cId++)
		  tableFormatScanner.setRecurring(cId,compactDesignationColumn.get(cId-1).getObjectType().contains("recurring"));
		tableFormatScanner.setFastAnalysis(fastAnalysis);
		
 	    AutoCubeData autoCubeData = new AutoCubeData(tableFormatScanner,null,getFile(),getExcelSheetName());
 	    autoCubeData.dimDesignationMode = dimDesignationMode;
		autoCubeData.setNamingPriority(namingPriority);
		autoCubeData.setGeneratedByCompactDesignations(true);
		autoCubeData.setDateFormatString(dateFormatString);
		autoCubeData.dateDimString = dateDimString;
		autoCubeData.setMinDate(minDate);
		autoCubeData.setMaxDate(maxDate);
		autoCubeData.setQuery(query);
		String objType;
		// Reapplies what the type alone cannot carry: skipped columns are removed and ignored,
		// aliases and formulas get their stored text back, and untyped columns become dimensions.
		for(int cId = 1; cId<=tableFormatScanner.nf; cId++){
			if(compactDesignationColumn.get(cId-1)!=null) {
				objType = compactDesignationColumn.get(cId - 1).getObjectType();
				if(objType!=null&&objType.equalsIgnoreCase("[skip]")){
					autoCubeData.remove[cId] = true;
					autoCubeData.measure[cId] = false;
					tableFormatScanner.hint[cId].setType(HintType.IGNORE);
				}else if(objType!=null&&objType.equalsIgnoreCase("[alias]")){
					tableFormatScanner.hint[cId].setDimensionAlias(compactDesignationColumn.get(cId - 1).getDimensionAlias());
				}else if(objType!=null&&(objType.startsWith("[=formula")||objType.startsWith("[formula"))){
					tableFormatScanner.hint[cId].setFormula(compactDesignationColumn.get(cId - 1).getFormula());
				}else if(objType!=null&&objType.isEmpty()){
					tableFormatScanner.hint[cId].setType(HintType.DIMENSION);
				}
			}
		}
		// Original headers are kept 1-based with an empty slot 0, and a null column gives an empty
		// name.
		ArrayList<String> origHeaderText = new ArrayList<String>();
		origHeaderText.add("");
		for(int cId = 1; cId<=tableFormatScanner.nf; cId++){
			if(compactDesignationColumn.get(cId-1)!=null){
			origHeaderText.add(compactDesignationColumn.get(cId-1).getOriginalHeaderName());
			}else{
			  origHeaderText.add("");
			}
		}
	    autoCubeData.originalHeaderText = origHeaderText;

		// Stripped only now, after the hint setup calls above have seen the bracketed names.
		stripBracketsFromHeader(tableFormatScanner.getHeaderText());
		autoCubeData.dateColumnId = dateColumnId;
		autoCubeData.tableFormatScanner.setDateColumnId(dateColumnId);
		autoCubeData.setDateDimensionLeaves(dateDimensionLeaves);

		autoCubeData.generateHardHintedColumnsDesignation(true);
		
		// A date column whose hint is [time] gets TIME; any other date column gets TIME_EXPAND.
		if(autoCubeData.dateColumnId>0&&autoCubeData.dateColumnId<autoCubeData.tableFormatScanner.hint.length) {
			String hint = autoCubeData.tableFormatScanner.hint[0].getName(dateColumnId);
			if(hint.equalsIgnoreCase("[time]")) {
				autoCubeData.tableFormatScanner.hint[dateColumnId].setType(HintType.TIME);
			}else{
				autoCubeData.tableFormatScanner.hint[dateColumnId].setType(HintType.TIME_EXPAND);
			}
		}

		autoCubeData.autoCubeBuild.generateColumnNames();
		autoCubeData.convertFlatMeasureToHierarchyMeasure();
		
		autoCubeData.setTableName(tableName);
		// Dimension designations are rebuilt only when there are some, otherwise the new object
		// keeps its own list.
		if(dimCompactDesignationList!=null&&dimCompactDesignationList.size()>0) {
			autoCubeData.autoCubeDimList = new ArrayList<AutoCubeDim>();
			for(DimCompactDesignation dim:dimCompactDesignationList){
				autoCubeData.autoCubeDimList.add(dim.generateAutoCubeDim());
			}
		}

		// Solve orders are applied last, to the same scanner the AutoCubeData was built on.
		generateSolveOrder(tableFormatScanner);

		if(query!=null) {
			AnalysisLogger.log(query);
		}
		return autoCubeData;
	}

	/**
	 * Copies each stored solve order onto the hint of its column; -1, the value stored for
	 * dimension generation columns, leaves the hint unchanged.
	 */
	private void generateSolveOrder(TableFormatScanner tableFormatScanner){
		for(int cId=1;cId<=compactDesignationColumn.size();cId++) {
			int solveOrder = compactDesignationColumn.get(cId - 1).getSolveOrder();
			if(solveOrder!=-1){
				 tableFormatScanner.hint[cId].setSolveOrder(solveOrder);
			}
		}
	}

	public String getFile() 
	{
		return file;
	}

	public void setFile(String excelFile) 
	{
		this.file = excelFile;
	}

	public String getExcelSheetName() 
	{
		return excelSheetName;
	}

	public void setExcelSheetName(String excelSheetName) 
	{
		this.excelSheetName = excelSheetName;
	}

	/**
	 * Takes a 1-based column id.
	 */
	public CompactDesignationColumn getCompactDesignationColumn(int cId) 
	{
		return compactDesignationColumn.get(cId-1);
	}

	public int getColumnOffset() 
	{
		return columnOffset;
	}

	public void setColumnOffset(int columnOffset) 
	{
		this.columnOffset = columnOffset;
	}

	public String getBadRowListString() 
	{
		return badRowListString;
	}

	public void setBadRowListString(String badRowListString) 
	{
		this.badRowListString = badRowListString;
	}

	public long getNr() 
	{
		return nr;
	}

	public void setNr(int nr) 
	{
		this.nr = nr;
	}

	public long getNrh() 
	{
		return nrh;
	}

	public void setNrh(int nrh) 
	{
		this.nrh = nrh;
	}

	public ArrayList<CompactDesignationColumn> getCompactDesignationColumn() {
		return compactDesignationColumn;
	}

	public void setCompactDesignationColumn(ArrayList<CompactDesignationColumn> compactDesignationColumn) {
		this.compactDesignationColumn = compactDesignationColumn;
	}
	
	public boolean getBsoLimitsExceeded()
	{
		return bsoLimitsExceeded;
	}

	public void setBsoLimitsExceeded(boolean bsoLimitsExceeded)
	{
		this.bsoLimitsExceeded = bsoLimitsExceeded;
	}

	/**
	 * Lists the settings one per line; a column whose external dimension name resolves through
	 * getExternalDim is printed as a nested dimension block instead.
	 */
	@Override
	public String toString()
	{
		int cId;
		String extDimName;
		CompactDesignation dim;
	  String str = "CompactDesignation{";
	  str += "\n serialVersionUID=1";
	  str += "\n file="+file;
	  str += "\n excelSheetName="+excelSheetName;
	  if(pKColumnName!=null) str += "\n pKColumnName="+pKColumnName;
	  if(fKColumnName!=null) str += "\n fKColumnName="+fKColumnName;
	  str += "\n measureDimensionName="+measureDimensionName;
	  str += "\n columnOffset="+columnOffset;
	  str += "\n badRowListString="+badRowListString;
	  str += "\n nr="+nr;
	  str += "\n nrh="+nrh;
	  str += "\n bsoLimitsExceeded="+bsoLimitsExceeded;
	  str += "\n fastAnalysis="+fastAnalysis;
	  str += "\n dimDesignationMode="+dimDesignationMode;
	  str += "\n namingPriority="+namingPriority;
  	  for(cId=0;cId<compactDesignationColumn.size();cId++)
  	  {
  	  	extDimName = compactDesignationColumn.get(cId).getExternalDimName();
  	  	dim = getExternalDim(extDimName);
  	  	if(extDimName==null||extDimName.isEmpty()||dim==null)
  	  	{
  	  		str += "\n compactDesignationColumn "+cId+" ";
  	  		str += compactDesignationColumn.get(cId).toString();
  	  	}
  	  	else 
  	  	{
	  		str += dim.toString(1);
  	  		str += " }";
  	  	}
  		}
	  str +="\n dateColumnId="+dateColumnId;
	  str +="\n dateFormatString="+dateFormatString;
	  str +="\n minDate="+minDate;
	  str +="\n maxDate="+maxDate;
	  str +="\n dateDimString="+dateDimString;
	  str +="\n timeDimension={";
	  str +=(dateDimensionLeaves!=null ? dateDimensionLeaves.toString() : "")+"}";
	  str += "\n}";
	  return str;
	}
	private static String SPACES = "                                              ";
	/**
	 * Indent is depth*2-1 characters taken from SPACES, so depth must start at 1 and stay within
	 * that string's length.
	 */
	private String toString(int depth)
	{
		String str;
		int cId;
		String extDimName;
		CompactDesignation dim;
	  str = SPACES.substring(0,depth*2-1)+"Dimension "+dimName+ " {";
  	  for(cId=0;cId<compactDesignationColumn.size();cId++)
  	  {
  	  	extDimName = compactDesignationColumn.get(cId).getExternalDimName();
  	  	dim = getExternalDim(extDimName);
  	  	if(extDimName==null||extDimName.isEmpty()||dim==null)
  	  	{
  	  		str += "\n compactDesignationColumn "+cId+" ";
  	  		str += compactDesignationColumn.get(cId).toString();
  	  	}
  	  	else 
  	  	{
	  		str += dim.toString(depth+1);
  	  		str += " }";
  	  	}
  		}
	  str = SPACES.substring(0,depth*2-1)+"}";
	  return str;
	}

	public String getMeasureDimensionName() 
	{
		return measureDimensionName;
	}

	public void setMeasureDimensionName(String measureDimensionName) 
	{
		this.measureDimensionName = measureDimensionName;
	}

	public AutoCubeData.DimDesignationMode getDimDesignationMode() 
	{
		return dimDesignationMode;
	}

	public void setDimDesignationMode(AutoCubeData.DimDesignationMode dimDesignationMode) 
	{
		this.dimDesignationMode = dimDesignationMode;
	}

	public String getDateFormatString() {
	return dateFormatString;
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

	public boolean isFastAnalysis() {
		return fastAnalysis;
	}

	public void setFastAnalysis(boolean fastAnalysis) {
		this.fastAnalysis = fastAnalysis;
	}

	public int getDateColumnId() {
		return dateColumnId;
	}

	public void setDateColumnId(int dateColumnId) {
		this.dateColumnId = dateColumnId;
	}

	public String getDateDimString() {
		return dateDimString;
	}

	public void setDateDimString(String dateDimString) {
		this.dateDimString = dateDimString;
	}

	public ArrayList<String> getDateDimensionLeaves() {
		return dateDimensionLeaves;
	}

	public void setDateDimensionLeaves(ArrayList<String> dateDimensionLeaves) {
		this.dateDimensionLeaves = dateDimensionLeaves;
	}

	public Calendar getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}

	public Calendar getMinDate() {
		return minDate;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	/**
	 * Joins the columns of every non-null designation in array order, then this object's own, and
	 * keeps only those named in the select list, in select-list order. The sheet name becomes the
	 * SQL text.
	 */
	public void mergeIn(CompactDesignation[] compactDesignationArray, String sql, String measurDimName) {
		ArrayList<CompactDesignationColumn> tmp = new ArrayList<CompactDesignationColumn>();
		for(CompactDesignation cd:compactDesignationArray){
			if(cd!=null)
				tmp.addAll(cd.compactDesignationColumn);
		}
		tmp.addAll(compactDesignationColumn);
		// Two parallel arrays from the same select list: the ref.obj expressions to look up and
		// the aliases to use as original header names.
		String[] fields = getFieldList(sql,false);
		String[] alias = getFieldList(sql,true);

		tmp = matchFields(fields,alias,tmp,measurDimName);
		compactDesignationColumn = tmp;
		setExcelSheetName(sql);
		// The startsWith check keeps the prefix from being added twice when mergeIn runs again; a
		// null file stays null.
		if(file!=null&&!file.startsWith("jdbcConnection:")){
			file="jdbcConnection:"+file;
		}
	}

	/**
	 * Produces one entry per select field, in field order, and sets each found column's original
	 * header name to the matching alias.
	 */
	private  ArrayList<CompactDesignationColumn> matchFields(String[] fields, String[] alias, ArrayList<CompactDesignationColumn> tmp,String measurDimName) {
		ArrayList<CompactDesignationColumn> newOrder = new ArrayList<CompactDesignationColumn>();
		CompactDesignationColumn cdc;
		for(int cId=0; cId<fields.length;cId++ )
		{
			cdc = findCompactDesignationColumn(fields[cId], tmp,measurDimName);
			cdc.setOriginalHeaderName(alias[cId]);
			newOrder.add(cdc);
		}
		return newOrder;
	}

	/**
	 * Splits the field at its first dot, so "Product.Sku" gives ref Product and obj Sku; the field
	 * must contain a dot. Returns the first column with that object name for which isfAncestor
	 * accepts ref.
	 */
	private CompactDesignationColumn findCompactDesignationColumn(String field, ArrayList<CompactDesignationColumn> list,String measurDimName) {
		int dot = field.indexOf(".");
		String obj = field.substring(dot+1);
		String ref = field.substring(0,dot);
		for(CompactDesignationColumn cdc:list){
			if(obj.equals(cdc.getObjectName())){
				if(isfAncestor(ref, obj,list,measurDimName))
				{
					return cdc;
				}
			}
		}
		return null;
	}

	/**
	 * Works together with findCompactDesignationColumn to climb the reference chain. Example: Sku
	 * -> Category -> Product; for ref Product and obj Sku, Sku's reference Category differs, so it
	 * looks up "Product.Category", whose reference is Product, and returns true.
	 */
	public boolean isfAncestor(String ref, String obj, ArrayList<CompactDesignationColumn> list,String measurDimName) {
		for(CompactDesignationColumn cdc:list){
			if(obj.equals(cdc.getObjectName())){
				// The last test accepts obj when it is found under the measure dimension name,
				// unless ref already is that name.
				String parent = cdc.getReferenceObjectName();
				if(ref.equals(parent))
					return true;
				else if(findCompactDesignationColumn(ref+"."+parent,list,measurDimName)!=null)
					return true;
				else if(!ref.equals(measurDimName) && findCompactDesignationColumn(measurDimName+"."+obj,list,measurDimName)!=null)
					return true;			}
		}
		return false;
	}

	// Returns either the expressions or the aliases of the "x as y" items in the select list.
	private String[] getFieldList(String sql, boolean alias) {
		int cId = 0;
		String nameStr = sql.substring(sql.indexOf("select ") + "select ".length(), sql.indexOf(" from "));
		String[] tmp = nameStr.split(",");
		// Sized by the split count; skipped empty items leave null slots at the end of the array.
		String[] name = new String[tmp.length];
		int splt;
		for (String s : tmp) {
			if (s != null && !s.isEmpty())
			{
				// Only spaces are trimmed, not tabs or line breaks.
				while (s.startsWith(" ")) {s = s.substring(1);}
				while (s.endsWith(" ")) {s = s.substring(0, s.length() - 1);}
				splt = s.indexOf(" as ");
				if(splt<0)
				name[cId++] = s;
				else if(alias)
				name[cId++] = s.substring(splt+" as ".length());
				else{
					name[cId++] = s.substring(0, splt);
				}
			}
		}
		return name;
	}

	/**
	 * Walks the extended chain and returns the first link whose dimName differs from the given
	 * name, or null when the chain runs out.
	 */
	private CompactDesignation getExternalDim(String externalDimName)
	{
		CompactDesignation next;
		next = extended;
		while(next!=null && next.dimName.equals(externalDimName))
		{
			next = next.extended;
		}
		return next;
	}

	public String getTableName()
  	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

}
